/*
 * Checks a Java file's import block against a fixed group order and blank-line spacing, and builds
 * edits that repair it. detectDefects sorts a copy of the imports by a key built from
 * getImportType's sub-type and the import's source text. If the sorted order differs, checkOrder
 * reports one order defect; otherwise checkEmptyLine checks the blank lines between each adjacent
 * pair against getEmptyLineLimit. The sorted imports and their line numbers are kept in
 * sortedPairs, which generateFixCode later reads to rewrite the whole block, so detection must run
 * before the fix for an order defect is generated.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;

/**
 * 按照如下顺序导包，组内导包按照ASCII排序。
 *
 * <ul>
 *   <li>static
 *   <li>android
 *   <li>com.huawei
 *   <li>third_party_com
 *   <li>third_party_xxx.yyy.zzz
 *   <li>net/org (除上述第三方开源代码)
 *   <li>javacard
 *   <li>java
 *   <li>javax
 * </ul>
 *
 * <p>不同组的导包之间插入空行，同一组不建议插入空行.
 */
public class ImportOrderFixer extends JavaGenericDefectFixer {
    /**
     * Also serves as the marker generateFixCode looks for: only defects whose message starts with
     * this text are rewritten there, so checkOrder must keep it as the message prefix.
     */
    private static final String WRONG_ORDER =
            "Import statements should be in sequence of 'static', 'android', 'com.huawei', 'com.*',"
                    + " 'xxx.yyy', 'net/org', 'javacard', 'java', 'javax'."
                    + "And the members in each group are sorted by ASCII.";

    /**
     * Messages for blank-line defects; neither starts with WRONG_ORDER, so generateFixCode leaves
     * these defects alone and their edits come from checkEmptyLine.
     */
    private static final String EMPTY_LINE = "There should be an empty line between import groups.";
    private static final String NOT_EMPTY_LINE = "There should not be an empty line between import groups.";

    /**
     * First package segments that getEmptyLineLimit allows up to one blank line between when they
     * differ, e.g. android followed by androidx.
     */
    public static final List<String> ANDROID_PACKAGES = Arrays.asList("android", "androidx");

    /**
     * First package segments of big group 6 that must be separated by exactly one blank line when
     * they differ, e.g. java followed by javax.
     */
    public static final List<String> JAVA_PACKAGES = Arrays.asList("javacard", "java", "javax", "javafx");

    /** 按排序后的顺序保存各导包及其行号. */
    private List<Pair<Integer, ImportDeclaration>> sortedPairs = new ArrayList<>();

    /**
     * First segment for which getEmptyLineLimit also compares the second segment, allowing up to
     * one blank line between, e.g., com.alpha and com.beta.
     */
    private static final String COM = "com";

    /**
     * Runs detection, which records defects and fills sortedPairs, then returns the defects
     * collected for the current file.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        detectDefects(javaClass);
        return getCurrentFileDefectInstances();
    }

    /**
     * Returns early when the file has no imports, so sortedPairs is left unchanged in that case.
     */
    private void detectDefects(JavaClass javaClass) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        if (CollectionUtils.isEmpty(compilationUnit.imports())) {
            return;
        }

        List<ImportDeclaration> origImports = compilationUnit.imports();

        List<ImportDeclaration> sortImports = new ArrayList<>(origImports);
        // The sort key is the sub-type digit from getImportType followed by the import's source
        // text with 'import ' and ';' removed, compared as strings. For example, 'import
        // java.util.List;' gives '7java.util.List' and 'import static org.junit.Assert.*;' gives
        // '0static org.junit.Assert.*', so static imports come first and ties within a group fall
        // back to ASCII order of the text.
        sortImports.sort(
                (o1, o2) -> {
                    // Reads the text from the source line where the import starts; line numbers
                    // are 1-based while the list index is 0-based, hence the -1.
                    String content1 =
                            getCurrentFileLines()
                                    .get(
                                            compilationUnit.getLineNumber(o1.getStartPosition())
                                                    - 1)
                                    .replace("import ", "")
                                    .replace(";", "")
                                    .trim();

                    int type1 = getImportType(content1).getRight();
                    String content2 =
                            getCurrentFileLines()
                                    .get(
                                            compilationUnit.getLineNumber(o2.getStartPosition())
                                                    - 1)
                                    .replace("import ", "")
                                    .replace(";", "")
                                    .trim();
                    int type2 = getImportType(content2).getRight();

                    return (type1 + content1).compareTo(type2 + content2);
                });

        // 收集定位信息，便于generateFixCode
        for (ImportDeclaration node : sortImports) {
            // Line numbers come from the start of each import, so an import spread over several
            // lines is recorded by its first line.
            sortedPairs.add(Pair.of(compilationUnit.getLineNumber(node.getStartPosition()), node));
        }

        // Elements are compared position by position; the blank-line check only runs when the
        // order is already correct, so a file with both problems gets only the order defect.
        if (!origImports.equals(sortImports)) {
            checkOrder(origImports, sortImports, javaClass);
        } else {
            checkEmptyLine(origImports, compilationUnit);
        }
    }

    private void checkOrder(
            List<ImportDeclaration> origImports,
            List<ImportDeclaration> sortImports,
            JavaClass javaClass) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        int size = origImports.size();
        List<Pair<Integer, ImportDeclaration>> pairs = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!origImports.get(i).equals(sortImports.get(i))) {
                ImportDeclaration node = origImports.get(i);
                pairs.add(
                        Pair.of(
                                compilationUnit.getLineNumber(node.getStartPosition()),
                                node));
            }
        }
        pairs.sort(Comparator.comparing(Pair::getKey));
        if (!pairs.isEmpty()) {
            int bugStartLineNum = pairs.get(0).getLeft();
            // JDT column numbers are 0-based, so adding 1 gives a 1-based start column.
            int bugStartColumnNum = compilationUnit.getColumnNumber(pairs.get(0).getRight().getStartPosition()) + 1;
            int bugEndLineNum = pairs.get(pairs.size() - 1).getKey();
            final ImportDeclaration importDeclaration = pairs.get(pairs.size() - 1).getRight();
            // The end column is taken at the offset just past the import, which as a 0-based
            // column equals the 1-based column of its last character.
            int bugEndColumnNum = compilationUnit.getColumnNumber(
                    importDeclaration.getStartPosition() + importDeclaration.getLength());
            DefectInstance instance = createADummyDefectInstance(bugStartLineNum,bugStartColumnNum,bugEndLineNum,bugEndColumnNum);
            instance.setMessage(
                    WRONG_ORDER + " Lines with wrong order: "
                            + pairs.stream().map(Pair::getKey).collect(Collectors.toList()));

            // The line break stored here is read back by generateFixCode to join the rewritten
            // imports.
            instance.getContext().add("pairs", (Object) pairs);
            instance.getContext().add("lineBreak", javaClass.getLineBreak());
            saveDefectInstance(instance);
        }
    }

    /**
     * For each pair of adjacent imports, counts the blank lines strictly between their start lines
     * and reports too many or too few against getEmptyLineLimit. Lines holding only whitespace
     * count as blank; comment lines do not.
     */
    private void checkEmptyLine(List<ImportDeclaration> imports, CompilationUnit compilationUnit) {
        for (int idx = 0; idx < imports.size() - 1; idx++) {
            ImportDeclaration node = imports.get(idx);
            ImportDeclaration nextNode = imports.get(idx + 1);
            int beginLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            int endLineNum = compilationUnit.getLineNumber(nextNode.getStartPosition());

            int count = 0;
            List<Integer> blankLines = new ArrayList<>();
            for (int i = beginLineNum + 1; i < endLineNum; i++) {
                String line = getCurrentFileLines().get(i - 1);
                if (line.trim().isEmpty()) {
                    count++;
                    blankLines.add(i);
                }
            }

            // 空行统计不包含注释行
            int max = getEmptyLineLimit(node, nextNode).getValue();
            // Too many blank lines: each surplus line becomes its own defect whose edit deletes
            // just that line.
            if (count > max) {
                // One blank line above the limit means the limit is zero, so the message says no
                // blank line belongs here.
                if (count == 1) {
                    int bugLineNum = blankLines.get(0);
                    saveDefectAndDeleteRedundantEmptyLines(bugLineNum, NOT_EMPTY_LINE);

                } else {
                    // Removes the count - max blank lines nearest the next import. For example, with
                    // count 3 and max 1 it removes the last two blank lines.
                    for (int offset = 1; offset <= count - max; offset++) {
                        int bugLineNum = blankLines.get(blankLines.size() - offset);
                        saveDefectAndDeleteRedundantEmptyLines(bugLineNum, EMPTY_LINE);
                    }
                }
            }

            int min = getEmptyLineLimit(node, nextNode).getKey();
            // Minimum values are only 0 or 1, so this branch means there is no blank line at all
            // between two imports that must be separated.
            if (count < min) {
                int bugLineNum = beginLineNum;
                DefectInstance instance = createDefectInstance(compilationUnit, node);
                instance.setMessage(EMPTY_LINE);
                String buggyLine = getCurrentFileLines().get(bugLineNum);
                JavaCodeUtils.updateLine(
                        instance,
                        bugLineNum + 1,
                        getLineBreak() + buggyLine);

                instance.setFixDesc("Insert empty line after line " + bugLineNum);
                saveDefectInstance(instance);
            }
        }
    }

    /**
     * Reports a single blank line at column 1 and attaches an edit deleting only that line;
     * callers call it once per surplus line.
     */
    private void saveDefectAndDeleteRedundantEmptyLines(int bugLineNum, String empty) {
        DefectInstance instance = createADummyDefectInstance(bugLineNum, 1, bugLineNum, 1);
        instance.setMessage(empty);
        JavaCodeUtils.deleteLines(instance, bugLineNum, bugLineNum);
        instance.setFixDesc("Remove redundant empty lines");
        saveDefectInstance(instance);
    }

    /** 返回两条导包之间空行数量的最小、最大值. */
    private Pair<Integer, Integer> getEmptyLineLimit(ImportDeclaration node1, ImportDeclaration node2) {
        // Uses each node's printed form rather than the source line, with 'import ' removed, so
        // static imports begin with 'static' and getImportType puts them in group 0.
        String content1 = node1.toString().trim().replace("import ", "");
        String content2 = node2.toString().trim().replace("import ", "");

        // 不同大组间必须插入空行, 如android与net
        if (!getImportType(content1).getLeft().equals(getImportType(content2).getLeft())) {
            return Pair.of(1, 1);
        }

        // 特别地, java, javax, javacard, javafx等同一组
        String[] contentArray1 = content1.split("\\.");
        String[] contentArray2 = content2.split("\\.");
        String key1 = contentArray1[0];
        String key2 = contentArray2[0];

        boolean cond1 =
                !key1.equals(key2) && ANDROID_PACKAGES.contains(key1) && ANDROID_PACKAGES.contains(key2);
        if (cond1) {
            // 最多允许1个空行
            return Pair.of(0, 1);
        }

        // For example, java.util.List followed by javax.inject.Inject share big group 6 but have
        // keys java and javax, so exactly one blank line is required.
        boolean cond2 = !key1.equals(key2) && JAVA_PACKAGES.contains(key1) && JAVA_PACKAGES.contains(key2);
        if (cond2) {
            // 必须恰好1个空行
            return Pair.of(1, 1);
        }

        if (key1.equals(key2) && COM.equals(key1)) {
            String key11 = contentArray1[1];
            String key22 = contentArray2[1];
            if (!key11.equals(key22)) {
                // 包名含com，则com.XXX不同时可隔一行，且最多一行
                return Pair.of(0, 1);
            }
        }

        // Any other pair in one big group, including same-key pairs and android followed by
        // dalvik, must have no blank line between them.
        return Pair.of(0, 0);
    }

    /**
     * 按组区分Import的类型, 用于比较最外层是否需要在组间增加空行. 因此, JavaCard, Java, JavaX, Javafx等属同一组.
     *
     * @return Pair<Integer, Integer>, 左项为大组, 右项表细分类型
     */
    private Pair<Integer, Integer> getImportType(String importContent) {
        // Checks run in this order and the first match wins; static goes first so a static import
        // is grouped as static whatever package it names.
        if (isStatic(importContent)) {
            return Pair.of(0, 0);
        }

        if (isAndroid(importContent)) {
            return Pair.of(1, 1);
        }

        if (isHuawei(importContent)) {
            return Pair.of(2, 2);
        }

        // isThirdCom and isThirdOpenSource both rely on isThirdParty excluding the other named
        // groups, so a remaining com. import lands in 3 and any other remaining prefix in 4.
        if (isThirdCom(importContent)) {
            return Pair.of(3, 3);
        }

        if (isThirdOpenSource(importContent)) {
            return Pair.of(4, 4);
        }

        if (isNetOrg(importContent)) {
            return Pair.of(5, 5);
        }

        if (isJavaCard(importContent)) {
            return Pair.of(6, 6);
        }

        // javacard, java, javax and javafx share big group 6, so the group check in
        // getEmptyLineLimit treats them alike, while their sub-types 6 to 9 still order them in
        // the sort.
        if (isJava(importContent)) {
            return Pair.of(6, 7);
        }

        if (isJavaX(importContent)) {
            return Pair.of(6, 8);
        }

        // JavaFx
        if (isJavafx(importContent)) {
            return Pair.of(6, 9);
        }

        // 未知类型
        return Pair.of(10, 10);
    }

    private boolean isAndroid(String importContent) {
        // Matches by prefix, including com.android., which would otherwise count as a third-party
        // com import.
        return Stream.of("android.", "androidx.", "dalvik.", "libcore.", "com.android.")
                .anyMatch(importContent::startsWith);
    }

    private boolean isStatic(String importContent) {
        return importContent.startsWith("static");
    }

    private boolean isHuawei(String importContent) {
        return Stream.of("huawei.", "com.huawei.", "com.HUAWEI.", "com.hisilicon")
                .anyMatch(importContent::startsWith);
    }

    private boolean isNetOrg(String importContent) {
        return Stream.of("net.", "org.").anyMatch(importContent::startsWith);
    }

    /**
     * True for anything outside the named groups; static imports are not excluded here, but
     * getImportType tests for static first.
     */
    private boolean isThirdParty(String importContent) {
        return !isAndroid(importContent)
                && !isHuawei(importContent)
                && !isNetOrg(importContent)
                && !isJavaCard(importContent)
                && !isJava(importContent)
                && !isJavaX(importContent)
                && !isJavafx(importContent);
    }

    private boolean isThirdCom(String importContent) {
        return isThirdParty(importContent)
                && Stream.of("com.").anyMatch(importContent::startsWith);
    }

    private boolean isThirdOpenSource(String importContent) {
        return isThirdParty(importContent) && !isThirdCom(importContent);
    }

    private boolean isJavaCard(String importContent) {
        return importContent.startsWith("javacard.");
    }

    private boolean isJava(String importContent) {
        return importContent.startsWith("java.");
    }

    private boolean isJavaX(String importContent) {
        return importContent.startsWith("javax.");
    }

    private boolean isJavafx(String importContent) {
        return importContent.startsWith("javafx.");
    }

    /**
     * Only order defects are rewritten here; blank-line defects already carry their edits from
     * checkEmptyLine.
     */
    @Override
    public void generateFixCode(DefectInstance defectInstance){
        String message = defectInstance.getMessage();
        if (!message.startsWith(WRONG_ORDER)) {
            return;
        }
        String lineBreak = (String) defectInstance.getContext().get("lineBreak").get(0);

        // sortedPairs is in sorted order, not line order, so the first and last import lines are
        // found by taking the minimum and maximum explicitly.
        int beginLineNum = sortedPairs.get(0).getLeft();;
        int endLineNum = beginLineNum;
        for (int i = 0; i < sortedPairs.size(); i++) {
            int currentLineNum = sortedPairs.get(i).getLeft();
            beginLineNum = Math.min(beginLineNum, currentLineNum);
            endLineNum = Math.max(endLineNum, currentLineNum);
        }

        JavaCodeUtils.deleteLines(defectInstance,beginLineNum + 1, endLineNum);
        StringBuilder fixCode = new StringBuilder();
        for (int i = 0; i < sortedPairs.size(); i++) {
            ImportDeclaration node1 = sortedPairs.get(i).getRight();
            fixCode.append(node1.toString().trim());
            if (i < sortedPairs.size() - 1) {
                fixCode.append(lineBreak);
                ImportDeclaration node2 = sortedPairs.get(i + 1).getRight();

                // A second line break leaves one blank line wherever getEmptyLineLimit requires at
                // least one between the two imports.
                if (getEmptyLineLimit(node1, node2).getKey() > 0) {
                    fixCode.append(lineBreak);
                }
            }
        }
        JavaCodeUtils.updateLine(defectInstance, beginLineNum, fixCode.toString());

        defectInstance.setFixDesc("Reorder imports");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the fixer description once and caches it in the inherited fixerInfo field; the
        // local variable shadows that field until it is assigned.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.IMPORT_ORDER;
            fixerInfo.description = DefectFixerType4Java.IMPORT_ORDER.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
