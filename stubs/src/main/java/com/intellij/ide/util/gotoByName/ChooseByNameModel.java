// Stand-in for the IntelliJ Platform's com.intellij.ide.util.gotoByName.ChooseByNameModel: names and elements for a go-to popup.
package com.intellij.ide.util.gotoByName;

public interface ChooseByNameModel {
    String[] getNames(boolean checkBoxState);

    Object[] getElementsByName(String name, boolean checkBoxState, String pattern);
}
