/*
 * Reports a C++ file holding exactly one class whose name does not match the file's base name, the
 * text before its first dot. check walks the translation unit through checkNode, which records
 * each class specifier by its starting line without descending into it. When exactly one entry
 * results, isNotSame asks whether the name fails every accepted form. The accepted forms are a
 * scoped name containing a colon, exact equality, the camel-cased file name ending with the class
 * name, the file name with only its first character raised, and the underscore-free file name
 * ending with the lowercased class name. A mismatch is saved at the class's line and column.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.filenamesameasclassname;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;

public class FileNameSameAsClassNameChecker extends CxxGenericDefectFixer {

    /**
     * detect module entry
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    /*
    * 判断类名是否包含作用域限定符（如内部类）
    * */
    private boolean isSpecialClass(String className) {
        if (className.contains(":")) {
            return true;
        }
        return false;
    }

    private void check(CxxFileModel fileModel) {
        // Keyed by starting line, so two classes starting on one line leave a single entry, the
        // later one overwriting the earlier.
        Map<Integer, IASTName> line2className = new HashMap<>();
        File file = new File(fileModel.getFilePath());
        String[] fileNameMod = file.getName().split("\\.");
        String fileName = fileNameMod[0];
        checkNode(fileModel.getAstTranlationUnit(), line2className);

        // Files with no recorded class or with more than one are not checked at all.
        if (line2className.size() == 1) {
            for (Map.Entry<Integer , IASTName> nameEntry : line2className.entrySet()) {
                Integer lineNum = nameEntry.getKey();
                String className = nameEntry.getValue().toString();
                if (isNotSame(className, fileName)) {
                    String des = String.format(Locale.ROOT, this.getFixerInfo().getDescription() + "The className is %s ,the fileName is %s", className, fileName);
                    // The map lookup returns the same name node as the entry value; its location
                    // gives the column for the defect.
                    int column = fileModel.getColumnNumber(line2className.get(lineNum).getFileLocation());
                    saveDefectInstance(lineNum, column, des);
                }
            }
        }
    }

    /*
    * 判断是否不相同
    * */
    private boolean isNotSame(String className, String fileName) {
        // Returns true only when all five comparisons fail; e.g. class "Reader" in "data_reader"
        // passes through changeStyleIsSame, because "DataReader" ends with "Reader".
        if (!isSpecialClass(className) && !className.equals(fileName)
                && !changeStyleIsSame(className, fileName) && !isSingleHump(className, fileName)
                && !changeClassStyleIsSame(className, fileName)) {
            return true;
        }
        return false;
    }

    private void checkNode(IASTNode parent, Map<Integer, IASTName> line2className) {
        if (parent instanceof IASTCompositeTypeSpecifier) {
            IASTCompositeTypeSpecifier node = (IASTCompositeTypeSpecifier) parent;
            // Only specifiers whose toString() text contains "class " are recorded, and recursion
            // stops at every composite specifier, so a class nested inside another class or a
            // struct is never seen.
            if (node.toString().contains("class ")) {
                line2className.put(node.getFileLocation().getStartingLineNumber(), node.getName());
            }
        } else {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode node : nodes) {
                checkNode(node, line2className);
            }
        }
    }

    /*
    * 判断文件名转为驼峰格式后是否以类名结尾
    * */
    private boolean changeStyleIsSame(String className, String fileName) {
        // E.g. "my_data_reader" becomes "MyDataReader", which passes for "DataReader" or "Reader";
        // a first character that is not lowercase is copied as is. Names without an underscore never
        // pass here.
        if (fileName.contains("_")) {
            StringBuffer buffer = new StringBuffer();
            char charAt = fileName.charAt(0);
            if (Character.isLowerCase(charAt)) {
                buffer.append(Character.toUpperCase(charAt));
            } else {
                buffer.append(charAt);
            }
            for (int i = 1; i < fileName.length(); i++) {
                if (fileName.charAt(i) != '_') {
                    // Underscores are dropped and the character after one is raised, so "a__b"
                    // becomes "AB".
                    if (fileName.charAt(i - 1) == '_') {
                        buffer.append(Character.toUpperCase(fileName.charAt(i)));
                    } else {
                        buffer.append(fileName.charAt(i));
                    }
                }
            }
            if (buffer.toString().endsWith(className)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /*
    * 判断去掉下划线的源文件名是否以转为小写的类名结尾
    * */
    private boolean changeClassStyleIsSame(String className, String fileName) {
        // E.g. file "my_data_reader" becomes "mydatareader", and class "DataReader" lowercases to
        // "datareader", which is a suffix of it; as in changeStyleIsSame, a name without an
        // underscore never passes.
        if (fileName.contains("_")) {
            StringBuffer buffer = new StringBuffer();
            String fileNameChange = fileName.replace("_", "");
            char ch;
            for (int i = 0; i < className.length(); i++) {
                if (Character.isUpperCase(className.charAt(i))) {
                    ch = Character.toLowerCase(className.charAt(i));
                    buffer.append(ch);
                } else {
                    buffer.append(className.charAt(i));
                }
            }
            if (fileNameChange.endsWith(buffer.toString())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /*
    * 判断是否单一的首字母大写
    * */
    private boolean isSingleHump(String className, String fileName) {
        // E.g. file "reader" becomes "Reader" and matches class "Reader".
        if (captureName(fileName).equals(className)) {
            return true;
        } else {
            return false;
        }
    }

    /*
    * 首字母大写
    * */
    private static String captureName(String name) {
        char[] cs = name.toCharArray();
        if (cs.length == 0) {
            return name;
        }
        // Subtracting 32 turns an ASCII lowercase letter into its uppercase form, e.g. 'r' (114)
        // into 'R' (82); any other first character is shifted by the same amount.
        cs[0] -= 32;
        return String.valueOf(cs);
    }


    /**
     * the detailed information about the detection rule
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Created on first call and cached; the description also starts every defect message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_FILE_NAME_SAME_AS_CLASS_NAME;
            info.description = "Keep C++ file names the same as the class name.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
