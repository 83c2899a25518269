package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTDeclarator;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTParameterDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Member function with const modifier LOOKS not modifying the member fields and expose some pointer fields
 * as non-const pointer. This may allow the client function to modify the interior of the klass without the
 * knowledge of the klass.
 * Here is an example:
 * class KLASS {
 * private:
 * std::string *ptr;
 * public:
 * std::string* foo() const {
 * return ptr;
 * }
 *
 * };
 *
 * KLASS instance;
 *
 * auto ptr = instance.foo();
 * ptr->clear(); // With this operation, the invariant of the KLASS instance is broken!
 *
 */
public class ConstFunctionExposeInternalPointerChecker extends CxxGenericDefectFixer {

    private static final String POINTER_CHECKER = "ConstFunctionExposeInternalPointerChecker";
    private static final Logger logger = LoggerFactory.getLogger(ConstFunctionExposeInternalPointerChecker.class);


    /**
     * Pointer fields of each class, collected by the CollectFieldsVisitor.
     */
    private HashMap<ICPPASTCompositeTypeSpecifier, ArrayList<String>> klass2Fields;

    /**
     * Detect defects of const functions exposing internal pointer
     * @param fileModel file need to detect defect instances
     * @return List of defect instance
     * @throws CodeBotRuntimeException: exceptions while CodeBot running.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'",
                POINTER_CHECKER, fileModel.getFilePath()));
        // The map is rebuilt for every file so classes from an earlier file never match. Fields
        // must be collected before the rule pass, because that pass looks classes and fields up in
        // this map.
        this.klass2Fields = new HashMap<>();
        // This is a full pass over the file, so classes declared after a function are still known
        // when that function is checked.
        translationUnit.accept(new CollectFieldsVisitor()); // collect klass fields
        translationUnit.accept(new RuleCheckVisitor()); // collect and check rule
        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'",
                POINTER_CHECKER, fileModel.getFilePath()));
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CONST_FUNCTION_EXPOSE_INTERNAL_POINTER;
            info.description = "const member function exposes pointer member as pointer to non-const.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

    /**
     * Collect pointer fields of all classes.
     */
    private class CollectFieldsVisitor extends ASTVisitor {
        CollectFieldsVisitor() {
            this.shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof IASTSimpleDeclaration) {
                collectPointerFieldsIn((IASTSimpleDeclaration)declaration);
            }
            return PROCESS_CONTINUE;
        }

        /**
         * Collect each klass fields.
         * @param simpleDeclaration: the declaration to search.
         */
        private void collectPointerFieldsIn(IASTSimpleDeclaration simpleDeclaration) {
            IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
            if (!(declSpecifier instanceof ICPPASTCompositeTypeSpecifier)) {
                return; // not klass specifier
            }
            ICPPASTCompositeTypeSpecifier compositeSpecifier = (ICPPASTCompositeTypeSpecifier)declSpecifier;
            // The list is created the first time a class specifier is seen. A class with no
            // pointer fields still gets an empty entry, which keeps it findable as an enclosing or
            // base class.
            if (!klass2Fields.containsKey(compositeSpecifier)) {
                ArrayList<String> arrayList = new ArrayList<String>();
                klass2Fields.put(compositeSpecifier, arrayList);
            }
            ArrayList<String> fieldsList = klass2Fields.get(compositeSpecifier);
            for (IASTDeclaration memberDeclaration : compositeSpecifier.getMembers()) {
                if (memberDeclaration instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration simpleDeclarationIn = (IASTSimpleDeclaration)memberDeclaration;
                    // Nested class declarations are skipped here. The visitor reaches them as
                    // declarations of their own and gives them their own entry.
                    if (!(simpleDeclarationIn.getDeclSpecifier() instanceof ICPPASTCompositeTypeSpecifier)) {
                        for (IASTDeclarator declarator : simpleDeclarationIn.getDeclarators()) {
                            // `int* get();` also carries a pointer operator. Skipping function
                            // declarators keeps member functions out of the field list.
                            if (declarator instanceof IASTFunctionDeclarator) {
                                continue; // not functions
                            }
                            if (isPointerDeclarator(declarator)) {
                                // Only the raw name text is stored. Every later lookup compares
                                // names as plain strings.
                                String fieldName = declarator.getName().getRawSignature();
                                fieldsList.add(fieldName);
                            }
                        }
                    }
                }
            }

        }

        /**
         * Check whether the declarator is a pointer.
         * @param declarator: declarator in declaration
         * @return: true if the declarator refers to a pointer.
         */
        private Boolean isPointerDeclarator(IASTDeclarator declarator) {
            return declarator.getPointerOperators().length != 0;
        }
    }

    /**
     * Find if return statement of const function return internal fields.
     */
    private class RuleCheckVisitor extends ASTVisitor {
        // the "this" function
        private ICPPASTFunctionDefinition currentFunction;

        /**
         * Declarations are added in visit order. When a return is checked, only declarations
         * visited before it are in the list.
         */
        private ArrayList<IASTDeclarationStatement> localDeclarations;
        RuleCheckVisitor() {
            this.shouldVisitDeclarations = true;
            localDeclarations = new ArrayList<IASTDeclarationStatement>();
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            // Member functions defined inside a class body are reached too, because the
            // declaration visitor descends into class members.
            if (declaration instanceof ICPPASTFunctionDefinition) {
                currentFunction = (ICPPASTFunctionDefinition)declaration;
                CPPASTFunctionDeclarator functionDeclarator =
                        (CPPASTFunctionDeclarator)currentFunction.getDeclarator();
                // Locals of the previously visited function must not hide fields in this one.
                localDeclarations.clear();
                if (!shouldIgnoreFunction(currentFunction)) {
                    // The outer visitor only visits declarations, so statements are walked by a
                    // separate visitor. `currentFunction` has to be set before that visitor runs,
                    // because its checks read it.
                    currentFunction.accept(new StatementVisitor());
                }

            }

            return PROCESS_CONTINUE;
        }

        /**
         * Check if the function need not to be checked. Will ignore non-const functions and functions
         * not returning a pointer.
         * @param functionDefinition: a function definition visited by the parser.
         * @return: true if the function need not be checked.
         */
        private boolean shouldIgnoreFunction(ICPPASTFunctionDefinition functionDefinition) {

            if (!(functionDefinition.getDeclarator() instanceof CPPASTFunctionDeclarator)) {
                return false;
            }
            CPPASTFunctionDeclarator functionDeclarator =
                    (CPPASTFunctionDeclarator)functionDefinition.getDeclarator();
            if (!functionDeclarator.isConst()) {
                return true; // not a const function, ignore
            }

            // When the return type has pointer operators, the first child of the declarator is the
            // first of them. Otherwise it is the name, whose text is not `*`.
            IASTNode[] children = functionDeclarator.getChildren();
            if (children.length <= 0) {
                return true;
            }
            // An exact match on `*` means `int** f() const` is checked. `int* const f() const` and
            // reference returns are not.
            return !children[0].getRawSignature().equals("*");   // ignore functions not returning a pointer.
        }

        /**
         * Check if the variable in return statement is a parameter.
         * @param retVar: variable in return statement
         * @return: true if the variable is a function parameter.
         */
        private boolean isParameter(String retVar) {
            if (!(currentFunction.getDeclarator() instanceof CPPASTFunctionDeclarator)) {
                return false;
            }
            CPPASTFunctionDeclarator functionDeclarator = (CPPASTFunctionDeclarator)currentFunction.getDeclarator();
            ICPPASTParameterDeclaration[] parameters = functionDeclarator.getParameters();
            for(ICPPASTParameterDeclaration parameter : parameters) {
                ICPPASTDeclarator paramDeclarator = parameter.getDeclarator();
                // Parameters are matched by raw name text. An unnamed parameter never matches a
                // returned identifier.
                if (retVar.equals(paramDeclarator.getName().getRawSignature())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Check if a return statement is in the scope of a declaration statement.
         * @param returnStatement: a return statement in function.
         * @param declarationStatement: a declaration statement in the function.
         * @return: true if in scope.
         */
        private boolean inScopeOf(IASTReturnStatement returnStatement,
                                  IASTDeclarationStatement declarationStatement) {
            // A declaration's scope is the node holding its statement, usually a compound
            // statement. The return is in scope when that node is one of its ancestors.
            IASTNode declarationScope = declarationStatement.getParent();
            IASTNode returnScope = returnStatement.getParent();
            while (returnScope != null) {
                if (returnScope == declarationScope) {
                    return true;
                }
                IASTNode tmpScope = returnScope.getParent();
                // The walk stops at the root, or at a node that is its own parent, so the loop
                // always ends.
                if (tmpScope == null || returnScope == tmpScope) {
                    break;
                }
                returnScope = tmpScope;
            }

            return false;
        }

        /**
         * Check if the return variable is a local variable.
         * @param returnStatement: the return statement
         * @param retVar: the variable in the return statement.
         * @return: true if the variable is a local variable.
         */
        private boolean isLocalVariable(IASTReturnStatement returnStatement, String retVar) {
            // Locals shadow fields. Any in-scope declarator with the same name makes the return
            // count as local.
            for (IASTDeclarationStatement declarationStatement : localDeclarations) {
                if (!inScopeOf(returnStatement, declarationStatement)) {
                    continue; // declaration is not in the scope of return statement.
                }
                IASTDeclaration declaration = declarationStatement.getDeclaration();
                if (declaration instanceof CPPASTSimpleDeclaration) {
                    CPPASTSimpleDeclaration simpleDeclaration = (CPPASTSimpleDeclaration)declaration;
                    for (IASTDeclarator declarator : simpleDeclaration.getDeclarators()) {
                        if (retVar.equals(declarator.getName().getRawSignature())) {
                            return true;
                        }
                    }
                }

            }
            return false;
        }

        /**
         * Weak conditions for class of currentFunction.
         * @param compositeTypeSpecifier: the klass to check
         * @param klassName: klass name of current function
         * @return: true if satisfied the condition
         */
        private boolean includeCurrentFunction(ICPPASTCompositeTypeSpecifier compositeTypeSpecifier,
                                               String klassName) {
            if (klassName != null) {
                // A qualified definition such as `A::foo` picks the class purely by comparing raw
                // names.
                return klassName.equals(compositeTypeSpecifier.getName().getRawSignature());
            }
            // if there is no klass name, for example,
            //  static MyClass& Instance() {
            //          static MyClass instance;
            //          return instance;  // instance is the field of return MyClass
            //  }
            //  we only check the line range and source file to find the class of current function.
            IASTFileLocation klassLocation = compositeTypeSpecifier.getFileLocation();
            IASTFileLocation functionLocation = currentFunction.getFileLocation();
            if (!klassLocation.getFileName().equals(functionLocation.getFileName())) {
                return false;   // not in the same file
            }
            // With no qualifier, the function must lie in the same file inside the class's line
            // span. For example, a class spanning lines 10–30 encloses a function on lines 12–15.
            return klassLocation.getStartingLineNumber() <= functionLocation.getStartingLineNumber() &&
                    klassLocation.getEndingLineNumber() >= functionLocation.getEndingLineNumber();

        }

        /**
         * Find klass Specifier by its name.
         * @param klassName: the name of klass.
         * @return: the specifier representing the klass, Null if not found.
         */
        @Nullable
        private ICPPASTCompositeTypeSpecifier getKlassSpecifierOf(String klassName) {
            for (Map.Entry<ICPPASTCompositeTypeSpecifier, ArrayList<String>> entry : klass2Fields.entrySet()) {
                ICPPASTCompositeTypeSpecifier compositeTypeSpecifier = entry.getKey();
                // The first class found whose raw name matches is returned. Returns null when no
                // collected class has that name.
                if (klassName.equals(compositeTypeSpecifier.getName().getRawSignature())) {
                    return compositeTypeSpecifier;
                }
            }
            return null;
        }

        /**
         * Find the class specifier representing the klass of current function.
         * @return the class specifier.
         */
        @Nullable
        private ICPPASTCompositeTypeSpecifier getKlassSpecifierOfCurrentFunction() {
            // check if the function is defined inside a klass.
            IASTName functionName = currentFunction.getDeclarator().getName();
            IASTNode[] children = functionName.getChildren();
            String klassName = null;
            if (children.length > 1) {
                // For `A::B::foo` the name's children are `A`, `B`, `foo`, so the second-to-last
                // child gives `B`. An unqualified name has no children, so `klassName` stays null
                // and the lookup falls back to location.
                klassName = children[children.length - 2].getRawSignature();
            }
            ICPPASTCompositeTypeSpecifier innermost = null;
            for (Map.Entry<ICPPASTCompositeTypeSpecifier, ArrayList<String>> entry : klass2Fields.entrySet()) {
                ICPPASTCompositeTypeSpecifier compositeTypeSpecifier = entry.getKey();
                // With a class name, the first class in map iteration order that matches is
                // returned. Otherwise the enclosing class that starts last, the innermost one, wins.
                if (includeCurrentFunction(compositeTypeSpecifier, klassName)) {
                    if (klassName != null) {
                        return compositeTypeSpecifier;
                    }
                    if (innermost == null || innermost.getFileLocation().getNodeOffset()
                            < compositeTypeSpecifier.getFileLocation().getNodeOffset()) {
                        innermost = compositeTypeSpecifier;
                    }
                }
            }

            return innermost;

        }

        /**
         * Whether the variable is a field of the klass.
         * @param retVar: the variable
         * @param compositeTypeSpecifier: class specifier
         * @param visited: the visited super classes, avoid cross inheriting.
         * @return: true if the variable if a field of the klass.
         */
        private boolean isFieldOfKlass(String retVar, ICPPASTCompositeTypeSpecifier compositeTypeSpecifier,
                                       ArrayList<ICPPASTCompositeTypeSpecifier> visited) {

            // The visited list stops endless recursion when a base class is reached twice, through
            // repeated or cyclic base lists.
            if (visited.contains(compositeTypeSpecifier)) {
                return false;
            }
            visited.add(compositeTypeSpecifier);
            // `get` cannot return null here, because every specifier passed in comes from the
            // map's own keys.
            for (String field : klass2Fields.get(compositeTypeSpecifier)) {
                if (field.equals(retVar)) {
                    return true;
                }
            }

            // check super class specifiers.
            for (ICPPASTCompositeTypeSpecifier.ICPPASTBaseSpecifier baseSpecifier
                    : compositeTypeSpecifier.getBaseSpecifiers()) {
                ICPPASTCompositeTypeSpecifier baseCompositeTypeSpecifier =
                        getKlassSpecifierOf(baseSpecifier.getName().getRawSignature());
                // Base classes that were not collected from this file are skipped.
                if (baseCompositeTypeSpecifier != null &&
                        isFieldOfKlass(retVar, baseCompositeTypeSpecifier, visited)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Whether the variable is a field.
         * @param retVar: the variable
         * @return: true if the variable is a field.
         */
        private boolean isKlassField(String retVar) {
            // The enclosing class is looked up again for every reported candidate return.
            ICPPASTCompositeTypeSpecifier compositeTypeSpecifier = getKlassSpecifierOfCurrentFunction();
            if (compositeTypeSpecifier == null) {
                return false; // class of current function not found
            }
            ArrayList<ICPPASTCompositeTypeSpecifier> visited = new ArrayList<ICPPASTCompositeTypeSpecifier>();
            return isFieldOfKlass(retVar, compositeTypeSpecifier, visited);
        }

        /**
         * Does the return statement returns a class field.
         * @param returnStatement: the return statement.
         * @param retVar: the variable in return statement
         * @return: true if the return statement returns a class field.
         */
        private boolean returnsField(IASTReturnStatement returnStatement, String retVar) {
            // Parameters and locals are checked first, because they hide a field with the same
            // name. Only a name that is neither can be a field.
            if (isParameter(retVar) || isLocalVariable(returnStatement, retVar)) {
                return false;   // not a field
            }
            return isKlassField(retVar);
        }

        private class StatementVisitor extends ASTVisitor {
            StatementVisitor() {
                this.shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                if (statement instanceof IASTReturnStatement) {
                    handleReturnStatement((IASTReturnStatement)statement);
                } else if (statement instanceof IASTDeclarationStatement) {
                    handleDeclarationStatement((IASTDeclarationStatement)statement);
                }
                return PROCESS_CONTINUE;
            }

            private void handleReturnStatement(IASTReturnStatement returnStatement) {
                IASTExpression expr = returnStatement.getReturnValue();
                String retVar = null;
                if (expr instanceof IASTIdExpression) {
                    IASTIdExpression returnValue = (IASTIdExpression)expr;
                    // A plain identifier such as `return ptr;` is taken as the returned name.
                    retVar = expr.getRawSignature();
                } else if (expr instanceof IASTFieldReference) {
                    IASTFieldReference fieldReference = (IASTFieldReference)expr;
                    String ownerName = fieldReference.getFieldOwner().getRawSignature();
                    String fieldName = fieldReference.getFieldName().getRawSignature();
                    // Only an owner written exactly as `this` counts. Field references through
                    // other objects are not reported.
                    if (ownerName.equals("this")) {
                        retVar = fieldName; // the returned variable
                    }
                }
                // Any other returned expression, such as a call, an address-of or a cast, is not
                // examined. A bare `return;` is skipped the same way.
                if (retVar == null) {
                    return; // not a variable or pointer returned.
                }
                if (returnsField(returnStatement, retVar)) {
                    doReport(returnStatement, retVar);
                }
            }

            private void handleDeclarationStatement(IASTDeclarationStatement declarationStatement) {
                IASTDeclaration declaration = declarationStatement.getDeclaration();
                if (declaration instanceof IASTSimpleDeclaration) {
                    // A declaration is recorded when it is visited, so it only applies to returns
                    // visited after it.
                    localDeclarations.add(declarationStatement);
                }
            }

            private void doReport(IASTReturnStatement returnStatement, String retVar) {
                // The defect is reported on the line of the return statement.
                int lineNumber = returnStatement.getFileLocation().getStartingLineNumber();
                // The message shows the function's name and the name of the returned field.
                String message = String.format(Locale.ROOT, " Problem\uff1aConst function '%s' expose the pointer '%s'",
                        currentFunction.getDeclarator().getName().getRawSignature(),
                        retVar);
                saveDefectInstance(lineNumber, message);
            }
        }
    }
}
