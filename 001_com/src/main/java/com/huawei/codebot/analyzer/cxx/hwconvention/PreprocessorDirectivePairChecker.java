/*
 * Detects unbalanced preprocessor conditionals in a C/C++ file and offers fixes for them. check
 * scans the source line by line after blanking comment text, and keeps a stack of "kind_line"
 * tokens for #if, #ifdef, #ifndef, #else and #elif. Each #endif unwinds the stack to the nearest
 * opener and removes it. An #endif with nothing open is saved as a DELETE defect, and entries
 * still on the stack at end of file become ADD defects. generateFixCode reads that fix type back
 * from the defect context and either appends #endif after the last line or deletes the stray
 * #endif line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class PreprocessorDirectivePairChecker extends CxxGenericDefectFixer {

    /**
     * Directive kinds that open a block; unwinding on #endif stops at the first of these.
     */
    private static List<String> keyWordsBreak = Arrays.asList("#if" ,"#ifdef" , "#ifndef");

    /**
     * Stored under the "fixType" context key so generateFixCode knows which repair a defect needs.
     */
    enum FixType{
        ADD,DELETE
    }

    private void check(CxxFileModel fileModel) {
        // Line endings are normalized so the split on "\n" below yields one entry per source line,
        // whether the file uses CRLF, CR or LF.
        String originalCode= fileModel.getOriginalFileContent().replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        IASTTranslationUnit translationUnit = CxxCodeAnalyzer.createTranslationUnit(
                fileModel.getFilePath(), FilenameUtils.getExtension(fileModel.getFilePath()), originalCode, false);

        Map<Integer,String> commentsMap=dealComments(translationUnit.getComments());
        String[] codes= originalCode.split("\n");
        // 1-based line counter, kept in step with the comment map keys and with the lines passed
        // to saveDefectInstance.
        int i=1;

        Stack<String> stringStack =new Stack<>();

        for(String code:codes){
            if(commentsMap.containsKey(i)){
                // Removing the comment text on this line keeps a directive written inside a
                // comment, such as "// #endif", from being matched.
                code=code.replace(commentsMap.get(i),"");
            }
            String topStack;
            // The second pattern is excluded because "#\s*if.*" also matches #ifdef and #ifndef,
            // which get their own tokens below.
            if(code.matches("\\s*#\\s*if.*") && !code.matches("\\s*#\\s*ifn?def.*")){
                stringStack.push("#if_"+i);
            }
            if(code.matches("\\s*#\\s*ifdef.*")){
                stringStack.push("#ifdef_"+i);
            }
            if(code.matches("\\s*#\\s*ifndef.*")){
                stringStack.push("#ifndef_"+i);
            }
            if(code.matches("\\s*#\\s*else.*")){
                stringStack.push("#else_"+i);
            }
            if(code.matches("\\s*#\\s*elif.*")){
                stringStack.push("#elif_"+i);
            }
            if(code.matches("\\s*#\\s*endif.*")){
                // An #endif with no open block is reported at column 1 of its own line.
                if(stringStack.empty()){
                    Context context = new Context();
                    context.add("fixType", FixType.DELETE);
                    saveDefectInstance(i,1,getFixerInfo().getDescription(),context);
                }else{
                    topStack=stringStack.peek();
                    // Strip the "_line" suffix, e.g. "#elif_14" becomes "#elif", so the kind can
                    // be compared with keyWordsBreak.
                    topStack=topStack.substring(0,topStack.indexOf("_"));
                    // Pops any #else or #elif tokens above the nearest opener; if no opener is
                    // found, the stack is emptied and nothing more is popped.
                    while(!keyWordsBreak.contains(topStack)){
                        stringStack.pop();
                        if(stringStack.empty()){
                            break;
                        }
                        topStack=stringStack.peek();
                        topStack=topStack.substring(0,topStack.indexOf("_"));
                    }
                    // Removes the opener itself, which closes the block.
                    if(!stringStack.empty()){
                        stringStack.pop();
                    }
                }
            }

            i++;
        }
        if(!stringStack.empty()){
            // An #else or #elif above an open opener belongs to it and is not reported again.
            boolean opened=false;
            for(String ele: stringStack){
                boolean opener=keyWordsBreak.contains(ele.substring(0,ele.indexOf("_")));
                if(!opener && opened){
                    continue;
                }
                opened|=opener;
                String substring = ele.substring(ele.indexOf("_")+1);
                Context context = new Context();
                context.add("fixType", FixType.ADD);
                // Each report sits at the directive's own line, parsed from the token suffix, at
                // column 1.
                saveDefectInstance(Integer.parseInt(substring),1,getFixerInfo().getDescription(),context);
            }
            stringStack.clear();
        }




    }

    /**
     * Maps each 1-based line covered by a comment to the part of the comment's raw text on that
     * line; a comment spanning three lines yields three entries starting at its starting line
     * number. When two comments share a line, the one processed later replaces the earlier.
     */
    private Map<Integer,String> dealComments(IASTComment[] comments) {
        Map<Integer,String> commentsMap =new HashMap<>();
        for(IASTComment ele:comments){
            String commentStr=ele.getRawSignature();
            String[] comment = commentStr.split("\n");
            int i=0;
            int startLine=ele.getFileLocation().getStartingLineNumber();
            for(String str:comment){
                commentsMap.put(startLine+i,str);
                i++;
            }
        }
        return commentsMap;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {

        List<Object> fixTypeContext = defectInstance.getContext().get("fixType");
        // A defect without a fix type gets no fix code.
        if (fixTypeContext == null || fixTypeContext.isEmpty()) {
            return;
        }
        FixType fixType = (FixType) fixTypeContext.get(0);
        if (fixType == FixType.ADD) {
            String fixCode="#endif";
            int size = getCurrentFileModel().getOriginalFileLines().size();
            // The final line is rewritten as itself plus a line break and #endif, which appends
            // the directive after the last line of the file.
            String lastLine=getCurrentFileModel().getOriginalFileLines().get(size-1);
            fixCode=lastLine+getLineBreak()+fixCode;
            defectInstance.setFixDesc("Add the #endif directives to the end of the file to" +
                    "associate the #if, #ifdef, or #ifndef directives.");
            CxxCodeUtils.updateLine(defectInstance, getCurrentFileModel().getFileLines().size(), fixCode);

        } else {
            defectInstance.setFixDesc("Delete the #endif");
            // DELETE defects were saved at the stray #endif's line, so only that single line is
            // removed.
            CxxCodeUtils.deleteLines(defectInstance, defectInstance.getMainBuggyLineNumber(), defectInstance.getMainBuggyLineNumber());
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; its description is also the
        // message of every defect saved here.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_PREPROCESSOR_DIRECTIVE_PARE;
            info.description = "All #else, #elif, and #endif directives are related to #if, #ifdef or #ifndef directives," +
                    " and these directives should be kept in the same file.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
