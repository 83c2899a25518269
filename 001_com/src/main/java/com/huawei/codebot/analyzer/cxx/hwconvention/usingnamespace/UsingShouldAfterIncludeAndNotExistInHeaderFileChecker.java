/*
 * Reports 'using namespace' lines of a C/C++ file that sit in a header file or above an #include,
 * and builds a fix that moves the later includes above such a line. detectDefectsForFileModel
 * refills includeSet and usingList from the syntax tree and the raw text, then check saves one
 * defect per reported line. generateFixCode reads those same two fields, so for a given file it
 * must run after that file's detection and before the next file is detected.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.usingnamespace;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTUsingDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTUsingDirective;

public class UsingShouldAfterIncludeAndNotExistInHeaderFileChecker extends CxxGenericDefectFixer {

    private static final String USING_NAMESPACE = "usingnamespace";

    /**
     * The match against FilenameUtils.getExtension is exact, so only these lowercase extensions
     * count as headers, while 'H' or 'HPP' do not.
     */
    private static final List<String> HEADER_EXTENSIONS = Arrays.asList("h", "hh", "hpp", "hxx", "h++");

    /**
     * Starting line of each #include. The TreeSet keeps them ascending and drops duplicates, which
     * lets check use last() and generateFixCode use higher().
     */
    private TreeSet<Integer> includeSet;

    /**
     * Starting line of each top-level 'using namespace' line in tree order, with at most one entry
     * per line.
     */
    private List<Integer> usingList;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Fresh collections for each file, so lines of a previously analysed file never mix in.
        includeSet = new TreeSet<>();
        usingList = new ArrayList<>();
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {
        super.generateFixCode(defectInstance);
        Integer bugLine = defectInstance.getMainBuggyLineNumber();
        // A using line of a header file with no #include below it has nothing to move, so it gets no fix.
        if (includeSet.higher(bugLine) == null) {
            return;
        }
        Iterator<Integer> iterator = includeSet.iterator();
        StringBuilder afterFixCode = new StringBuilder();
        while (iterator.hasNext()) {
            Integer includeLine = iterator.next();
            if (includeLine > bugLine) {
                afterFixCode.append(getCurrentFileLines().get(includeLine - 1))
                        .append(getLineBreak());
                defectInstance.setFixDesc("Move all '#include' statements before the current 'using' statement");
                CxxCodeUtils.deleteLines(defectInstance, includeLine, includeLine);
            }
        }
        // The using text goes last, so it ends up below every moved include.
        afterFixCode.append(getCurrentFileLines().get(bugLine - 1));
        // update using line
        CxxCodeUtils.updateLine(defectInstance, bugLine, afterFixCode.toString());
    }

    private void check(CxxFileModel fileModel) {
        analyseNode(fileModel.getAstTranlationUnit(), includeSet, usingList, fileModel.getFileContent());
        boolean isHeaderFile = HEADER_EXTENSIONS.contains(FilenameUtils.getExtension(fileModel.getFilePath()));
        // Nothing is reported when the file has no using lines, or is no header file and has no includes.
        if (CollectionUtils.isEmpty(usingList) || !isHeaderFile && CollectionUtils.isEmpty(includeSet)) {
            return;
        }
        // In a header file every using line is reported.
        int lastIncludeLine = isHeaderFile ? Integer.MAX_VALUE : includeSet.last();
        for (Integer ele : usingList) {
            // Elsewhere a using line is reported only if some #include starts below it. Comparing with the
            // highest include line is enough because the TreeSet is sorted. Example: with includes
            // on lines 1 and 5, a using on line 3 is reported and one on line 6 is not.
            if (ele < lastIncludeLine) {
                int column = fileModel.getNonSpaceStartColumn(ele);
                saveDefectInstance(ele, column, getFixerInfo().getDescription());
            }
        }
    }

    private void analyseNode(IASTTranslationUnit tsu, Set<Integer> includeSet, List<Integer> usingList,
                             String fileContent) {
        if (tsu == null) {
            return;
        }
        IASTPreprocessorIncludeStatement[] includes = tsu.getIncludeDirectives();
        if (includes != null && includes.length > 0) {
            for (IASTPreprocessorIncludeStatement ele : includes) {
                // Only the starting line is kept, so an include that spans several lines is
                // recorded once.
                includeSet.add(ele.getFileLocation().getStartingLineNumber());
            }
        }

        // Entries are indexed by the tree's starting line numbers minus one, so the split must
        // yield one element per file line.
        String[] lineContentArray = fileContent.split("\n");
        // Only direct children of the translation unit are visited, so using lines inside
        // namespace or function bodies are not collected.
        IASTNode[] childs = tsu.getChildren();
        int currUsingLineNumber = -1;
        if (childs == null || childs.length <= 0) {
            return;
        }
        for (IASTNode ele : childs) {
            int currUsingLineNumberNext = ele.getFileLocation().getStartingLineNumber();
            // Further top-level nodes on a line already recorded are skipped, so each line enters
            // usingList only once.
            if (currUsingLineNumber == currUsingLineNumberNext) {
                continue;
            }
            String lineContent = lineContentArray[currUsingLineNumberNext - 1];
            // Spaces are stripped and case folded, so 'using   namespace std;' starts with
            // 'usingnamespace', but a declaration such as 'using std::cout;' does not.
            lineContent = lineContent == null ? "" : lineContent.replace(" ", "").trim().toLowerCase(Locale.ROOT);
            // Problem declarations are accepted as well, so a using namespace line that the parser
            // could not resolve is still collected when its text matches.
            if ((ele instanceof ICPPASTUsingDirective || ele instanceof ICPPASTUsingDeclaration
                    || ele instanceof IASTProblemDeclaration) && lineContent.startsWith(USING_NAMESPACE)) {
                currUsingLineNumber = currUsingLineNumberNext;
                usingList.add(ele.getFileLocation().getStartingLineNumber());
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_NAMINGSPACE_USING_POLICY;
            info.description = "Do not use \"using\" import namespace in a header file or before #include statements.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
