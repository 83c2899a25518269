/*
 * Serves as the shared base for Java checkers. A source file is parsed into a class model, the
 * per-file defect list is cleared and the file's lines are installed, and then the model goes to
 * the subclass's detectDefectsForFileModel. The subclass adds its findings to that list, which is
 * returned afterwards. Every output helper here is passed the same fixed Java engine label. The
 * class also drops findings that repeat the same file, start position and message. It offers three
 * ways to turn an AST node, a node span or a parsed Javadoc block into a defect instance.
 */
package com.huawei.codebot.analyzer.java;

import com.huawei.codebot.analyzer.java.bean.JavaDoc;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;
import com.contrastsecurity.sarif.Result;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JavaGenericDefectFixer extends GenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(JavaGenericDefectFixer.class);
    /**
     * Read once when the class loads and shared by every subclass; its character count is cached
     * next to it.
     */
    protected static final String PROJECT_INDENT_UNIT = JavaCodeUtils.getIndentUnit();
    protected static final int PROJECT_INDENT_UNIT_NUMBER = PROJECT_INDENT_UNIT.length();

    @Override
    public boolean needBuildCodeNet() {
        return false;
    }

    @Override
    protected void writeDefectsToJsonWithEngineName(String outputDefectFilePath, List<DefectInstance> defectWarnings)
            throws CodeBotFileException {
        OutPutUtil.writeDefectsToJson(outputDefectFilePath, defectWarnings, getArguments().isOnlyCheck(),
                "fixbotengine-java");
    }

    @Override
    protected void writeSarifResultsToJsonWithEngineName(List<Result> sarifResults) {
        OutPutUtil.appendSarifRunToJson(sarifResults, "fixbotengine-java", "3.5.3.3");
    }

    @Override
    protected List<BaseDefectInfo> generateDefectInfosWithEngineName(List<DefectInstance> defectWarnings) {
        // The helper builds the infos first, and only then is each one tagged as JAVA, so the
        // caller gets a uniformly labelled list.
        List<BaseDefectInfo> baseDefectInfos = OutPutUtil.generateDefectInfos(defectWarnings, getArguments().isOnlyCheck(), "fixbotengine-java");
        baseDefectInfos.forEach(baseDefectInfo -> baseDefectInfo.setLanguage("JAVA"));
        return baseDefectInfos;
    }

    @Override
    public List<DefectInstance> detectDefectsForSingleFile(String path, String text) throws CodeBotRuntimeException {
        Optional<JavaClass> optional = JavaCodeAnalyzer.extractJavaClassInfo(path);
        // On a parse failure a fresh empty list is returned, and the shared current-file list is
        // left as it was from the previous file.
        if (!optional.isPresent()) {
            logger.error("getJavaClass failed. " + path);
            return new ArrayList<>();
        }
        JavaClass javaClass = optional.get();
        // The defect list lives on this fixer and is reused for every file, so it must be cleared
        // first. The same list object is returned, so a caller that keeps it will see it emptied
        // by the next call.
        getCurrentFileDefectInstances().clear();
        // The lines are installed before detection so the subclass works against this file's text.
        setCurrentFileLines(javaClass.getFileLines());
        detectDefectsForFileModel(javaClass);
        return getCurrentFileDefectInstances();
    }

    /**
     * Overload for a class model the caller has already parsed, which avoids parsing again. A null
     * model is handled like a parse failure.
     */
    public List<DefectInstance> detectDefectsForSingleFile(String path, JavaClass javaClass)
            throws CodeBotRuntimeException {
        if (javaClass == null) {
            logger.error("getJavaClass failed: {}", path);
            return new ArrayList<>();
        }
        getCurrentFileDefectInstances().clear();
        setCurrentFileLines(javaClass.getFileLines());
        detectDefectsForFileModel(javaClass);
        return getCurrentFileDefectInstances();
    }

    /**
     * Both callers ignore the returned list and hand back the current-file list instead, so
     * findings only reach the caller if they are added there.
     */
    public abstract List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException;

    @Override
    public void mergeDuplicateFixedLines(List<DefectInstance> defectInstances) {
        Set<Triple<String, Pair<Integer, Integer>, String>> set = new HashSet<>();
        Iterator<DefectInstance> iterator = defectInstances.iterator();
        while (iterator.hasNext()) {
            DefectInstance defectInstance = iterator.next();
            String filePath = defectInstance.getMainBuggyFilePath();
            Integer lineNumber = defectInstance.getMainBuggyLineNumber();
            Integer columnNumber = defectInstance.getMainBuggyColumnNumber();
            String message = defectInstance.getMessage();
            Triple<String, Pair<Integer, Integer>, String> uniqueId = Triple.of(filePath, Pair.of(lineNumber, columnNumber), message);
            if (set.contains(uniqueId)) {
                // Removing through the iterator avoids a ConcurrentModificationException, but the
                // passed list must support removal.
                iterator.remove();
            } else {
                set.add(uniqueId);
            }
        }
    }

    /**
     * Reports a single-line defect: the start line is used as both begin and end. JDT columns are
     * 0-based, so 1 is added; a node at the very start of a line gets column 1.
     */
    protected DefectInstance createDefectInstance(JavaClass javaClass, ASTNode defectNode) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        int bugLineNum = compilationUnit.getLineNumber(defectNode.getStartPosition());
        int bugColumnNum = compilationUnit.getColumnNumber(defectNode.getStartPosition()) + 1;
        return createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
    }

    /**
     * The end offset is start plus length, one past the node's last character. Its 0-based column
     * therefore equals the 1-based column of that last character: a node at 0-based column 4 with
     * length 3 gives columns 5 to 7.
     */
    protected DefectInstance createDefectInstance(CompilationUnit compilationUnit, ASTNode node) {
        int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
        int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
        int bugEndLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        int bugEndColumnNum = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength());
        return createADummyDefectInstance(bugLineNum, bugColumnNum, bugEndLineNum, bugEndColumnNum);
    }

    /**
     * Copies the block's stored line and column bounds unchanged into a new defect instance.
     */
    protected DefectInstance createDefectInstance(JavaDoc javaDoc) {
        int from = javaDoc.getFrom();
        int to = javaDoc.getTo();
        int columnFrom = javaDoc.getColumnFrom();
        int columnTo = javaDoc.getColumnTo();
        return createADummyDefectInstance(from, columnFrom, to, columnTo);
    }
}
