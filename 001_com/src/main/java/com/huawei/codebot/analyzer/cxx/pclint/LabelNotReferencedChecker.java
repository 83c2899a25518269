/*
 * Reports labels that no goto refers to. detectDefectsForFileModel first resets the two collection
 * fields. An AST walk then records each label's name with its line, along with each goto target
 * name. A text pass over the comment-stripped source adds names taken from any goto text. Each
 * label whose name appears in neither source is saved at its line.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTLabelStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class LabelNotReferencedChecker extends CxxGenericDefectFixer {
    /**
     * Keyed by label name, so labels with the same name in different functions share one entry,
     * and the last one visited keeps its line.
     */
    Map<String, Integer> labels = new HashMap<>();
    Set<String> gotos = new HashSet<>();
    
    /**
     * Matches goto, then whitespace, then an identifier; since find runs once per line, only the
     * first goto on a line is taken.
     */
    private Pattern GOTO = Pattern.compile("goto\\s+[a-zA-Z_0-9]+");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {

        // Both collections are fields, so they must be emptied before each file, or names from an
        // earlier file would hide unreferenced labels here.
        initAndClear();

        visitorfunc(fileModel.getAstTranlationUnit(), labels, gotos);
        String[] codeList = CxxCodeUtils.removeComment(fileModel.getFileContent(),
                fileModel.getAstTranlationUnit(),"");
        String name;
        Matcher matcher;
        Set<String> whiteNameList = new HashSet<>();
        for(String code:codeList){
            matcher = GOTO.matcher(code);
            if(matcher.find()){
                // For the text goto end; the match is goto end, splitting on whitespace gives
                // [goto, end], and end is kept.
                name = matcher.group().split("\\s+")[1];
                whiteNameList.add(name);
            }
        }
        for(Map.Entry<String, Integer> entry:labels.entrySet()){
            // A name counts as referenced if either the AST or the text scan found it, and one
            // goto to a shared name clears every label with that name.
            if((whiteNameList.contains(entry.getKey()))||(gotos.contains(entry.getKey()))){
                continue;
            }
            saveDefectInstance(entry.getValue(), getFixerInfo().getDescription());
        }

        return getCurrentFileDefectInstances();
    }

    private void initAndClear() {
        if(labels == null){
            labels = new HashMap<String, Integer>();
        }else {
            labels.clear();
        }
        if(gotos == null){
            gotos = new HashSet<String>();
        }else {
            gotos.clear();
        }
    }

    private void visitorfunc(IASTTranslationUnit translationUnit,
                             Map<String, Integer> labels, Set<String> gotos) {
        translationUnit.accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                visitStatement(statement, labels, gotos);
                return PROCESS_CONTINUE;
            }
        });
    }

    private void visitStatement(IASTStatement statement, Map<String, Integer> labels, Set<String> gotos) {
        String labelName;
        // A statement is tested for both kinds independently; a label's inner statement is reached
        // separately because the walk continues into children.
        if (statement instanceof IASTLabelStatement) {
            labelName = ((IASTLabelStatement) statement).getName().toString();
            labels.put(labelName, statement.getFileLocation().getStartingLineNumber());
        }
        String gotoName;
        if (statement instanceof IASTGotoStatement){
            gotoName = ((IASTGotoStatement) statement).getName().toString();
            gotos.add(gotoName);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_LABEL_NOT_REFERENCED;
            info.description = "label name not referenced.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
