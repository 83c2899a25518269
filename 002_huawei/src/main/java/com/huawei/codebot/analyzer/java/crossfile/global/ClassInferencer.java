/*
 * Resolves type names written in one compilation unit to a package and a class name, using that
 * unit's imports and package, which the constructor reads once. The public getFullType splits a
 * written type into its base name and any type-argument or array suffix. It tries each import with
 * the same dotted-prefix matching that isClassType uses. If no import matches, it falls back to
 * the private overload, which qualifies the name by the unit's package or the #DEFAULT marker.
 * isClassType decides whether a simple name counts as a class, looking up qualified names in a map
 * that the caller supplies.
 */
package com.huawei.codebot.analyzer.java.crossfile.global;

import com.huawei.codebot.analyzer.java.crossfile.global.bean.ClassInfo;
import com.huawei.codebot.analyzer.java.utils.Constant;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.PackageDeclaration;

public class ClassInferencer {
    private List<ImportDeclaration> imports;
    private PackageDeclaration pkg;

    public ClassInferencer(final CompilationUnit cu) {
        imports = cu.imports();
        pkg = cu.getPackage();
    }

    /**
     * Returns {package, class-with-suffix}, or an empty array for names ending in ')'. A suffix is
     * split off only when its bracket is not at index 0: Map<K,V>[] gives base Map with suffix
     * <K,V>[], and Foo[] gives base Foo with suffix [].
     */
    public String[] getFullType(String type) {
        String mainType = type;
        String templateType = "";
        int index = type.indexOf('<');
        templateType = index > 0 ? mainType.substring(index) : templateType;
        mainType = index > 0 ? mainType.substring(0, index) : mainType;
        index = mainType.indexOf('[');
        templateType = index > 0 ? mainType.substring(index) + templateType : templateType;
        mainType = index > 0 ? mainType.substring(0, index) : mainType;
        if (mainType.endsWith(")")) {
            return new String[0];
        }
        // For built-in names, the first element comes from Constant.JAVA_BUILTIN_TYPES and the
        // written suffix is kept.
        if (Constant.JAVA_BUILTIN_TYPES.containsKey(mainType)) {
            return new String[] {Constant.JAVA_BUILTIN_TYPES.get(mainType), mainType + templateType};
        }
        String packageName = pkg == null || pkg.getName() == null ? "#DEFAULT" : pkg.getName().toString();
        outer:
        for (ImportDeclaration impt : imports) {
            String p = impt.getName().toString();
            String temp = mainType;
            index = temp.length();
            // Drops trailing dotted segments until the name equals the import or its last
            // segments. index then holds the dot in mainType where the match ended, or mainType's
            // length if the whole name matched. With no dot left, the next import is tried.
            while (true) {
                if (p.equals(temp)) {
                    break;
                }
                if (p.endsWith(temp) && p.charAt(p.length() - temp.length() - 1) == '.') {
                    break;
                }
                index = temp.lastIndexOf(".");
                if (index < 0) {
                    continue outer;
                }
                temp = temp.substring(0, index);
            }

            String className;
            // Whole-name match: import a.b.Foo for Foo gives {a.b, Foo}.
            if (index == mainType.length()) {
                int index2 = p.lastIndexOf(".");
                packageName = p.substring(0, index2);
                className = p.substring(index2 + 1) + templateType;
            } else {
                // Partial match: the import names an outer class, and the rest of the name goes
                // under it, so Outer.Mid.Inner with import a.b.Outer gives {a.b.Outer.Mid, Inner}.
                packageName = p;
                mainType = mainType.substring(index + 1);
                index = mainType.lastIndexOf(".");
                if (index > 0) {
                    packageName = packageName + "." + mainType.substring(0, index);
                    className = mainType.substring(index + 1) + templateType;
                } else {
                    className = mainType + templateType;
                }
            }
            return new String[] {packageName, className};
        }
        // No import matched, so mainType and templateType still hold the stripped values here.
        return getFullType(mainType, templateType, packageName);
    }

    /**
     * Qualifies a name that no import resolved. A name already starting with the unit's package is
     * split at its last dot, so com.x.Foo in package com.x gives {com.x, Foo}. Any other name goes
     * under packageName: Outer.Inner in package p gives {p.Outer, Inner}, and Foo in the default
     * package gives {#DEFAULT, Foo}.
     */
    private String[] getFullType(String mainType, String templateType, String packageName) {
        String pkgName = pkg == null || pkg.getName() == null ? "#DEFAULT" : pkg.getName().toString();
        if (mainType.startsWith(pkgName)) {
            int index = mainType.lastIndexOf(".");
            if (index == -1) {
                return new String[] {"", mainType + templateType};
            }
            String pname = mainType.substring(0, index);
            String cname = mainType.substring(index + 1) + templateType;
            return new String[] {pname, cname};
        }
        String className = mainType;
        int index = mainType.lastIndexOf(".");
        pkgName = packageName;
        if (index > 0) {
            pkgName = pkgName + "." + className.substring(0, index);
            className = className.substring(index + 1) + templateType;
        } else {
            className = className + templateType;
        }
        return new String[] {pkgName, className};
    }

    /**
     * True if any import matches the name or a dotted prefix of it, or an on-demand import names
     * a package where the class is known. Otherwise, with a package, true only if the class is
     * known there; without a package, always true.
     */
    public boolean isClassType(String simpleName, Map<String, ClassInfo> classInfoMap) {
        for (ImportDeclaration impt : imports) {
            String p = impt.getName().toString();
            // On-demand imports that miss here still go through the prefix walk below, with p
            // being the imported package name.
            if (impt.isOnDemand() && classInfoMap.containsKey(p + "." + simpleName)) {
                return true;
            }
            // Same dotted-prefix walk as in getFullType: Outer.Inner with import a.Outer matches
            // once .Inner is dropped.
            boolean flag = false;
            String temp = simpleName;
            while (!flag) {
                if (p.equals(temp)) {
                    flag = true;
                    continue;
                } else if (p.endsWith(temp) && p.charAt(p.length() - temp.length() - 1) == '.') {
                    flag = true;
                    continue;
                }
                int index = temp.lastIndexOf(".");
                if (index < 0) {
                    break;
                }
                temp = temp.substring(0, index);
            }
            if (flag) {
                return true;
            }
        }
        if (pkg != null) {
            String qualifiedClassName = pkg.getName().toString() + "." + simpleName;
            // Foo in package p is a class only if p.Foo is a key of the map.
            return classInfoMap.containsKey(qualifiedClassName);
        }
        return true;
    }
}
