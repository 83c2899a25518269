package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.PackageDeclaration;

/**
 * 类/接口组成顺序检查
 */
public class JavaComponentOrderFixer extends JavaGenericDefectFixer {
    private static final Pattern COPYRIGHT_PATTERN = Pattern.compile(
            "Copyright\\s\\(c\\)\\sExample\\sSoftware\\sInc\\.\\s([1-2]\\d{3})-([1-9]\\d{3})\\.\\s" +
                    "All\\srights\\sreserved\\.|版权所有\\s\\(c\\)\\s示例软件集团\\s([1-2]\\d{3})-([1-9]\\d{3}).*|" +
                    "Copyright\\s\\(c\\)\\sSample\\sChip\\sInc\\.\\s([1-2]\\d{3})-([1-9]\\d{3})" +
                    "\\.\\sAll\\srights\\sreserved\\.|版权所有\\s\\(c\\)\\s样例芯片\\s([1-2]\\d{3})-([1-9]\\d{3}).*");

    private static final Pattern SIMPLE_COPYRIGHT_PATTERN = Pattern.compile(
            ".*(Copyright|版权所有).*([0-9]{4})-([0-9]{4}).*");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // 1.check order of package, imports and types
        checkOrder(compilationUnit);

        // 2.check position of head comment and package
        checkHeadAndPackage(compilationUnit);

        // 3.check position of package, imports and class
        checkPackageAndBelow(compilationUnit);

        // 4.check single line
        checkSingleLine(javaClass);

        // Returns everything the four checks saved for the current file, including blank-line
        // defects whose edits are only built later by generateFixCode.
        return getCurrentFileDefectInstances();
    }

    /**
     * Compares start lines only, reporting imports at or above the package line and types at or
     * above the package line or the last import line.
     */
    private void checkOrder(CompilationUnit compilationUnit) {
        PackageDeclaration packageDcl = compilationUnit.getPackage();
        // Without a package, 0 is used so no import or type line can be at or above it, which
        // disables the package comparisons below.
        int pkgLineNum = packageDcl == null ? 0 : compilationUnit.getLineNumber(packageDcl.getStartPosition());

        List imports = compilationUnit.imports();
        // Holds the highest import start line; an AtomicInteger is used because the lambda can
        // only capture effectively final locals.
        AtomicInteger impLineNum = new AtomicInteger(0);
        if (CollectionUtils.isNotEmpty(imports)) {
            imports.forEach(imp -> {
                ASTNode node = (ASTNode) imp;
                int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
                if (pkgLineNum >= lineNum) {
                    DefectInstance instance = createADummyDefectInstance(lineNum, lineNum);
                    instance.setMessage("Import declaration should be placed under package declaration");
                    this.saveDefectInstance(instance);
                }
                impLineNum.set(Math.max(lineNum, impLineNum.get()));
            });
        }

        compilationUnit.types().forEach(type -> {
            ASTNode node = (ASTNode) type;
            int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
            // Checked only when the file has no imports; otherwise a type at or above the last
            // import is reported by the next test.
            if (impLineNum.get() == 0 && pkgLineNum >= lineNum) {
                DefectInstance instance = createADummyDefectInstance(lineNum, lineNum);
                instance.setMessage("Type declaration should be placed under package declaration");
                this.saveDefectInstance(instance);
            }
            // With no imports impLineNum stays 0, so this fires only when imports exist and a type
            // starts on or above the last of them.
            if (impLineNum.get() >= lineNum) {
                DefectInstance instance = createADummyDefectInstance(lineNum, lineNum);
                instance.setMessage("Type declaration should be placed under import declaration");
                this.saveDefectInstance(instance);
            }
        });
    }

    private void checkHeadAndPackage(CompilationUnit compilationUnit) {
        if (compilationUnit.getPackage() == null || !this.getFileHeadComment(compilationUnit).isPresent()) {
            return;
        }
        PackageDeclaration packageDeclaration = compilationUnit.getPackage();
        int packageStartLineNum = compilationUnit.getLineNumber(packageDeclaration.getStartPosition());
        //获取文件头注释
        BlockComment fileHeadComment = getFileHeadComment(compilationUnit).get();
        int fileHeadCommentEndLineNumber = compilationUnit.getLineNumber(fileHeadComment.getStartPosition()
                + fileHeadComment.getLength());
        int kiaEndLineNumber = getKIACommentEndLineNumber(compilationUnit);
        // The gap is measured from whichever ends later, the head comment or the last KIA comment,
        // so a KIA comment placed after the head comment counts as part of the header.
        int blockCommentEndLineNumber = kiaEndLineNumber > fileHeadCommentEndLineNumber ? kiaEndLineNumber :
                fileHeadCommentEndLineNumber;
        // saveInstance takes the later line as end and the earlier as start, so the package line
        // is passed both as the report line and as the end.
        this.saveInstance(packageStartLineNum, packageStartLineNum, blockCommentEndLineNumber);

    }

    /**
     * Checks blank-line spacing between package and first import, and between last import and
     * first type; when there are no imports, between package and first type.
     */
    private void checkPackageAndBelow(CompilationUnit compilationUnit) {
        PackageDeclaration packageDcl = compilationUnit.getPackage();
        if (packageDcl == null) {
            return;
        }
        // Uses the line where the package declaration ends, so a package spread over several lines
        // is measured from its last line.
        int packageEndLineNum = compilationUnit.getLineNumber(packageDcl.getStartPosition() + packageDcl.getLength());
        List imports = compilationUnit.imports();
        List types = compilationUnit.types();
        if (CollectionUtils.isNotEmpty(imports)) {
            ImportDeclaration firstImport = (ImportDeclaration) imports.get(0);
            int importStartLineNum = compilationUnit.getLineNumber(firstImport.getStartPosition());
            this.saveInstance(importStartLineNum, importStartLineNum, packageEndLineNum);
            if (CollectionUtils.isNotEmpty(types)) {
                ImportDeclaration lastImport = (ImportDeclaration) imports.get(imports.size() - 1);
                ASTNode typeNode = (ASTNode) types.get(0);
                int typeStartLineNum = compilationUnit.getLineNumber(typeNode.getStartPosition());
                // Measured from the start line of the last import rather than its end; a
                // multi-line import is reported separately by checkSingleLine.
                int importEndLineNum = compilationUnit.getLineNumber(lastImport.getStartPosition());
                this.saveInstance(typeStartLineNum, typeStartLineNum, importEndLineNum);
            }
        } else if (CollectionUtils.isNotEmpty(types)) {
            ASTNode typeNode = (ASTNode) types.get(0);
            int typeStartLineNum = compilationUnit.getLineNumber(typeNode.getStartPosition());
            this.saveInstance(typeStartLineNum, typeStartLineNum, packageEndLineNum);
        }

    }

    /**
     * Reports a wrong number of blank lines between line start and line end, reporting at
     * lineNumber; note the parameter order is (report line, later line, earlier line).
     */
    private void saveInstance(int lineNumber, int end, int start) {
        int lineBlank = end - start;
        List<Integer> needDeletedLineNumberList = new ArrayList<>();
        // Index i is 0-based, so it visits the 1-based lines start+1 through end-1, the lines
        // strictly between the two components; blank ones are recorded under their 1-based number
        // i+1.
        for (int i = start; i < end - 1; i++) {
            if (!this.getCurrentFileLines().get(i).trim().isEmpty()) {
                lineBlank--;
            } else {
                needDeletedLineNumberList.add(i + 1);
            }
        }
        // The last blank line is kept off the delete list so one separator remains after the fix.
        if (needDeletedLineNumberList.size() > 1) {
            needDeletedLineNumberList = needDeletedLineNumberList.subList(0, needDeletedLineNumberList.size() - 1);
        }
        if (lineBlank > 2) {
            DefectInstance defectInstance = createADummyDefectInstance(lineNumber, lineNumber + 1);
            defectInstance.getContext().add("needDeleteLines", needDeletedLineNumberList);
            defectInstance.setMessage("There should be only 1(currently " +
                    (lineBlank - 1) + ") empty line between copyright notice, package, imports and class");
            this.saveDefectInstance(defectInstance);
        } else if (lineBlank == 1) {
            DefectInstance defectInstance = createADummyDefectInstance(lineNumber, lineNumber);
            defectInstance.getContext().add("needAddOneLine", lineNumber);
            defectInstance.setMessage("There should be an empty line between copyright notice, package, imports " +
                    "and class");
            this.saveDefectInstance(defectInstance);
        }

    }

    /**
     * Also fixes multi-line package and import declarations directly here, rather than in
     * generateFixCode.
     */
    private void checkSingleLine(JavaClass javaClass) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        PackageDeclaration packageDcl = compilationUnit.getPackage();
        if (packageDcl != null && !this.isSingleLine(compilationUnit, packageDcl.getName())) {
            int bugLineNum = compilationUnit.getLineNumber(packageDcl.getName().getStartPosition());
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
            instance.setMessage("Package declaration should be in one line");
            // The fix rewrites the first line with the declaration as printed by the AST on one
            // line, then deletes the following lines up to where the name ends.
            JavaCodeUtils.updateLine(instance, bugLineNum, packageDcl.toString().trim());
            int endLineNum = compilationUnit.getLineNumber(
                    packageDcl.getName().getStartPosition() + packageDcl.getName().getLength());
            JavaCodeUtils.deleteLines(instance, bugLineNum + 1, endLineNum);
            instance.setFixDesc("Declare package on one line");
            this.saveDefectInstance(instance);
        }

        compilationUnit.imports().forEach((obj) -> {
            ASTNode node = (ASTNode) obj;
            int nodeLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            if (!this.isSingleLine(compilationUnit, node)) {
                DefectInstance importInstance = this.createADummyDefectInstance(nodeLineNum, nodeLineNum);
                importInstance.setMessage("Each import declaration should be in one line");
                JavaCodeUtils.updateLine(importInstance, nodeLineNum, node.toString().trim());
                int nodeEndLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
                JavaCodeUtils.deleteLines(importInstance, nodeLineNum + 1, nodeEndLineNum);
                importInstance.setFixDesc("Declare import on one line");
                this.saveDefectInstance(importInstance);
            } else {
                // Fetched with a 0-based index; only single-line imports are tested for a trailing
                // '*;', which covers both plain and static wildcard imports.
                String line = this.getCurrentFileLines().get(nodeLineNum - 1);
                if (line.trim().endsWith("*;")) {
                    DefectInstance starInstance = this.createADummyDefectInstance(nodeLineNum, nodeLineNum);
                    starInstance.setMessage("Do not use '*' in import declaration");
                    this.saveDefectInstance(starInstance);
                }
            }

        });
    }

    /**
     * Picks the first block comment whose following line, not its opening line, matches
     * SIMPLE_COPYRIGHT_PATTERN; getLineNumber is 1-based, so get(lineNumber) reads the next line,
     * and the size check keeps that read inside the file.
     */
    private Optional<BlockComment> getFileHeadComment(CompilationUnit compilationUnit) {
        return compilationUnit.getCommentList().stream().filter(comment -> {
            if (comment instanceof BlockComment) {
                BlockComment blockComment = (BlockComment) comment;
                int lineNumber = compilationUnit.getLineNumber(blockComment.getStartPosition());
                if (this.getCurrentFileLines().size() <= lineNumber) {
                    return false;
                }
                // the copyright text is expected on the line after the comment start
                String commentContent = this.getCurrentFileLines().get(lineNumber);
                Matcher matcher = SIMPLE_COPYRIGHT_PATTERN.matcher(commentContent);
                return matcher.find();
            } else {
                return false;
            }
        }).findFirst();
    }

    /**
     * Returns the largest end line among block comments whose opening line
     * JavaCommentUtil.isKIASecComment accepts, or 0 when none do, so checkHeadAndPackage then
     * falls back to the head comment end.
     */
    private int getKIACommentEndLineNumber(CompilationUnit compilationUnit) {
        List<Integer> kiaEndLineNumberList = new ArrayList<>();
        compilationUnit.getCommentList().stream().filter(x -> x instanceof BlockComment).forEach(comment -> {
            BlockComment blockComment = (BlockComment) comment;
            int kiaStartLineNumber = compilationUnit.getLineNumber(blockComment.getStartPosition());
            String commentContent = this.getCurrentFileLines().get(kiaStartLineNumber - 1);
            if (!JavaCommentUtil.isKIASecComment(commentContent)) {
                return;
            }
            int kiaEndLineNumber = compilationUnit.getLineNumber(
                    blockComment.getStartPosition() + blockComment.getLength());
            kiaEndLineNumberList.add(kiaEndLineNumber);
        });
        return kiaEndLineNumberList.stream().max(Comparator.comparing(x -> x)).orElse(0);
    }

    private boolean isSingleLine(CompilationUnit compilationUnit, ASTNode node) {
        int start = compilationUnit.getLineNumber(node.getStartPosition());
        // Subtracting 1 takes the node's last character; start plus length is one past the end and
        // could land on the next line.
        int end = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
        return start == end;
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        // The context returns a list of the values stored under the key; saveInstance stored one
        // list of line numbers, so that list is unwrapped from the first element.
        List needDeleteLines = defectWarning.getContext().get("needDeleteLines");
        if (CollectionUtils.isNotEmpty(needDeleteLines)) {
            needDeleteLines = (List) needDeleteLines.get(0);
        }
        List needAddOneLine = defectWarning.getContext().get("needAddOneLine");
        // Each listed line is deleted on its own, because the blank lines need not be contiguous
        // when non-blank lines lie between them.
        if (!CollectionUtils.isEmpty(needDeleteLines)) {
            if (CollectionUtils.isEmpty(needAddOneLine)) {
                defectWarning.setFixDesc("Remove redundant empty lines");
            }
            for (Object item : needDeleteLines) {
                Integer lineNo = (Integer) item;
                JavaCodeUtils.deleteLines(defectWarning, lineNo, lineNo);
            }
        }

        if (!CollectionUtils.isEmpty(needAddOneLine)) {
            if (CollectionUtils.isEmpty(needDeleteLines)) {
                int bugLineNum = defectWarning.getMainBuggyLineNumber();
                defectWarning.setFixDesc("Insert empty line before line " + bugLineNum);
            }

            for (Object item : needAddOneLine) {
                Integer lineNo = (Integer) item;
                // Prepends the file's line break to the line's existing text, which inserts an
                // empty line above it.
                JavaCodeUtils.updateLine(defectWarning, lineNo,
                        this.getLineBreak() + this.getCurrentFileLines().get(lineNo - 1));
            }
        }

        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
        // Context is emptied once the edits are recorded, leaving only the edits and the status on
        // the defect.
        defectWarning.getContext().clear();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first call and cached in the inherited field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.JAVA_COMPONENT_ORDER;
            fixerInfo.description = DefectFixerType4Java.JAVA_COMPONENT_ORDER.getDescription();
            this.fixerInfo = fixerInfo;
        }

        return this.fixerInfo;
    }
}
