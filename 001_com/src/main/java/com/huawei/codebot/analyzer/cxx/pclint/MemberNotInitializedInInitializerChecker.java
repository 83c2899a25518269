/*
 * Reports, for each class named in a lint comment of the form -sem(Klass::method, initializer),
 * the non-static data members that the named initializer function leaves unassigned. The entry
 * method first gathers those initializer names from the unit's comments. It then walks the
 * declarations to record each matching class's data-member declarators. Then, once per class, it
 * walks the unit again with a fresh CheckRulesVisitor that maps every function of that class to
 * the fields it assigns and the names it calls. A field counts as assigned if the initializer, or
 * any class function reached through its calls, assigns it; each member still left gets one
 * defect. Both shared collections are refilled for each file, and the visitors read them in that
 * order.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDefinition;

public class MemberNotInitializedInInitializerChecker extends CxxGenericDefectFixer {

    /**
     * Qualified names such as ns::Klass::init, each taken from the third token of a matching lint
     * comment.
     */
    private List<String> initializers;

    /**
     * Maps each class specifier node whose name some initializer refers to onto its non-static
     * data-member declarators; a class with no such members still gets an empty list.
     */
    private HashMap<ICPPASTCompositeTypeSpecifier, ArrayList<IASTDeclarator>> klass2Fields;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // State from the previous file must be dropped first, or its classes and initializers
        // would leak into this file's checks.
        initAndclear();

        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();

        collectInitializers(translationUnit);
        // Without lint initializer comments nothing can be checked, so the unit is not walked at
        // all.
        if (initializers.isEmpty()) {
            return new ArrayList<>();
        }
        translationUnit.accept(new CollectFieldsVisitor());
        if (klass2Fields.isEmpty()) {
            return new ArrayList<>();
        }

        // Each class gets its own visitor and its own full walk of the unit, so the work grows
        // with the number of matching classes times the unit size.
        for (Map.Entry<ICPPASTCompositeTypeSpecifier, ArrayList<IASTDeclarator>> entry : klass2Fields.entrySet()) {
            CheckRulesVisitor checkRulesVisitor = new CheckRulesVisitor(entry.getKey());
            translationUnit.accept(checkRulesVisitor);
            // Must run after accept, because it reads the function maps that the walk filled.
            checkRulesVisitor.checkUninitializedFields();
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * Creates the collections on first use and reuses them for later files.
     */
    private void initAndclear() {
        if (initializers == null) {
            initializers = new ArrayList<String>();
        } else {
            initializers.clear();
        }
        if (klass2Fields == null) {
            klass2Fields = new HashMap<ICPPASTCompositeTypeSpecifier, ArrayList<IASTDeclarator>>();
        } else {
            klass2Fields.clear();
        }

    }

    private void collectInitializers(IASTTranslationUnit translationUnit) {
        // picks up comments of the form "//lint -sem(Klass::method, initializer)"
        for (IASTComment comment : translationUnit.getComments()) {
            String commentString = comment.getRawSignature().trim();
            if (commentString.startsWith("//lint")) {
                // Splitting on parentheses, commas and whitespace turns //lint -sem(Klass::init,
                // initializer) into the four tokens //lint, -sem, Klass::init and initializer; the
                // closing parenthesis leaves only a trailing empty token, which split drops.
                String[] subComments = commentString.split("[(),\\s]+");
                // Any extra argument or trailing text changes the token count, and the comment is
                // then ignored.
                if (subComments.length == 4) {
                    if (subComments[1].equals("-sem") && subComments[3].equals("initializer")) {
                        initializers.add(subComments[2]);
                    }
                }

            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MEMBER_NOT_INITIALIZED_IN_INITIALIZER;
            info.description = "member 'Symbol' (Location) not assigned by initializer function.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Fills klass2Fields from every class or struct definition in the unit whose name some
     * initializer refers to.
     */
    private class CollectFieldsVisitor extends ASTVisitor {
        {
            shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof IASTSimpleDeclaration) {
                collectPointerFieldsIn((IASTSimpleDeclaration) declaration);
            }
            return ASTVisitor.PROCESS_CONTINUE;
        }

        private void collectPointerFieldsIn(IASTSimpleDeclaration simpleDeclaration) {
            IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
            // Only declarations that define a class body carry a member list; plain variable or
            // function declarations are skipped.
            if (!(declSpecifier instanceof ICPPASTCompositeTypeSpecifier)) {
                return;
            }

            ICPPASTCompositeTypeSpecifier compositeSpecifier = (ICPPASTCompositeTypeSpecifier) declSpecifier;
            if (!klassHasInitializer(compositeSpecifier)) {
                return;
            }
            // A specifier node is recorded only once, so a repeat visit cannot reset its field
            // list.
            if (klass2Fields.containsKey(compositeSpecifier)) {
                return;
            }
            ArrayList<IASTDeclarator> fieldsList = new ArrayList<IASTDeclarator>();
            klass2Fields.put(compositeSpecifier, fieldsList);
            for (IASTDeclaration memberDeclaration : compositeSpecifier.getMembers()) {
                if (memberDeclaration instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration simpleDeclarationIn = (IASTSimpleDeclaration) memberDeclaration;
                    // A member whose type is itself defined inline is skipped along with every
                    // variable declared with it, so in struct { int x; } s; the member s is not a
                    // field.
                    if (simpleDeclarationIn.getDeclSpecifier() instanceof ICPPASTCompositeTypeSpecifier) {
                        continue;
                    }
                    // static members are not expected to be set by an initializer
                    if (isStaticDeclaration(simpleDeclarationIn)) {
                        continue;
                    }
                    for (IASTDeclarator declarator : simpleDeclarationIn.getDeclarators()) {
                        // Member function declarations are not fields; every other declarator in
                        // the list becomes one, so int a, b; adds both a and b.
                        if (declarator instanceof IASTFunctionDeclarator) {
                            continue;
                        }
                        fieldsList.add(declarator);
                    }
                }
            }
        }

        private boolean isStaticDeclaration(IASTSimpleDeclaration simpleDeclaration) {
            IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
            // Checks the raw specifier text token by token, so static const int matches while a
            // type name that merely contains static does not.
            for (String specifier : declSpecifier.getRawSignature().split("\\s+")) {
                if (specifier.equals("static")) {
                    return true;
                }
            }
            return false;
        }

        private boolean klassHasInitializer(ICPPASTCompositeTypeSpecifier compositeTypeSpecifier) {
            // Compares only the unqualified class name: for the initializer ns::Klass::init the
            // tokens are ns, Klass and init, and Klass is checked against the second-to-last one.
            String klassName = compositeTypeSpecifier.getName().getLastName().getRawSignature();
            for (String initializer : initializers) {
                String[] names = initializer.split("::");
                // An initializer without :: names no class and cannot match.
                if (names.length < 2) {
                    continue;
                }
                if (names[names.length - 2].equals(klassName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * For one class, records which fields each of its function definitions assigns and which
     * function names it calls, then resolves every initializer of that class against these maps.
     */
    private class CheckRulesVisitor extends ASTVisitor {

        ICPPASTCompositeTypeSpecifier currentKlass;

        /**
         * Names called from each class function, without duplicates; a function that calls nothing
         * has no entry.
         */
        HashMap<ICPPASTFunctionDefinition, List<String>> fun2Callees;

        /**
         * Every function of the class gets an entry, empty when it assigns no field.
         */
        HashMap<ICPPASTFunctionDefinition, List<String>> fun2InitializedFields;

        /**
         * Set for every function definition the walk reaches, and read by StatementVisitor to know
         * which entry to fill.
         */
        ICPPASTFunctionDefinition currentFunction;

        CheckRulesVisitor(ICPPASTCompositeTypeSpecifier compositeTypeSpecifier) {
            this.currentKlass = compositeTypeSpecifier;
            fun2Callees = new HashMap<ICPPASTFunctionDefinition, List<String>>();
            fun2InitializedFields = new HashMap<ICPPASTFunctionDefinition, List<String>>();
            shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof ICPPASTFunctionDefinition) {
                currentFunction = (ICPPASTFunctionDefinition) declaration;
                // Free functions and definitions of other classes get no entry and their bodies
                // are not scanned, so they never count as assigning a field.
                if (isInCurrentKlass()) {
                    fun2InitializedFields.put(currentFunction, new ArrayList<String>());
                    currentFunction.accept(new StatementVisitor());
                }
            }
            return ASTVisitor.PROCESS_CONTINUE;
        }

        /**
         * Follows a call by name: every class function whose unqualified name equals funName, so
         * every overload, contributes the fields it assigns and then its own callees, depth first,
         * removing matches from the shared list.
         */
        private void checkUninitializedFields(String funName, List<ICPPASTFunctionDefinition> visited,
                List<IASTDeclarator> fields2Initialize) {
            if (fields2Initialize.isEmpty()) {
                return;
            }
            for (Map.Entry<ICPPASTFunctionDefinition, List<String>> entry : fun2InitializedFields.entrySet()) {
                ICPPASTFunctionDefinition functionDefinition = entry.getKey();
                String defName = functionDefinition.getDeclarator().getName().getLastName().getRawSignature();
                if (!funName.equals(defName)) {
                    continue;
                }
                // The visited list stops the recursion on call cycles, such as a calling b and b
                // calling a, and keeps any definition from being counted twice.
                if (visited.contains(functionDefinition)) {
                    continue;
                }
                visited.add(functionDefinition);
                for (String initializedField : fun2InitializedFields.get(functionDefinition)) {
                    removeTheField(fields2Initialize, initializedField);
                    // Stops as soon as no field remains, since nothing further can change the
                    // outcome.
                    if (fields2Initialize.isEmpty()) {
                        return;
                    }
                }
                if (!fun2Callees.containsKey(functionDefinition)) {
                    continue;
                }
                for (String callee : fun2Callees.get(functionDefinition)) {
                    checkUninitializedFields(callee, visited, fields2Initialize);
                    if (fields2Initialize.isEmpty()) {
                        return;
                    }
                }
            }

        }

        private void removeTheField(List<IASTDeclarator> fields2Initialize, String fieldName) {
            // Removes only the first declarator with that name and returns at once, because
            // continuing the loop after remove would invalidate the iterator.
            for (IASTDeclarator declarator : fields2Initialize) {
                if (fieldName.equals(declarator.getName().getRawSignature())) {
                    fields2Initialize.remove(declarator);
                    return;
                }
            }
        }

        /**
         * Worked example: with fields a and b, Klass::init doing a = 1 and calling helper, and
         * Klass::helper doing this->b = 2, init removes a, the recursive step for helper removes
         * b, and nothing is reported; if helper did not assign b, b would be reported on init's
         * first line.
         */
        private void checkUninitializedFields(ICPPASTFunctionDefinition functionDefinition) {
            // Works on a copy so removals never change klass2Fields, which later initializers of
            // the same class still need intact.
            List<IASTDeclarator> fields2Initialize = new LinkedList<IASTDeclarator>(klass2Fields.get(currentKlass));
            // A fresh visited list per initializer lets every initializer follow the same callees
            // again.
            List<ICPPASTFunctionDefinition> visited = new ArrayList<ICPPASTFunctionDefinition>();
            for (String initializedField : fun2InitializedFields.get(functionDefinition)) {
                removeTheField(fields2Initialize, initializedField);
                if (fields2Initialize.isEmpty()) {
                    return;
                }
            }
            if (fun2Callees.containsKey(functionDefinition)) {
                for (String callee : fun2Callees.get(functionDefinition)) {
                    checkUninitializedFields(callee, visited, fields2Initialize);
                    if (fields2Initialize.isEmpty()) {
                        return;
                    }
                }
            }
            // Each field left after following all callees yields its own defect, all placed on the
            // initializer's starting line.
            for (IASTDeclarator declarator : fields2Initialize) {
                int lineNumber = functionDefinition.getFileLocation().getStartingLineNumber();
                String message = "the initializer '" + functionDefinition.getDeclarator().getRawSignature()
                        + "' does not initialize non-static member " + currentKlass.getName().getRawSignature() + "::"
                        + declarator.getName().getRawSignature();
                saveDefectInstance(lineNumber, message);
            }

        }

        /**
         * Keeps only initializers whose class part matches this visitor's class, then checks every
         * definition with the method's name, so an overloaded initializer is checked once per
         * overload; for Klass::init the method name is init.
         */
        private void checkUninitializedFields(String initializer) {
            String klassName = currentKlass.getName().getRawSignature();
            String[] names = initializer.split("::");
            if (names.length < 2) {
                return;
            }
            if (!names[names.length - 2].equals(klassName)) {
                return;
            }
            String funName = names[names.length - 1];
            for (Map.Entry<ICPPASTFunctionDefinition, List<String>> entry : fun2InitializedFields.entrySet()) {
                ICPPASTFunctionDefinition functionDefinition = entry.getKey();
                String defName = functionDefinition.getDeclarator().getName().getLastName().getRawSignature();
                if (!funName.equals(defName)) {
                    continue;
                }
                checkUninitializedFields(functionDefinition);
            }
        }

        private void checkUninitializedFields() {
            for (String initializer : initializers) {
                checkUninitializedFields(initializer);
            }
        }

        private boolean isInCurrentKlass() {
            IASTName functionName = currentFunction.getDeclarator().getName();
            // For a qualified name the children are its segments, so Klass::init yields two
            // children and the qualifier is the second-to-last one.
            IASTNode[] children = functionName.getChildren();
            String klassName = null;
            // qualified name (Klass::method): compare the qualifier directly
            if (children.length > 1) {
                klassName = children[children.length - 2].getRawSignature();
                return klassName.equals(currentKlass.getName().getRawSignature());
            }
            // otherwise the definition must lie inside the class body
            IASTFileLocation klassLocation = currentKlass.getFileLocation();
            IASTFileLocation functionLocation = currentFunction.getFileLocation();
            if (!klassLocation.getFileName().equals(functionLocation.getFileName())) {
                return false;
            }
            return klassLocation.getStartingLineNumber() <= functionLocation.getStartingLineNumber()
                    && klassLocation.getEndingLineNumber() >= functionLocation.getEndingLineNumber();
        }

        /**
         * Scans one function body for assignments to class fields and for calls, recording both
         * under currentFunction.
         */
        private class StatementVisitor extends ASTVisitor {
            {
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof IASTBinaryExpression) {
                    handleBinaryExpression((IASTBinaryExpression) expression);
                }
                if (expression instanceof IASTFunctionCallExpression) {
                    handleCallExpression((IASTFunctionCallExpression) expression);

                }
                return ASTVisitor.PROCESS_CONTINUE;
            }

            /**
             * Matches by spelling alone against the fields recorded for the current class.
             */
            private boolean isKlassFiled(String varName) {
                for (IASTDeclarator declarator : klass2Fields.get(currentKlass)) {
                    if (varName.equals(declarator.getName().getRawSignature())) {
                        return true;
                    }
                }
                return false;
            }

            private void handleBinaryExpression(IASTBinaryExpression binaryExpression) {
                // Only a plain = counts; compound forms such as += are not treated as assignments.
                if (binaryExpression.getOperator() != IASTBinaryExpression.op_assign) {
                    return;
                }
                IASTExpression leftExpression = binaryExpression.getOperand1();
                String varName = null;

                if (leftExpression instanceof IASTIdExpression) {
                    varName = ((IASTIdExpression) leftExpression).getName().getRawSignature();
                }
                // Member access counts only through this, so this->x = 0 records x while other->x
                // = 0 records nothing.
                if (leftExpression instanceof IASTFieldReference) {
                    IASTFieldReference fieldReference = (IASTFieldReference) leftExpression;
                    String ownerName = fieldReference.getFieldOwner().getRawSignature();
                    String fieldName = fieldReference.getFieldName().getRawSignature();
                    if (ownerName.equals("this")) {
                        varName = fieldName;
                    }
                }
                if (varName == null || !isKlassFiled(varName)) {
                    return;
                }

                List<String> initializedFields = null;
                // The entry normally already exists from visit; this branch only creates it when
                // it is missing.
                if (!fun2InitializedFields.containsKey(currentFunction)) {
                    initializedFields = new ArrayList<String>();
                    fun2InitializedFields.put(currentFunction, initializedFields);
                } else {
                    initializedFields = fun2InitializedFields.get(currentFunction);
                }
                // Each field is recorded once per function, however often it is assigned.
                if (!initializedFields.contains(varName)) {
                    initializedFields.add(varName);
                }

            }

            private void handleCallExpression(IASTFunctionCallExpression callExpression) {
                // A direct call f() records f and a member call obj.g() or p->g() records g
                // whatever the object is; any other callee form, such as a call through a
                // dereferenced pointer, is ignored.
                IASTExpression fnExpression = callExpression.getFunctionNameExpression();
                String funName = null;

                if (fnExpression instanceof IASTIdExpression) {
                    funName = ((IASTIdExpression) fnExpression).getName().getRawSignature();
                }
                if (fnExpression instanceof IASTFieldReference) {
                    funName = ((IASTFieldReference) fnExpression).getFieldName().getRawSignature();
                }
                if (funName == null) {
                    return;
                }
                List<String> callees;
                if (fun2Callees.containsKey(currentFunction)) {
                    callees = fun2Callees.get(currentFunction);
                } else {
                    callees = new ArrayList<String>();
                    fun2Callees.put(currentFunction, callees);
                }

                // Each name is kept once, in first-call order.
                if (!callees.contains(funName)) {
                    callees.add(funName);
                }

            }
        }

    }

}
