/*
 * Reports C and C++ identifiers whose leading significant characters coincide, using per-kind
 * prefix lengths read from the "Idlen" rule option. detectDefectsForFileModel first parses that
 * option into idlenConfigMap. One AST visitor pass then checks tags across the unit, labels per
 * function and fields per struct or union, and groups the other declared names by enclosing scope
 * in nodeScopeMap. Macro names and parameters are checked next, and the grouped names last. The
 * collections are instance fields cleared at the start of each file, so each later step reads what
 * the earlier ones stored.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import static java.lang.String.format;
import static java.util.Locale.ROOT;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IMacroBinding;
import org.eclipse.cdt.core.dom.ast.IParameter;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.c.ICExternalBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTRangeBasedForStatement;
import org.eclipse.cdt.internal.core.dom.parser.c.CEnumeration;
import org.eclipse.cdt.internal.core.dom.parser.c.CEnumerator;
import org.eclipse.cdt.internal.core.dom.parser.c.CExternalFunction;
import org.eclipse.cdt.internal.core.dom.parser.c.CField;
import org.eclipse.cdt.internal.core.dom.parser.c.CFunction;
import org.eclipse.cdt.internal.core.dom.parser.c.CLabel;
import org.eclipse.cdt.internal.core.dom.parser.c.CStructure;
import org.eclipse.cdt.internal.core.dom.parser.c.CVariable;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTNamespaceDefinition;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPClassType;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPEnumeration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPEnumerator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPField;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPFunction;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPFunctionTemplate;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPLabel;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPVariable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for identifiers whose significant leading characters clash.
 */
public class IdentifierClashChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(IdentifierClashChecker.class);
    /**
     * Prefixes of every struct, union, enum and class tag declared so far in the whole unit,
     * regardless of nesting; a plain list, so each lookup is a linear scan.
     */
    List<String> allSigTagsInTanslationUnit = new ArrayList<>();
    /**
     * Keyed by the node getFunction returns (a function definition, or a prototype's function
     * declarator); holds the prefixes of the labels declared inside it.
     */
    Map<IASTNode, List<String>> labelsInFunction = new HashMap<>();
    /**
     * Maps each scope node to the names declared in it, in visit order; checkClashInScope compares
     * names only within one list.
     */
    Map<IASTNode, List<IASTName>> nodeScopeMap = new HashMap<>();
    /**
     * Prefix length per option kind; detection proceeds only when it holds exactly EXTERNAL,
     * PREPROCESSOR and COMPILER.
     */
    Map<IdlenOption, Integer> idlenConfigMap = new HashMap<>();

    /**
     * Kind of identifier an Idlen count applies to; an upper-case option letter means case-insensitive.
     */
    private enum IdlenOption {
        /**
         * Each constant lists the option letters that select it; OTHER lists only the empty
         * string, and getOption also falls back to OTHER for any unknown letter.
         */
        EXTERNAL(Arrays.asList("x", "X")),
        PREPROCESSOR(Arrays.asList("p", "P")),
        COMPILER(Arrays.asList("c", "C")),
        OTHER(Arrays.asList(""));

        IdlenOption(List options) {
            this.options = options;
        }

        List options;

        /**
         * getOption
         *
         * @param op string
         * @return IdlenOption
         */
        public static IdlenOption getOption(String op) {
            // Scans the constants in declaration order and stores the case sensitivity on the
            // matched enum constant itself, so the value comes from the latest getOption call for
            // that kind and is shared by every later lookup.
            for (IdlenOption option : IdlenOption.values()) {
                if (option.options.contains(op)) {
                    option.setCaseSensitive(isCaseSensitive(op));
                    return option;
                }
            }
            return IdlenOption.OTHER;
        }

        /**
         * Defaults to false until getOption matches this constant.
         */
        private boolean caseSensitive;

        private void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        /**
         * getCaseSensitive
         *
         * @return boolean
         */
        public boolean getCaseSensitive() {
            return this.caseSensitive;
        }

        private static boolean isCaseSensitive(String op) {
            // "X" gives false (case-insensitive) and "x" gives true; the empty string does not
            // match the pattern, so it counts as case-sensitive.
            if (op.matches("^[A-Z]+$")) {
                return false;
            }
            return true;
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Must run first, because the collections are fields that still hold the previous file's
        // data.
        initData();
        // save the idlen info into the map of option to count
        String indlenInfo = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_IDENTIFIER_CLASH.name(),
                "Idlen");
        // A blank option stops detection, and no defects are reported for the file.
        if (StringUtils.isBlank(indlenInfo)) {
            logger.warn("The value of -DIdlen should be in format like:count,option [;count,option].");
            return new ArrayList<>();
        }
        // Example "31,c;6,X;63,p": "31,c" gives COMPILER 31 case-sensitive, "6,X" gives EXTERNAL 6
        // case-insensitive, and "63,p" gives PREPROCESSOR 63 case-sensitive.
        String[] deprecateConfigs = indlenInfo.split(";");
        for (String oneConfig : deprecateConfigs) {
            if (StringUtils.isEmpty(oneConfig)) {
                continue;
            }
            // Fields after the second comma are ignored.
            String[] items = oneConfig.split(",");
            if (items.length < 2) {
                logger.warn("Each -DIdlen config should be in format like: count,option." + fileModel.getFilePath());
                continue;
            }
            // A count that is not a plain integer is logged and skipped like a short entry.
            Integer count;
            try {
                count = Integer.valueOf(items[0].trim());
            } catch (NumberFormatException e) {
                logger.warn("Each -DIdlen config should be in format like: count,option." + fileModel.getFilePath());
                continue;
            }
            String option = items[1].trim();
            IdlenOption idlenOption = IdlenOption.getOption(option);
            // The first count for a kind wins, so "31,c;8,c" keeps 31; getOption has still updated
            // the constant's case sensitivity for the repeated entry.
            if (idlenConfigMap.containsKey(idlenOption)) {
                continue;
            }

            idlenConfigMap.put(idlenOption, count);
        }
        // Exactly three distinct option kinds, none of them OTHER, must remain after parsing. A repeated kind is
        // dropped at the check above, so repeating an entry never makes up the number. The checks
        // below read the COMPILER, EXTERNAL and PREPROCESSOR counts from this map.
        if (idlenConfigMap.size() != 3 || idlenConfigMap.containsKey(IdlenOption.OTHER)) {
            logger.warn("The value of -DIdlen should be in format like:count,option [;count,option].");
            return new ArrayList<>();
        }
        // Order matters: the visitor pass fills nodeScopeMap, which checkClashInScope reads at the
        // end.
        visitorSpecificNode(fileModel.getAstTranlationUnit());
        checkMarcoName(fileModel);
        checkClashInScope();
        // Returns the defects that saveDefectInstance collected during the steps above.
        return getCurrentFileDefectInstances();
    }

    private void initData() {
        allSigTagsInTanslationUnit.clear();
        labelsInFunction.clear();
        nodeScopeMap.clear();
        idlenConfigMap.clear();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_IDENTIFIER_CLASH;
            info.description = "identifier clash (string): string 'string' clashes with string 'string'.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    private void checkClashInScope() {
        // The size check in detectDefectsForFileModel guarantees both keys exist, so these
        // unboxings always have a value.
        int countOfCompiler = idlenConfigMap.get(IdlenOption.COMPILER);
        int countOfExternal = idlenConfigMap.get(IdlenOption.EXTERNAL);

        for (Entry<IASTNode, List<IASTName>> entry : nodeScopeMap.entrySet()) {
            List<IASTName> nodes = entry.getValue();
            // A fresh list per scope, so names in different scopes never clash here.
            List<String> sigCharsOfInternalInScope = new ArrayList<>();
            for (IASTName node : nodes) {
                int nameLine = node.getFileLocation().getStartingLineNumber();
                String name = node.getRawSignature();

                // An external name is cut to the EXTERNAL length and compared only with the
                // compiler-name prefixes recorded earlier in this scope; it is never added itself.
                // Example: EXTERNAL 6 case-insensitive turns "GetValueOf" into "getval", which
                // matches only a compiler name whose COMPILER-length prefix is exactly "getval".
                if (isExternal(node.resolveBinding())) {
                    String sigChars = getSigChars(name, IdlenOption.EXTERNAL);
                    if (sigCharsOfInternalInScope.contains(sigChars)) {
                        saveDefectInstance(nameLine, format(ROOT,
                                "The first %d characters \"%s\" of an external identifier clashes"
                                        + " with a compiler identifier in the same scope..",
                                countOfExternal, sigChars));
                    }
                } else {
                    // The first name with a prefix is recorded, and each later one with the same
                    // prefix is reported on its own line.
                    String sigChars = getSigChars(name, IdlenOption.COMPILER);
                    if (sigCharsOfInternalInScope.contains(sigChars)) {
                        saveDefectInstance(nameLine, format(ROOT,
                                "The first %d characters \"%s\" of two compiler identifiers clash "
                                        + "in the same scope.",
                                countOfCompiler, sigChars));
                    } else {
                        sigCharsOfInternalInScope.add(sigChars);
                    }
                }
            }
        }
    }

    /**
     * Names no longer than the count are returned whole. Example: "BufferLength" with COMPILER 6
     * case-insensitive gives "buffer"; a count of 0 gives "".
     */
    private String getSigChars(String name, IdlenOption option) {
        String sigChars = name;
        int count = idlenConfigMap.get(option);
        if (name.length() > count) {
            sigChars = name.substring(0, count);
        }
        if (!option.getCaseSensitive()) {
            sigChars = sigChars.toLowerCase(ROOT);
        }
        return sigChars;
    }

    private void visitorSpecificNode(IASTNode tu) {
        // The declaration flag is set, but visit(IASTDeclaration) is not overridden, so
        // declarations just continue with the default traversal.
        tu.accept(new ASTVisitor() {
            {
                shouldVisitNames = true;
                shouldVisitDeclSpecifiers = true;
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTName name) {
                // Called for every name, references included; visitSimpleName filters them.
                visitSimpleName(name);
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTDeclSpecifier decl) {
                // Returning PROCESS_CONTINUE lets the visitor descend into nested composite types,
                // which get their own field check.
                if (decl instanceof IASTCompositeTypeSpecifier) {
                    visitCompositeTypeSpecifier((IASTCompositeTypeSpecifier) decl);
                }
                return PROCESS_CONTINUE;
            }
        });
    }

    private void visitSimpleName(IASTName nameNode) {
        String name = nameNode.getRawSignature();
        // Names without a file location are skipped, since each report needs a line number.
        if (nameNode.getFileLocation() == null) {
            return;
        }
        // Tags and labels are both cut to the COMPILER length.
        String sigChars = getSigChars(name, IdlenOption.COMPILER);
        IBinding binding = nameNode.resolveBinding();
        // Only declaring names are checked for tags and labels, so a later use of a tag is not
        // reported as clashing with its declaration.
        if (isTag(binding) && !nameNode.isReference()) {
            checkTagInTranslationUnit(nameNode, sigChars);
        }
        if (isLabel(binding) && !nameNode.isReference()) {
            checkLabelsInFunction(nameNode, sigChars);
        }
        // Every located name is passed on, and saveNodeScopeMap decides whether to keep it.
        saveNodeScopeMap(nameNode);
    }

    /**
     * checkTagInTranslationUnit
     *
     * @param nameNode IASTName
     * @param sigChars String
     */
    private void checkTagInTranslationUnit(IASTName nameNode, String sigChars) {
        int nameLine = nameNode.getFileLocation().getStartingLineNumber();
        // One list covers the whole unit, so tags in different nested scopes still clash.
        if (allSigTagsInTanslationUnit.contains(sigChars)) {
            saveDefectInstance(nameLine, format(ROOT,
                    "The first %d characters \"%s\" of two struction, union, or enum tags clash within a single "
                            + "translation unit.",
                    idlenConfigMap.get(IdlenOption.COMPILER), sigChars));
        } else {
            allSigTagsInTanslationUnit.add(sigChars);
        }
    }

    /**
     * saveNodeScopeMap
     *
     * @param node IASTName
     */
    private void saveNodeScopeMap(IASTName node) {
        IBinding binding = node.resolveBinding();
        IASTNode scopeNode = null;
        // Fields, tags and labels have their own checks and are never grouped by scope.
        if (isField(binding) || isTag(binding) || isLabel(binding)) {
            return;
        }
        // External bindings are recorded at every occurrence, references included, under the
        // nearest enclosing scope.
        if (isExternal(binding)) {
            scopeNode = getScopeNode(node);
        } else if (binding instanceof IParameter) {
            // Parameters are recorded only at their declarators, under the function body, so they
            // are compared with the body's top-level locals. For a prototype,
            // getCompoundStmtOfNode returns the declarator itself.
            if (node.getParent() instanceof IASTDeclarator) {
                IASTNode func = getFunction(node);
                if (func == null) {
                    return;
                }
                scopeNode = getCompoundStmtOfNode(func);
            }
        } else if (binding instanceof CVariable || binding instanceof CPPVariable) {
            if (node.getParent() instanceof IASTDeclarator) {
                scopeNode = getScopeNode(node);
                // A binding already listed in this scope is not added again, so a repeated
                // declaration of the same variable does not clash with itself.
                if (isBindingSavedInScope(binding, scopeNode)) {
                    return;
                }
            }
        } else if (isFunction(binding)) {
            // Only a function declarator's name is recorded; a prototype paired with a definition
            // of the same name in one scope is recorded once.
            if (node.getParent() instanceof IASTFunctionDeclarator) {
                scopeNode = getScopeNode(node);
                boolean exstedInSameScope = isExstedInSameScope(node, scopeNode);
                if (exstedInSameScope) {
                    return;
                }
            }
        } else if (binding instanceof ITypedef) {
            if (node.getParent() instanceof IASTDeclarator) {
                scopeNode = getScopeNode(node);
            }
        } else if (binding instanceof CEnumerator || binding instanceof CPPEnumerator) {
            if (node.getParent() instanceof IASTEnumerationSpecifier.IASTEnumerator) {
                scopeNode = getScopeNode(node);
            }
        } else {
            return;
        }
        // Null when a branch's parent test failed, for example for a reference to a variable or
        // typedef.
        if (scopeNode == null) {
            return;
        }
        saveScopeNodeToMap(scopeNode, node);
    }

    private boolean isBindingSavedInScope(IBinding binding, IASTNode scopeNode) {
        List<IASTName> names = nodeScopeMap.get(scopeNode);
        // An unseen scope or an unresolved binding counts as not saved.
        if (names == null || binding == null) {
            return false;
        }
        for (IASTName savedName : names) {
            if (binding.equals(savedName.resolveBinding())) {
                return true;
            }
        }
        return false;
    }

    private boolean isExstedInSameScope(IASTName funcName, IASTNode scopeNode) {
        IASTNode funcDecl = getDeclNodeOfFuncName(funcName);
        if (!nodeScopeMap.containsKey(scopeNode)) {
            return false;
        }
        List<IASTName> brothers = nodeScopeMap.get(scopeNode);
        for (IASTName brotherName : brothers) {
            IBinding binding = brotherName.resolveBinding();
            // Names match by text and must both resolve to functions; only a definition paired
            // with a simple declaration, in either order, counts as the same function, so two
            // prototypes are both recorded.
            if (isFunction(binding) && funcName.toString().equals(brotherName.toString())) {
                IASTNode funcNode = getDeclNodeOfFuncName(brotherName);
                if (funcDecl instanceof IASTFunctionDefinition && funcNode instanceof IASTSimpleDeclaration) {
                    return true;
                }
                if (funcDecl instanceof IASTSimpleDeclaration && funcNode instanceof IASTFunctionDefinition) {
                    return true;
                }
            }
        }
        return false;
    }

    private IASTNode getDeclNodeOfFuncName(IASTNode funcName) {
        IASTNode parent = funcName.getParent();
        // Returns the nearest enclosing definition or simple declaration, or null if there is
        // none.
        while (parent != null && !(parent instanceof IASTFunctionDefinition)
                && !(parent instanceof IASTSimpleDeclaration)) {
            parent = parent.getParent();
        }
        return parent;
    }

    private IASTNode getScopeNode(IASTNode node) {
        // The walk starts at the parent, so a scope node is never its own scope. Without a scope
        // ancestor the root is returned, and null only when the node has no parent.
        IASTNode parent = node.getParent();
        while (parent != null && !isScopeNode(parent)) {
            if (parent.getParent() == null) {
                return parent;
            }
            parent = parent.getParent();
        }
        return parent;
    }

    private boolean isScopeNode(IASTNode node) {
        // If, for and range-based for statements and initializer lists count as scopes, so names
        // declared in them group apart from the enclosing block.
        if (node instanceof IASTCompoundStatement || node instanceof IASTCompositeTypeSpecifier || node instanceof IASTEnumerationSpecifier
                || node instanceof CPPASTNamespaceDefinition || node instanceof IASTInitializerList || node instanceof IASTIfStatement
                || node instanceof IASTForStatement || node instanceof ICPPASTRangeBasedForStatement) {
            return true;
        }
        return false;
    }

    /**
     * checkLabelsInFunction
     *
     * @param nameNode IASTName
     * @param sigChars String
     */
    private void checkLabelsInFunction(IASTName nameNode, String sigChars) {
        IASTNode func = getFunction(nameNode);
        // No enclosing function or prototype means the label is ignored.
        if (func == null) {
            return;
        }
        // The first label in a function starts its list; a later label with the same prefix is
        // reported instead of added.
        if (labelsInFunction.containsKey(func)) {
            if (labelsInFunction.get(func).contains(sigChars)) {
                saveDefectInstance(nameNode.getFileLocation().getStartingLineNumber(), format(ROOT,
                        "The first %d characters \"%s\" of two labels clash within a single function.",
                        idlenConfigMap.get(IdlenOption.COMPILER), sigChars));
            } else {
                labelsInFunction.get(func).add(sigChars);
            }
        } else {
            List<String> sigCharsOfLebels = new ArrayList<>();
            sigCharsOfLebels.add(sigChars);
            labelsInFunction.put(func, sigCharsOfLebels);
        }
    }

    /**
     * saveScopeNodeToMap
     *
     * @param scopeNode IASTNode
     * @param nameNode  IASTName
     */
    private void saveScopeNodeToMap(IASTNode scopeNode, IASTName nameNode) {
        // Appends in visit order, which checkClashInScope relies on to treat the earlier name as
        // the one kept and the later one as the one reported.
        if (nodeScopeMap.containsKey(scopeNode)) {
            nodeScopeMap.get(scopeNode).add(nameNode);
        } else {
            List<IASTName> nameList = new ArrayList<>();
            nameList.add(nameNode);
            nodeScopeMap.put(scopeNode, nameList);
        }
    }

    /**
     * getCompoundStmtOfNode
     *
     * @param node IASTNode
     * @return IASTNode
     */
    private IASTNode getCompoundStmtOfNode(IASTNode node) {
        // Null gives null; without a compound-statement child the node itself is returned, as for
        // a prototype's declarator.
        if (node == null) {
            return null;
        }
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            if (child instanceof IASTCompoundStatement) {
                return child;
            }
        }
        return node;
    }

    /**
     * visitCompositeTypeSpecifier
     *
     * @param compositeDecl IASTCompositeTypeSpecifier
     */
    private void visitCompositeTypeSpecifier(IASTCompositeTypeSpecifier compositeDecl) {
        int count = idlenConfigMap.get(IdlenOption.COMPILER);
        // A fresh list per composite type; a nested composite's fields belong to a different
        // specifier and are checked when the visitor reaches it.
        List<String> significantCharacters = new ArrayList<>();
        IASTDeclaration[] members = compositeDecl.getMembers();
        for (IASTDeclaration member : members) {
            // Only declarator children of simple declarations are examined, so "int abc1, abc2;"
            // checks both names.
            if (member instanceof IASTSimpleDeclaration) {
                IASTNode[] children = member.getChildren();
                for (IASTNode child : children) {
                    if (child instanceof IASTDeclarator) {
                        IASTName field = ((IASTDeclarator) child).getName();
                        if (field.getFileLocation() == null) {
                            continue;
                        }
                        IBinding binding = field.resolveBinding();
                        // Declarators that do not resolve to a field are skipped.
                        if (isField(binding)) {
                            String fieldName = field.getRawSignature();
                            String sigChars = getSigChars(fieldName, IdlenOption.COMPILER);
                            if (significantCharacters.contains(sigChars)) {
                                saveDefectInstance(field.getFileLocation().getStartingLineNumber(),
                                        format(ROOT,
                                                "The first %d characters \"%s\" of two fields clash within the same "
                                                        + "structure or union.",
                                                count, sigChars));
                            } else {
                                significantCharacters.add(sigChars);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * checkMarcoName
     *
     * @param fileModel CxxFileModel
     */
    private void checkMarcoName(CxxFileModel fileModel) {
        // One list for all macro definitions of the unit, cut to the PREPROCESSOR length.
        List<String> sigCharsOfMacroNamesList = new ArrayList<>();
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();
        int preprocessorCount = idlenConfigMap.get(IdlenOption.PREPROCESSOR);
        for (IASTPreprocessorMacroDefinition macro : macroDefinitions) {
            IASTName nameNode = macro.getName();
            int lineNo = macro.getFileLocation().getStartingLineNumber();
            String macroName = nameNode.getRawSignature();
            String sigCharsOfMacroName = getSigChars(macroName, IdlenOption.PREPROCESSOR);
            if (sigCharsOfMacroNamesList.contains(sigCharsOfMacroName)) {
                saveDefectInstance(lineNo, format(ROOT,
                        "The first %d characters \"%s\" of two macros in the same translation unit clash.",
                        preprocessorCount, sigCharsOfMacroName));
            } else {
                sigCharsOfMacroNamesList.add(sigCharsOfMacroName);
            }
            IBinding binding = nameNode.getBinding();
            // The name of a macro definition is expected to bind to an IMacroBinding, which gives
            // the parameter list of function-style macros.
            IMacroBinding iMacroBinding = (IMacroBinding) binding;
            if (iMacroBinding.isFunctionStyle()) {
                char[][] params = iMacroBinding.getParameterList();
                List<String> sigCharsOfParamNamesList = new ArrayList<>();
                for (int i = 0; i < params.length; i++) {
                    String param = new String(params[i]);
                    String sigCharsOfParamName = getSigChars(param, IdlenOption.PREPROCESSOR);
                    // A parameter with the same prefix as its macro is reported, for example
                    // "#define MAX(MAX, b)".
                    if (sigCharsOfMacroName.equals(sigCharsOfParamName)) {
                        saveDefectInstance(lineNo, format(ROOT,
                                "The first %d characters \"%s\" of a param clashes with the name of a defined macro."
                                , preprocessorCount, sigCharsOfParamName));
                    }
                    // Parameters are compared only within one macro. Example: PREPROCESSOR 6 on
                    // "#define F(abcdefX, abcdefY)" reports "abcdef" once; both reports use the
                    // macro's line.
                    if (sigCharsOfParamNamesList.contains(sigCharsOfParamName)) {
                        saveDefectInstance(lineNo, format(ROOT,
                                "The first %d characters \"%s\" of a macro parameter clashes with the name of a "
                                + "parameter of the same macro.",
                                preprocessorCount, sigCharsOfParamName));
                    } else {
                        sigCharsOfParamNamesList.add(sigCharsOfParamName);
                    }
                }
            }
        }
    }

    /**
     * getFunction
     *
     * @param name IASTName
     * @return IASTNode
     */
    private IASTNode getFunction(IASTName name) {
        IASTNode parent = name.getParent();
        // Stops at the enclosing definition. The prototype test is applied only after moving up,
        // so a prototype is returned as its function declarator; when neither is found the walk
        // ends at null.
        while (parent != null && !(parent instanceof IASTFunctionDefinition)) {
            parent = parent.getParent();
            if (parent instanceof IASTFunctionDeclarator && parent.getParent() instanceof IASTSimpleDeclaration) {
                return parent;
            }
        }
        return parent;
    }

    /**
     * judge is Field or not
     *
     * @param binding IBinding
     * @return boolean
     */
    private boolean isField(IBinding binding) {
        if (binding instanceof CField || binding instanceof CPPField) {
            return true;
        }
        return false;
    }

    /**
     * judge is Tag or not
     *
     * @param binding IBinding
     * @return boolean
     */
    private boolean isTag(IBinding binding) {
        // C++ class types are treated as tags, together with C structures and C and C++
        // enumerations.
        if (binding instanceof CStructure || binding instanceof CEnumeration || binding instanceof CPPEnumeration
                || binding instanceof CPPClassType) {
            return true;
        }
        return false;
    }

    /**
     * judge is Function or not
     *
     * @param binding IBinding
     * @return boolean
     */
    private boolean isFunction(IBinding binding) {
        // Function templates count as functions, in addition to C and C++ function bindings.
        if (binding instanceof CFunction || binding instanceof CPPFunction || binding instanceof CPPFunctionTemplate) {
            return true;
        }
        return false;
    }

    /**
     * judge is External or not
     *
     * @param binding IBinding
     * @return boolean
     */
    private boolean isExternal(IBinding binding) {
        // Only C external bindings are recognized here; C++ bindings never take the external path.
        if (binding instanceof CExternalFunction || binding instanceof ICExternalBinding) {
            return true;
        }
        return false;
    }

    /**
     * judge is Label or not
     *
     * @param binding IBinding
     * @return boolean
     */
    private boolean isLabel(IBinding binding) {
        if (binding instanceof CLabel || binding instanceof CPPLabel) {
            return true;
        }
        return false;
    }
}
