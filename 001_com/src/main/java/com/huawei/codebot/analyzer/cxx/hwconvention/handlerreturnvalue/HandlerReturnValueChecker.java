/*
 * Reports C function calls whose return value is dropped. detectDefectsForFileModel reloads the
 * rule options into static sets, walks the tree down to each function definition and visits every
 * call inside it. checkFunctionCall skips calls cast to void or passed straight as arguments, and
 * picks calls either by the watch list or, with check_all_func, by a non-void result type.
 * validCheckCode then decides whether the value is used, following a value stored in an
 * initialized variable to that variable's first later occurrence. Unused results whose names are
 * not in ignored_func are saved as defects with their line and column.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.handlerreturnvalue;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.IBasicType;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.c.ICExternalBinding;

/**
 * The option-derived fields are static, so every instance shares them and each call to
 * detectDefectsForFileModel overwrites them; only cxxFileModel belongs to the instance.
 */
public class HandlerReturnValueChecker extends CxxGenericDefectFixer {

    /**
     * Appended to the fixer description, with %s set to the raw text of the called expression, so
     * a call to fopen ends in "The function name is : fopen.".
     */
    private static String message = "The function name is : %s.";

    // If the users set the option 'check_all_func' to true, this checker will check all of the functions which return
    // values and are not used in this file, except the function into ignored_func
    // If the option 'check_all_func' is set to false, this checker will only check the function in the needCheckFunc
    // list, except the function into ignored_func

    private static String needCheckFunc = "aligned_alloc,asctime_s,at_quick_exit,atexit,bsearch,"
            + "bsearch_s,btowc,c16rtomb,c32rtomb,calloc,clock,cnd_broadcast,"
            + "cnd_init,cnd_signal,cnd_timedwait,cnd_wait,ctime_s,fclose,fflush,"
            + "fgetc,fgetpos,fgets,fgetwc,fopen,fopen_s,fprintf,"
            + "fprintf_s,fputc,fputs,fputws,fread,freopen,freopen_s,fscanf,fscanf_s,"
            + "fseek,fsetpos,ftell,fwprintf,fwprintf_s,fwrite,fwscanf,fwscanf_s,getc,"
            + "getchar,getenv,getenv_s,gets_s,getwc,getwchar,gmtime,gmtime_s,localtime,"
            + "localtime_s,malloc,mblen,mbrlen,mbrtoc16,mbrtoc32,mbrtowc,mbsrtowcs,"
            + "mbsrtowcs_s,mbstowcs,mbstowcs_s,mbtowc,memchr,mktime,mtx_init,"
            + "mtx_lock,mtx_timedlock,mtx_trylock,mtx_unlock,printf_s,putc,putwc,raise,"
            + "realloc,remove,rename,setlocale,setvbuf,scanf,scanf_s,signal,snprintf,"
            + "snprintf_s,sprintf,sprintf_s,sscanf,sscanf_s,strchr,strerror_s,strftime,"
            + "strpbrk,strrchr,strstr,strtod,strtof,strtoimax,strtok,strtok_s,strtol,"
            + "strtold,strtoll,strtoumax,strtoul,strtoull,strxfrm,swprintf,swprintf_s,"
            + "swscanf,swscanf_s,thrd_create,thrd_detach,thrd_join,thrd_sleep,time,"
            + "timespec_get,tmpfile,tmpfile_s,tmpnam,tmpnam_s,tss_create,tss_get,tss_set,"
            + "ungetc,ungetwc,vfprintf,vfprintf_s,vfscanf,vfscanf_s,vfwprintf,vfwprintf_s,"
            + "vfwscanf,vfwscanf_s,vprintf_s,vscanf,vscanf_s,vsnprintf,vsnprintf_s,vsprintf,"
            + "vsprintf_s,vsscanf,vsscanf_s,vswprintf,vswprintf_s,vswscanf,vswscanf_s,vwprintf_s,"
            + "vwscanf,vwscanf_s,wcrtomb,wcschr,wcsftime,wcspbrk,wcsrchr,wcsrtombs,wcsrtombs_s,"
            + "wcsstr,wcstod,wcstof,wcstoimax,wcstok,wcstok_s,wcstol,wcstold,wcstoll,wcstombs,"
            + "wcstombs_s,wcstoumax,wcstoul,wcstoull,wcsxfrm,wctob,wctomb,wctomb,wctrans,wctype,"
            + "wmemchr,wprintf_s,wscanf,wscanf_s";

    /**
     * Defaults to false when the option is absent; it is read at class load and read again at the
     * start of every file.
     */
    private static boolean checkAllFunc = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_RETURN_VALUE.name(), "check_all_func",
            false);

    /**
     * Names from the watch list, matched exactly against the raw call text, so a call written as
     * (*fp)(x) has the text (*fp) and matches no entry.
     */
    private static Set<String> retcodefunc;

    /**
     * Entries are split on commas and kept as written, so an option value "a, b" yields " b",
     * which a call to b does not equal.
     */
    private static Set<String> ignoredFunc;

    static {
        // Builds the sets once at class load; detectDefectsForFileModel rebuilds them the same way
        // for each file.
        String[] strings = needCheckFunc.split(",");
        String[] funcs = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_RETURN_VALUE.name(), "ignored_func", "")
                .split(",");

        retcodefunc = new HashSet<>(Arrays.asList(strings));
        ignoredFunc = new HashSet<>(Arrays.asList(funcs));
    }

    /**
     * Set at the start of each file and used only to turn a call's file location into a column
     * number.
     */
    private CxxFileModel cxxFileModel;

    /** 深度遍历AST，每找到一个expression就判断是否为函数调用示例，并进行相应的检查 **/
    private void getFunctionHasReturnCode(IASTNode node) {
        // Recursion stops at the first function definition on each path, so calls outside function
        // bodies, such as in global initializers, are never checked.
        if (node instanceof IASTFunctionDefinition) {
            IASTFunctionDefinition iastFunctionDefinition = (IASTFunctionDefinition) node;
            node.accept(new ASTVisitor() {
                {
                    shouldVisitExpressions = true;
                }

                @Override
                public int visit(IASTExpression expression) {
                    if (expression instanceof IASTFunctionCallExpression) {
                        // The enclosing definition is passed on so that a variable holding the
                        // result is searched for only inside this function.
                        checkFunctionCall(expression, iastFunctionDefinition);
                    }
                    // Continuing lets the visitor reach nested calls as well, so in f(g()) both f
                    // and g are checked.
                    return ASTVisitor.PROCESS_CONTINUE;
                }
            });
        } else {
            // Anything that is not a function definition is only descended through.
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getFunctionHasReturnCode(child);
            }
        }
    }

    /** 调用语句处理函数，如果该函数在指定的函数列表中，则进行识别和处理 **/
    private void checkFunctionCall(IASTNode node, IASTFunctionDefinition functionDefinition) {
        // The name is the raw source text of the callee expression, so a member call gives text
        // such as obj->op rather than a bare name.
        String funName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().getRawSignature();

        // A call wrapped in a cast to void, as in (void)fclose(fp), is an explicit discard and is
        // never reported.
        if (node.getParent() instanceof IASTCastExpression) {
            IASTCastExpression castExpression = (IASTCastExpression) node.getParent();
            // Only the specifier is tested, so a cast to void * is also treated as a discard; a
            // cast such as (int) falls through and is checked.
            if (castExpression.getTypeId().getDeclSpecifier() instanceof IASTSimpleDeclSpecifier) {
                IASTSimpleDeclSpecifier simpleDeclSpecifier = (IASTSimpleDeclSpecifier) castExpression.getTypeId()
                        .getDeclSpecifier();
                if (simpleDeclSpecifier.getType() == IASTSimpleDeclSpecifier.t_void) {
                    return;
                }
            } else if (castExpression.getTypeId().getDeclSpecifier().getRawSignature().toLowerCase(Locale.ROOT)
                    .contains("void")) {
                // Named types are compared by text after lowercasing, so a cast to a typedef
                // spelled VOID also counts as a discard.
                return;
            }
        }
        // 标识符的上层如果是函数调用，则不报该缺陷。（存在两处函数调用至少有一处返回值使用即可）
        if (node.getParent() instanceof IASTFunctionCallExpression) {
            return;
        }
        // Taken before any filtering because the defect is recorded at the call's first line.
        int line = node.getFileLocation().getStartingLineNumber();

        // With check_all_func every call to a non-void function is checked, but ignored_func still
        // filters the names afterwards.
        if (((checkAllFunc && !isVoidCall(node)) || retcodefunc.contains(funName))) {
            // A false result means no use of the value was found, which makes this call a defect
            // candidate.
            if (!validCheckCode(node, functionDefinition)) {
                // The ignore list is applied last, so it overrides both the watch list and
                // check_all_func.
                if (!ignoredFunc.contains(funName)) {
                    // Locale.ROOT keeps the formatted message the same whatever the default locale
                    // is.
                    String defectMsg = getFixerInfo().getDescription()
                            + String.format(Locale.ROOT, message, funName);
                    // The column comes from the file model and not from the node, which gives only
                    // a line.
                    int column = cxxFileModel.getColumnNumber(node.getFileLocation());
                    // 保存缺陷信息
                    saveDefectInstance(line, column, defectMsg);
                }
            }
        }
    }

    private boolean isVoidCall(IASTNode node) {
        // CDT's C parser types a call to a function declared nowhere in the file as void, though
        // its result is unknown, so such a call is still checked.
        IASTExpression nameExpression = ((IASTFunctionCallExpression) node).getFunctionNameExpression();
        // An external binding means the name resolved to no declaration in this file, so the call
        // is treated as non-void and checked.
        if (nameExpression instanceof IASTIdExpression
                && ((IASTIdExpression) nameExpression).getName().resolveBinding() instanceof ICExternalBinding) {
            return false;
        }
        // The call's own result type is used, not the callee's declared type.
        IType type = ((IASTExpression) node).getExpressionType();
        // Typedef chains are unwrapped, so with typedef void V1 and typedef V1 V2, a result of
        // type V2 reaches the basic type void.
        while (type instanceof ITypedef) {
            type = ((ITypedef) type).getType();
        }
        // Only plain void counts; a call returning void * is a pointer type and is still checked.
        return type instanceof IBasicType && ((IBasicType) type).getKind() == IBasicType.Kind.eVoid;
    }

    /**
     * Decides whether the call's result is used. It climbs from the call through its parents:
     * casts are looked through, and a binary operator, if, switch or return counts as a use at
     * once. A variable initializer defers to how that variable is next used, and reaching a
     * statement, the function or translation unit means the value was dropped.
     */
    private boolean validCheckCode(IASTNode node, IASTFunctionDefinition functionDefinition) {
        IASTNode iastNode = node;
        int lineNo = node.getFileLocation().getStartingLineNumber();
        while (true) {
            IASTNode parent = iastNode.getParent();
            // Climbing to a statement, usually an expression statement such as f(); means no
            // consumer was found on the way up.
            if (iastNode instanceof IASTStatement) {
                break;
            } else if (parent instanceof IASTCastExpression) {
                // Casts are climbed through, so in if ((int)f() > 0) the comparison above the cast
                // is still reached.
                iastNode = parent;
                continue;
            } else if (parent instanceof IASTBinaryExpression || parent instanceof IASTIfStatement
                    || parent instanceof IASTSwitchStatement || parent instanceof IASTReturnStatement) {
                // Any binary operator counts here, including assignment, so x = f() and f() + 1
                // are both uses.
                return true;
            } else if (parent instanceof IASTEqualsInitializer) {
                // The variable's name is read from the declarator that owns the initializer, as in
                // int ret = f(); giving ret.
                String returnVal = getReturnVal(parent);
                // Keyed by line so that firstEntry gives the earliest later occurrence; two
                // occurrences on one line keep the one visited last.
                TreeMap<Integer, IASTNode> nodeMap = new TreeMap<>();
                getReturnValUseNode(functionDefinition, returnVal, lineNo, nodeMap);
                // No plain leaf matched, so the variable may appear only inside macro expansions,
                // which are searched next.
                if (nodeMap.size() == 0) {
                    return checkMacroExpansion(functionDefinition, returnVal, lineNo);
                } else {
                    // Only the first later occurrence is judged, so a later check cannot make up
                    // for an earlier plain use.
                    IASTNode firstUseNode = nodeMap.firstEntry().getValue();
                    return checkJudgement(firstUseNode);
                }
            } else if (parent instanceof IASTFunctionCallExpression) {
                // Reached only when casts sit between this call and an enclosing call, because a
                // direct argument returns earlier in checkFunctionCall; being an argument counts
                // as a use here as well.
                return true;
            } else if (parent instanceof IASTFunctionDefinition || parent instanceof IASTTranslationUnit) {
                // Reaching the function or translation unit without a consumer means the value was
                // dropped.
                break;
            } else {
                // Other parents, such as unary or parenthesized expressions, are climbed through
                // without deciding anything.
                iastNode = parent;
                continue;
            }
        }
        return false;
    }

    /**
     * Breadth-first over the whole function. The name test matches the variable name as a whole
     * word in the raw text.
     */
    private boolean checkMacroExpansion(IASTNode node, String returnVal, int lineNo) {
        // Quoting and word boundaries make ret match inside CHECK(ret) but not inside ret2 or a
        // name such as my_ret.
        Pattern namePattern = Pattern.compile("\\b" + Pattern.quote(returnVal) + "\\b");
        Queue<IASTNode> queue = new LinkedList<>();
        queue.add(node);
        while (!queue.isEmpty()) {
            IASTNode currentNode = queue.poll();
            // The whole raw text is searched, so the function node itself matches first; it passes
            // only the macro test below if it is a macro expansion.
            if (namePattern.matcher(currentNode.getRawSignature()).find()) {
                if (CxxCodeUtils.isMacroExpansion(currentNode)) {
                    // As for plain uses, only an expansion starting after the call's line counts.
                    if (currentNode.getFileLocation().getStartingLineNumber() > lineNo) {
                        return true;
                    }
                }
            }
            // Children are queued in order, so the tree is searched level by level until a match
            // returns.
            IASTNode[] children = currentNode.getChildren();
            for (IASTNode child : children) {
                queue.add(child);
            }
        }

        return false;
    }

    /**
     * Reached only for an initializer, whose declarator holds the variable being initialized.
     */
    private String getReturnVal(IASTNode node) {
        if (node.getParent() instanceof IASTDeclarator) {
            IASTDeclarator declarator = (IASTDeclarator) node.getParent();
            return declarator.getName().toString();
        }
        return "";
    }

    /**
     * Only leaf nodes are compared, and their full raw text must equal the variable name exactly,
     * so a name leaf ret matches but a longer expression does not.
     */
    private void getReturnValUseNode(IASTNode node, String returnVal, int lineNo, Map<Integer, IASTNode> nodeMap) {
        if (node.getChildren().length == 0) {
            // The declaring name of this or any later declaration is skipped, so the initializer's
            // own name never counts as a use.
            if (!isAssign(node) && node.getRawSignature().equals(returnVal)
                    && node.getFileLocation().getStartingLineNumber() > lineNo) {
                // The line is the map key, so an occurrence later on the same line replaces an
                // earlier one.
                nodeMap.put(node.getFileLocation().getStartingLineNumber(), node);
            }
        } else {
            for (IASTNode child : node.getChildren()) {
                getReturnValUseNode(child, returnVal, lineNo, nodeMap);
            }
        }
    }

    /**
     * A name whose parent is a declarator is being declared, not read.
     */
    private boolean isAssign(IASTNode node) {
        IASTNode parent = node.getParent();
        return parent != null && node instanceof IASTName && parent instanceof IASTDeclarator;
    }

    /**
     * The climb goes from the variable's occurrence: in if (ret != 0) it goes from the name to the
     * id expression, then meets a comparison and returns true; in y = ret; the assignment is not a
     * comparison and the climb ends at the statement with false.
     */
    private boolean checkJudgement(IASTNode node) {
        IASTNode iastNode = node;
        while (true) {
            IASTNode parent = iastNode.getParent();
            if (iastNode instanceof IASTStatement) {
                break;
            } else if (isJudgementNode(parent)) {
                return true;
            } else if (parent instanceof IASTFunctionCallExpression) {
                // Passing the variable to a call counts as handling it, whatever the call does.
                return true;
            } else if (parent instanceof IASTFunctionDefinition || parent instanceof IASTTranslationUnit) {
                break;
            } else {
                iastNode = parent;
            }
        }
        return false;
    }

    /**
     * Unlike validCheckCode, a while condition counts here and a binary operator counts only when
     * it is a comparison.
     */
    private boolean isJudgementNode(IASTNode parent) {
        return parent instanceof IASTIfStatement || parent instanceof IASTSwitchStatement
                || parent instanceof IASTWhileStatement || parent instanceof IASTReturnStatement
                || (parent instanceof IASTBinaryExpression && isCompareOperator(parent));
    }

    private boolean isCompareOperator(IASTNode parent) {
        IASTBinaryExpression binaryExpression = (IASTBinaryExpression) parent;
        int operator = binaryExpression.getOperator();
        // Only the six relational and equality operators count; logical operators such as && do
        // not.
        return operator == IASTBinaryExpression.op_notequals || operator == IASTBinaryExpression.op_equals
                || operator == IASTBinaryExpression.op_lessThan
                || operator == IASTBinaryExpression.op_lessEqual
                || operator == IASTBinaryExpression.op_greaterThan
                || operator == IASTBinaryExpression.op_greaterEqual;
    }

    /** 遍历文件的AST，处理其中的函数返回值 **/
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        cxxFileModel = fileModel;

        // The options are read again for each file so the sets reflect the options in effect now,
        // replacing the values loaded at class load.
        checkAllFunc = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
                DefectFixerType4C.C_RULE_ID_RETURN_VALUE.name(), "check_all_func",
                false);

        String[] strings = needCheckFunc.split(",");
        String[] funcs = CXXRuleOptions.getLocalOrGlobalOption(
                DefectFixerType4C.C_RULE_ID_RETURN_VALUE.name(), "ignored_func", "")
                .split(",");

        retcodefunc = new HashSet<>(Arrays.asList(strings));
        ignoredFunc = new HashSet<>(Arrays.asList(funcs));

        // The walk starts at the translation unit root and records defects as a side effect
        // through saveDefectInstance.
        getFunctionHasReturnCode(fileModel.getAstTranlationUnit());
        // Returns the defects the base class collected for the current file.
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily once per instance and then reused; checkFunctionCall reads its description
        // for every defect message.
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_RETURN_VALUE;
            info.description = "Process the return value of the function.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

}
