// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.BuildNumber: a build number such as IC-241.14494
// (the product code from System property idea.product.code, default IC).
package com.intellij.openapi.util;

public class BuildNumber {
    public static final BuildNumber CURRENT = new BuildNumber(System.getProperty("idea.product.code", "IC"),
        "241.14494.240");

    private final String productCode;
    private final String number;

    public BuildNumber(String productCode, String number) {
        this.productCode = productCode;
        this.number = number;
    }

    public String asString() {
        return productCode + "-" + number;
    }

    public String asStringWithoutProductCode() {
        return number;
    }

    public String getProductCode() {
        return productCode;
    }

    @Override
    public String toString() {
        return asString();
    }
}
