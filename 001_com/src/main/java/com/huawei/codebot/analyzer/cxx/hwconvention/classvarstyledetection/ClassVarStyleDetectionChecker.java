/*
 * Reports member variables of composite types whose names break a configured naming style, with
 * one defect per source line. check reads the NamingStyle option, which defaults to empty, and the
 * NamingStyleStaticConstSwitch option, which defaults to "0", and picks a message suffix for the
 * style. It passes both options through checkNode, dealIASTDeclSpecifier and getDeclarationsVar
 * down to classVarStyle, which judges each name. The walk fills a shared set of line numbers, and
 * check turns that set into defects once the visitor finishes.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.classvarstyledetection;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTArrayDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 成员变量名为lowerCamelCase风格，必须遵从驼峰形式
public class ClassVarStyleDetectionChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(ClassVarStyleDetectionChecker.class);

    /**
     * APattern1 matches a leading letter plus underscore or a leading underscore; APattern2 a
     * trailing underscore; BPattern1 a whole name of one letter and an underscore; BPattern2 an m_
     * prefix; CPattern1 an optional letter, an underscore and at least one more character;
     * OPattern1 a leading non-m character plus underscore or a leading underscore; OPattern2 an m_
     * prefix together with a trailing underscore.
     */
    private static Pattern APattern1 = Pattern.compile("^([A-Za-z]_|_)");
    private static Pattern APattern2 = Pattern.compile(".*_$");
    private static Pattern BPattern1 = Pattern.compile("^[A-Za-z]_$");
    private static Pattern BPattern2 = Pattern.compile("^m_");
    private static Pattern CPattern1 = Pattern.compile("^[A-Za-z]?_.+");
    private static Pattern OPattern1 = Pattern.compile("^(([^m]_)|(_))");
    private static Pattern OPattern2 = Pattern.compile("^m_.*_$");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fm) throws CodeBotRuntimeException {
        check(fm);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fm) {
        String namingStyle = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_CLASS_VAR_STYLE_DETECTION.name(), "NamingStyle", "");
        String namingStyleStaticConstSwitch = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_CLASS_VAR_STYLE_DETECTION.name(), "NamingStyleStaticConstSwitch", "0");
        Set<Integer> invalidLineSet = new HashSet<>();
        checkNode(fm.getAstTranlationUnit(), invalidLineSet, namingStyle, namingStyleStaticConstSwitch);
        // Used unchanged when NamingStyle is anything other than "1", "2" or "3", including the
        // empty default.
        String extra = "These three styles are : Style 1: Do not add a prefix or suffix that identifies the scope. Style 2: Add the m_ prefix to mark a member variable. Style 3: Add the _ postfix, similar to the K&R naming style.";
        if (namingStyle.equals("1")) {
            extra = "Coding style should be style 1: Do not add a prefix or suffix that identifies the scope.";
        }
        if (namingStyle.equals("2")) {
            extra = "Coding style should be style 2: Add the m_ prefix to mark a member variable.";
        }
        if (namingStyle.equals("3")) {
            extra = "Coding style should be style 3: Add the _ postfix, similar to the K&R naming style.";
        }

        // The set holds each line once, so several bad names on one line give a single defect, and
        // HashSet order decides the order in which defects are saved.
        for (Integer ele: invalidLineSet) {
            saveDefectInstance(ele, this.getFixerInfo().getDescription() + extra);
        }
    }

    private void checkNode(IASTTranslationUnit checkerContext, Set<Integer> invalidLineSet, String namingStyle, String namingStyleStaticConstSwitch) {
        checkerContext.getTranslationUnit().accept(new ASTVisitor() {
            {
                // Only declaration specifiers are visited; member variables are reached through
                // the composite type specifiers among them.
                shouldVisitDeclSpecifiers = true;
            }

            @Override
            public int visit(IASTDeclSpecifier declSpec) {
                dealIASTDeclSpecifier(declSpec, invalidLineSet, namingStyle, namingStyleStaticConstSwitch);

                // PROCESS_CONTINUE keeps descending, so a composite type nested inside another is
                // visited and checked in its own turn.
                return PROCESS_CONTINUE;
            }

        });
    }
     private void dealIASTDeclSpecifier(IASTDeclSpecifier declSpec, Set<Integer> invalidLineSet, String namingStyle, String namingStyleStaticConstSwitch){
         //这个object可以是struct，也可是class
         if(declSpec instanceof CPPASTCompositeTypeSpecifier){
             CPPASTCompositeTypeSpecifier compositeTypeSpec=(CPPASTCompositeTypeSpecifier) declSpec;
             //此处为类
             if(compositeTypeSpec.getKey()==3){
                 IASTDeclaration [] tuus=compositeTypeSpec.getDeclarations(true);
                 getDeclarationsVar(tuus, invalidLineSet, namingStyle, namingStyleStaticConstSwitch);
             }
         }
     }

    private void getDeclarationsVar(IASTDeclaration[] tuus, Set<Integer> invalidLineSet, String namingStyle, String namingStyleStaticConstSwitch){
         String variableName;
         for (IASTDeclaration tuuf:tuus){
            // tuus return IASTDeclaration[] of nested class
            if(tuuf instanceof CPPASTSimpleDeclaration){
                //此处tuuf为属性变量
                IASTDeclarator decs [] =((CPPASTSimpleDeclaration)tuuf).getDeclarators();
                // With the switch at "1", a declaration whose simple specifier text contains
                // "const" or "static" as a substring, which also covers constexpr, is skipped
                // whole; specifiers naming a class or typedef type are not simple and are checked
                // even when static.
                if(namingStyleStaticConstSwitch.equals("1")) {
                   IASTDeclSpecifier decsci = ((CPPASTSimpleDeclaration) tuuf).getDeclSpecifier();
                   if(decsci instanceof IASTSimpleDeclSpecifier){
                       String decsciStr = decsci.getRawSignature();
                       if(decsciStr.contains("const") || decsciStr.contains("static")){
                           continue;
                       }
                   }
                }
               // Every declarator of the declaration is checked, so "int a_, b_;" is judged name
               // by name, but its line is recorded at most once.
               for (int i=0;i<decs.length;i++){
                   // for array
                   if(decs[i] instanceof CPPASTArrayDeclarator){
                       CPPASTArrayDeclarator arrayDec=(CPPASTArrayDeclarator)decs[i];
                       variableName=arrayDec.getName().toString();
                       if (classVarStyle(variableName, namingStyle)){
                           invalidLineSet.add(arrayDec.getFileLocation().getStartingLineNumber());
                       }
                   }
                   // for others
                   // eliminate function declaration
                   else if(decs[i] instanceof CPPASTDeclarator && !(decs[i] instanceof CPPASTFunctionDeclarator)){
                       CPPASTDeclarator simpleDec= (CPPASTDeclarator) decs[i];
                       variableName=simpleDec.getName().toString();
                       if (classVarStyle(variableName, namingStyle)){
                           // 只需要报出行数来
                           invalidLineSet.add(simpleDec.getFileLocation().getStartingLineNumber());
                       }
                   }
               }
            }
        }
    }

    /**
     * Returns true when the name should be reported. The chosen style's test comes first; a name
     * that passes it still goes through the general tests below, which are the only tests when no
     * style from 1 to 3 is set.
     */
    private boolean classVarStyle(String var, String namingStyle){
        // Style 1 rejects scope markers: "m_count" matches APattern1 and "count_" matches
        // APattern2, while "count" passes.
        if (namingStyle.equals("1") && (APattern1.matcher(var).find() || APattern2.matcher(var).find())) {
            return true;
        }
        // Style 2 requires the m_ prefix without a trailing underscore: "count" lacks m_ and
        // "m_count_" ends in _, so both are reported, while "m_count" passes; a bare "a_" is
        // reported here before the general exemption below.
        if (namingStyle.equals("2") && (BPattern1.matcher(var).find() || !BPattern2.matcher(var).find() || APattern2.matcher(var).find())) {
            return true;
        }

        // Style 3 requires a trailing underscore and no leading marker: "count" is reported for
        // lacking the underscore and "m_count_" because CPattern1 matches, while "count_" passes.
        if (namingStyle.equals("3") && (!APattern2.matcher(var).find() || CPattern1.matcher(var).find())) {
            return true;
        }
        //忽略该规则
        if (BPattern1.matcher(var).find()) {
            return false;
        }
        //前缀为非m字母加下划线，或以下划线开始，报出
        if (OPattern1.matcher(var).find()) {
            return true;
        }
        //前缀以m_开始，后缀为_
        if (OPattern2.matcher(var).find()) {
            return true;
        }
        // For example, "m_count" and "count" reach this point and are not reported, while "_count"
        // and "x_count" are caught earlier by OPattern1.
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; its description starts every
        // defect message that check saves.
        if(fixerInfo==null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_CLASS_VAR_STYLE_DETECTION;
            info.description = "Name member variables in classes based on the three styles of the lowerCamelCase and maintain a uniform coding style for a product or project.";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
