/*
 * Static helpers that inspect Eclipse CDT AST nodes for the pclint checkers. They pull variable
 * names out of for-loop initializers, conditions and iteration expressions, collect the operands
 * that increments or assignments change, and judge whether expressions or function definitions are
 * free of side effects or pure. Names are matched on the raw source text of nodes, so "*p" and
 * "(*p)" count as different strings. The purity checks take two inputs from the caller: a list of
 * pure function names, and a map from local function name to a tag list. In that tag list, entry 0
 * may be "IMPURE" and entry 1 may be "MODIFY_PARAMS". The class keeps no mutable state; the three
 * constant lists below are shared by every check.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

/**
 * Utils for Pclint checker
 */
public class PclintUtils {
    /**
     * Joins a struct prototype name and a field name in getStructVariableName, whether the source
     * used "." or "->".
     */
    final static String FIELD_REFERENCE = "->";

    /**
     * checkExpressionPure treats any call whose name text exactly equals one of these as impure,
     * before localFunctions or pureFunctions are consulted; a qualified name such as "std::printf"
     * does not match.
     */
    private static final List<String> IO_FUNCTIONS = Arrays
            .asList("cin", "cout", "cerr", "clog", "printf", "scanf", "clearerr", "fclose", "feof", "ferror", "fflush",
                    "fgetc", "fgetpos", "fgets", "fopen", "fprintf", "fputc", "fputs", "fread", "freopen", "fscanf",
                    "fseek", "fsetpos", "ftell", "fwrite", "getc", "getchar", "gets", "perror", "putc", "putchar",
                    "puts", "remove", "rename", "rewind", "setbuf", "setvbuf", "sprintf", "sscanf", "tmpfile",
                    "tmpnam", "ungetc", "vprintf", "vfprintf", "vsprintf");
    /**
     * Prefix and postfix increment and decrement; any of them applied to a variable counts as a
     * modification.
     */
    private static final List<Integer> PRE_OR_POST_UNARY_OPERATOR = Arrays.asList(IASTUnaryExpression.op_postFixDecr,
            IASTUnaryExpression.op_postFixIncr, IASTUnaryExpression.op_prefixDecr, IASTUnaryExpression.op_prefixIncr);
    /**
     * Plain and compound assignments only; comparisons such as "==" or "<=" are not included, so
     * "i == 0" is never treated as a write.
     */
    private static final List<Integer> ASSIGN_OPERATOR = Arrays
            .asList(IASTBinaryExpression.op_assign, IASTBinaryExpression.op_shiftLeftAssign,
                    IASTBinaryExpression.op_shiftRightAssign, IASTBinaryExpression.op_binaryAndAssign,
                    IASTBinaryExpression.op_binaryOrAssign, IASTBinaryExpression.op_binaryXorAssign,
                    IASTBinaryExpression.op_multiplyAssign, IASTBinaryExpression.op_divideAssign,
                    IASTBinaryExpression.op_moduloAssign, IASTBinaryExpression.op_plusAssign,
                    IASTBinaryExpression.op_minusAssign);

    /**
     * Get the name of struct variable, in the case of id expression of array and field reference
     *
     *
     * @param variable
     * @return struct variable name
     */
    public static String getStructVariableName(IASTNode variable, Map<String, String> structVariables) {
        // The raw text is the fallback, so a node of any other type is returned exactly as written
        // in the source.
        String operandName = variable.getRawSignature();

        if (variable instanceof IASTIdExpression) {
            // A plain identifier gives its bare name, e.g. "count".
            operandName = ((IASTIdExpression) variable).getName().toString();
        } else if (variable instanceof IASTArraySubscriptExpression) {
            IASTExpression array = ((IASTArraySubscriptExpression) variable).getArrayExpression();
            // For "s.arr[i]" or "p->arr[i]", the owner text is looked up in structVariables; if
            // "s" maps to "Point", the result is "Point->arr", and if the owner is absent the
            // lookup gives null and the text becomes "null->arr".
            if (array instanceof IASTFieldReference) {
                String owner = ((IASTFieldReference) array).getFieldOwner().getRawSignature();
                String structPrototype = structVariables.get(owner);
                String name = ((IASTFieldReference) array).getFieldName().toString();
                operandName = structPrototype + FIELD_REFERENCE + name;
            } else {
                // The subscript is dropped, so "buf[i + 1]" gives "buf".
                operandName = ((IASTArraySubscriptExpression) variable).getArrayExpression().getRawSignature();
            }

        } else if (variable instanceof IASTFieldReference) {
            // The same prototype lookup as above, used for a field reference that has no
            // subscript, e.g. "s.x" with "s" mapped to "Point" gives "Point->x".
            String owner = ((IASTFieldReference) variable).getFieldOwner().getRawSignature();
            String structPrototype = structVariables.get(owner);
            String name = ((IASTFieldReference) variable).getFieldName().toString();
            operandName = structPrototype + FIELD_REFERENCE + name;
        }

        return operandName;
    }

    /**
     * Get initializer variable for(i or vector::iterator i or i=0 or vec.begin...)
     *
     * @param initializer
     * @return List of string
     */
    public static List<String> getInitializerVariable(IASTStatement initializer) {
        // Names are returned in source order; an initializer that is neither a declaration nor an
        // expression statement, such as an empty one, gives an empty list.
        List<String> variables = new ArrayList<>();

        // Initializer Clause
        if (initializer instanceof IASTDeclarationStatement) {
            IASTDeclarationStatement declarationStatement = (IASTDeclarationStatement) initializer;

            // unsigned int i(0), j(0) or int i=0, j=1
            IASTDeclaration declaration = declarationStatement.getDeclaration();
            // A declaration's children include the decl specifier as well as the declarators; only
            // declarators add names, so "int i = 0, j = 1" gives ["i", "j"].
            for (IASTNode child : declaration.getChildren()) {
                if (child instanceof IASTDeclarator) {
                    IASTDeclarator declarator = (IASTDeclarator) child;
                    variables.add(declarator.getName().getRawSignature());

                }
            }

            // Expression statement
        } else if (initializer instanceof IASTExpressionStatement) {
            IASTExpression expression = ((IASTExpressionStatement) initializer).getExpression();
            // A comma list such as "i = 0, j = n" is split, and each part is handled by the
            // expression overload, giving ["i", "j"].
            if (expression instanceof IASTExpressionList) {
                for (IASTExpression childExpr : ((IASTExpressionList) expression).getExpressions()) {
                    variables.addAll(getInitializerVariable(childExpr));
                }
            } else {
                variables.addAll(getInitializerVariable(expression));
            }

        }
        return variables;
    }

    /**
     * Get initializer variables from an assignment chain (i=0 or i=j=0)
     *
     * @param expression
     * @return List of string
     */
    public static List<String> getInitializerVariable(IASTExpression expression) {
        List<String> variables = new ArrayList<String>();
        // The loop walks rightward along nested assignments: "i = j = 0" parses as i = (j = 0), so
        // the first pass records "i", the second records "j", and the literal "0" ends the loop.
        IASTExpression tempExpr = expression;

        // i=0, i+=2, var = function(i,2)
        while (tempExpr instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) tempExpr;
            int operator = binaryExpression.getOperator();

            if (ASSIGN_OPERATOR.contains(operator)) {
                IASTExpression operand1 = binaryExpression.getOperand1();
                // The target is recorded only when it is a plain identifier; "a[k] = 0" adds
                // nothing, but the walk still goes on into the right-hand side.
                if (operand1 instanceof IASTIdExpression) {
                    variables.add(((IASTIdExpression) operand1).getName().getRawSignature());
                }

                // continue with the right-hand side of the assignment
                tempExpr = binaryExpression.getOperand2();
            } else {
                // A non-assignment operator such as in "i < n" ends the walk without collecting
                // its operands.
                tempExpr = null;
            }
        }

        return variables;
    }

    /**
     * Get condition variable for(i>=1 or i<size()) or do while(fscanf(...)>=1)
     *
     * @param condition
     * @return List of string
     */
    public static List<String> getConditionVariable(IASTExpression condition) {
        // Looks only at the top-level operator, and the result is empty when nothing matches.
        List<String> variables = new ArrayList<String>();

        if (condition instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) condition;
            IASTExpression operand1 = binaryExpression.getOperand1();
            IASTExpression operand2 = binaryExpression.getOperand2();

            // Both operands must be plain identifiers: "i < n" gives ["i", "n"], while "i <
            // size()" or "i >= 1" gives an empty list.
            if (operand1 instanceof IASTIdExpression && operand2 instanceof IASTIdExpression) {
                variables.add(((IASTIdExpression) operand1).getName().getRawSignature());
                variables.add(((IASTIdExpression) operand2).getName().getRawSignature());
            }

        } else if (condition instanceof IASTUnaryExpression) {
            IASTUnaryExpression unaryExpression = (IASTUnaryExpression) condition;
            IASTExpression operand = unaryExpression.getOperand();

            // Covers forms such as "!done" or "(flag)", each giving its single identifier.
            if (operand instanceof IASTIdExpression) {
                variables.add(((IASTIdExpression) operand).getName().getRawSignature());
            }
        }
        return variables;

    }

    /**
     * Get iteration variable for(i++ or i=0)
     *
     * @param iteration
     * @return variable
     */
    public static String getIterationVariable(IASTExpression iteration) {
        // Stays null when no variable is recognised, so callers must handle a null result.
        String variable = null;

        if (iteration instanceof IASTUnaryExpression) {
            int operator = ((IASTUnaryExpression) iteration).getOperator();
            // "++i" or "i--" gives "i"; any other unary operator, such as "-i", leaves the result
            // null.
            if (PRE_OR_POST_UNARY_OPERATOR.contains(operator)) {
                IASTExpression operand = ((IASTUnaryExpression) iteration).getOperand();
                if (operand instanceof IASTIdExpression) {
                    variable = ((IASTIdExpression) operand).getName().getRawSignature();
                }
            }
        } else if (iteration instanceof IASTBinaryExpression) {
            int operator = ((IASTBinaryExpression) iteration).getOperator();
            // "i += 2" or "i = next" gives "i"; a non-assignment such as "i + 2" gives null.
            if (ASSIGN_OPERATOR.contains(operator)) {
                IASTExpression operand1 = ((IASTBinaryExpression) iteration).getOperand1();
                if (operand1 instanceof IASTIdExpression) {
                    variable = ((IASTIdExpression) operand1).getName().getRawSignature();
                }
            }
        }

        return variable;
    }

    /**
     * Get variables whose values change in iteration
     *
     * @param node
     * @param incrementVariables collected variable names
     */
    public static void getIncrementVariables(IASTNode node, Set<String> incrementVariables) {
        // Names accumulate in the caller's set, so repeats collapse and earlier contents are kept.
        String name;

        if (node instanceof IASTUnaryExpression) {
            // a dereference keeps the whole expression, e.g. *p
            if (((IASTUnaryExpression) node).getOperator() == IASTUnaryExpression.op_star) {
                name = node.getRawSignature();
                incrementVariables.add(name);
            } else if (((IASTUnaryExpression) node).getOperator() == IASTUnaryExpression.op_bracketedPrimary) {
                // A parenthesised expression is skipped entirely, so "(i++)" contributes nothing.
                return;
            } else {
                // Every other unary operator records its operand text, e.g. "++i" gives "i".
                name = ((IASTUnaryExpression) node).getOperand().getRawSignature();
                incrementVariables.add(name);
            }

        } else if (node instanceof IASTBinaryExpression) {
            // The left operand is recorded whatever the operator is: "i += 2" gives "i", and "a[k]
            // = 0" gives "a[k]".
            incrementVariables.add(((IASTBinaryExpression) node).getOperand1().getRawSignature());
        } else if (node instanceof IASTExpressionList) {
            // A comma list such as "i++, j--" recurses into each part, giving {"i", "j"}; other
            // node types, such as function calls, add nothing.
            IASTNode[] children = ((IASTExpressionList) node).getChildren();
            for (IASTNode child : children) {
                getIncrementVariables(child, incrementVariables);
            }
        }
    }

    /**
     * Check if expression has no side effects
     *
     * @param inputExpr  input
     * @param pureFunctions   pure functions
     * @param localFunctions  local function
     * @return True or false
     */
    public static boolean lackSideEffect(IASTExpression inputExpr, List<String> pureFunctions,
            Map<String, List<String>> localFunctions) {
        IASTExpression expression = inputExpr;
        // Brackets are stripped first, so "((i++))" is judged as "i++".
        if (isBracketUnaryExpr(expression)) {
            IASTExpression childExpressionInBracket = getExpressionInBracket((IASTUnaryExpression) expression);
            expression = childExpressionInBracket;
        }
        if (expression instanceof IASTIdExpression) {
            return true;
        } else if (expression instanceof IASTBinaryExpression) {
            final int operator = ((IASTBinaryExpression) expression).getOperator();
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) expression;
            // Any assignment has a side effect; otherwise both operands must be free of one, so "a
            // + b++" gives false.
            if (ASSIGN_OPERATOR.contains(operator)) {
                return false;
            }
            return lackSideEffect(binaryExpression.getOperand1(), pureFunctions, localFunctions)
                    && lackSideEffect(binaryExpression.getOperand2(), pureFunctions, localFunctions);
        } else if (expression instanceof IASTUnaryExpression) {
            final int operator = ((IASTUnaryExpression) expression).getOperator();
            // Only increments and decrements give false here; other unary operators such as "-x"
            // fall through to the later checks and end at the final true without their operand
            // being examined.
            if (PRE_OR_POST_UNARY_OPERATOR.contains(operator))
                return false;
        }
        // For a call, only the function name is judged, not its arguments. A local function is
        // rejected when tag 0 is "IMPURE" or tag 1 is "MODIFY_PARAMS", which needs a tag list of
        // at least two entries. Any other function must appear in pureFunctions.
        if ((expression instanceof IASTFunctionCallExpression)) {
            String functionName = ((IASTFunctionCallExpression) expression).getFunctionNameExpression()
                    .getRawSignature();
            if (localFunctions.containsKey(functionName)) {
                if (localFunctions.get(functionName).get(0).equals("IMPURE")) {
                    return false;
                }
                if (localFunctions.get(functionName).get(1).equals("MODIFY_PARAMS")) {
                    return false;
                }
            } else if (!pureFunctions.contains(functionName)) {
                return false;
            }
        }
        // A cast is judged by its operand, so "(long)i++" gives false.
        if ((expression instanceof IASTCastExpression)) {
            IASTExpression newExpr = ((IASTCastExpression) expression).getOperand();
            return lackSideEffect(newExpr, pureFunctions, localFunctions);
        }
        // Literals, field references, subscripts and calls that passed the checks above all end
        // here as side-effect free.
        return true;
    }

    /**
     * Gets expression in bracket.
     *
     * @param expr
     *            IASTUnaryExpression
     * @return innermost expression inside the brackets
     */
    private static IASTExpression getExpressionInBracket(IASTUnaryExpression expr) {
        // CDT models "(e)" as a unary node whose first child is e; the loop keeps unwrapping, so
        // "((x))" gives x.
        IASTExpression curExpr = (IASTExpression) expr.getChildren()[0];
        while (isBracketUnaryExpr(curExpr)) {
            curExpr = (IASTExpression) curExpr.getChildren()[0];
        }
        return curExpr;
    }

    private static boolean isBracketUnaryExpr(IASTExpression expression) {
        return expression instanceof IASTUnaryExpression &&
                ((IASTUnaryExpression) expression).getOperator() == IASTUnaryExpression.op_bracketedPrimary;
    }

    /**
     * Check if modify the value of the pointer parameters
     *
     * @param definition function definition
     * @return Boolean
     */
    public static boolean checkFunctionModifyItsParams(IASTFunctionDefinition definition) {
        IASTStatement bodyStatement = definition.getBody();
        IASTFunctionDeclarator functionDeclarator = definition.getDeclarator();
        // The declarator's children also include the function name, so only parameter declarations
        // are considered.
        IASTNode[] parameterNodes = functionDeclarator.getChildren();
        Set<String> pointerParameters = new HashSet<>();

        for (IASTNode parameter : parameterNodes) {
            if (parameter instanceof IASTParameterDeclaration) {
                IASTDeclSpecifier declSpecifier = ((IASTParameterDeclaration) parameter).getDeclSpecifier();
                // Volatile or static parameters are left out of the set, so writes to them are
                // never reported.
                if (declSpecifier.isVolatile() || declSpecifier.getStorageClass() == IASTDeclSpecifier.sc_static) {
                    continue;
                }
                IASTDeclarator paramNode = ((IASTParameterDeclaration) parameter).getDeclarator();
                String variableName = paramNode.getName().toString();
                // For a pointer or reference parameter both the plain name and its prefixed form are
                // recorded: "int *p" gives {"p", "*p"} and "int **pp" gives {"pp", "**pp"}. Matching
                // is on exact text, so "* p" or "(*p)" do not match.
                if (paramNode.getPointerOperators().length > 0) {
                    pointerParameters.add(variableName);
                    String pointerParam = "";
                    for (int i = 0; i < paramNode.getPointerOperators().length; i++) {
                        pointerParam += paramNode.getPointerOperators()[i].getRawSignature();
                    }
                    pointerParam += variableName;
                    pointerParameters.add(pointerParam);
                }
            }
        }

        // Covers a body that is a single return statement; a typical braced body takes the
        // compound branch below.
        if (bodyStatement instanceof IASTReturnStatement) {
            IASTExpression returnExpression = ((IASTReturnStatement) bodyStatement).getReturnValue();
            return checkExpressionModifyPointerParams(returnExpression, pointerParameters);
        }
        // Only top-level expression statements are examined, each by its outermost operator: with
        // "int *p", "*p = 1;" gives true, while "if (x) *p = 1;" is not looked into and gives
        // false.
        if (bodyStatement instanceof IASTCompoundStatement) {
            IASTStatement[] statements = ((IASTCompoundStatement) bodyStatement).getStatements();
            for (IASTStatement statement : statements) {
                if (statement instanceof IASTExpressionStatement) {
                    IASTExpression expression = ((IASTExpressionStatement) statement).getExpression();
                    if (checkExpressionModifyPointerParams(expression, pointerParameters)) {
                        return true;
                    }
                }
            }
        }
        // Non-pointer parameters never enter the set, so "n = 0" with "int n" also ends here.
        return false;
    }

    /**
     * Check have modify operator in pointer parameters
     *
     * @param expression expression
     * @param parameters parameters of function
     * @return Boolean
     */
    public static boolean checkExpressionModifyPointerParams(IASTExpression expression, Set<String> parameters) {
        // The left operand is compared as exact text, so with "int *p" both "p = q" and "*p += 1"
        // match.
        if (expression instanceof IASTBinaryExpression) {
            int operator = ((IASTBinaryExpression) expression).getOperator();
            String operand = ((IASTBinaryExpression) expression).getOperand1().getRawSignature();
            if (ASSIGN_OPERATOR.contains(operator) && parameters.contains(operand)) {
                return true;
            }
        } else if (expression instanceof IASTUnaryExpression) {
            int operator = ((IASTUnaryExpression) expression).getOperator();
            String operand = ((IASTUnaryExpression) expression).getOperand().getRawSignature();
            // "p++" with "int *p" gives true; any expression kind other than binary or unary gives
            // false.
            if (PRE_OR_POST_UNARY_OPERATOR.contains(operator) && parameters.contains(operand)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if pure function
     *
     * @param definition function definition
     * @return Boolean
     */
    public static boolean checkFunctionPurity(IASTFunctionDefinition definition, List<String> pureFunctions,
            Map<String, List<String>> localFunctions) {
        // staticVariables holds parameters declared static; localVariables holds every parameter
        // name and its pointer-prefixed form, and grows with the body's declarations as they are
        // reached.
        Set<String> staticVariables = new HashSet<>();
        Set<String> localVariables = new HashSet<>();
        IASTStatement bodyStatement = definition.getBody();
        IASTFunctionDeclarator functionDeclarator = definition.getDeclarator();
        IASTNode[] parameters = functionDeclarator.getChildren();

        for (IASTNode parameter : parameters) {
            if (parameter instanceof IASTParameterDeclaration) {
                IASTDeclSpecifier declSpecifier = ((IASTParameterDeclaration) parameter).getDeclSpecifier();
                // A single volatile parameter makes the whole function impure at once.
                if (declSpecifier.isVolatile()) {
                    return false;
                }
                IASTDeclarator declarator = ((IASTParameterDeclaration) parameter).getDeclarator();
                String variableName = declarator.getName().toString();
                if (declSpecifier.getStorageClass() == IASTDeclSpecifier.sc_static) {
                    staticVariables.add(variableName);
                }
                localVariables.add(variableName);

                // The pointer form, e.g. "*p" for "int *p", is also local, so writes through it
                // pass checkExpressionPure.
                if (declarator.getPointerOperators().length > 0) {
                    String pointerVariable = "";
                    for (int i = 0; i < declarator.getPointerOperators().length; i++) {
                        pointerVariable += declarator.getPointerOperators()[i].getRawSignature();
                    }
                    pointerVariable += variableName;
                    localVariables.add(pointerVariable);
                }
            }
        }

        if (bodyStatement instanceof IASTReturnStatement) {
            IASTExpression returnExpression = ((IASTReturnStatement) bodyStatement).getReturnValue();
            return checkExpressionPure(returnExpression, staticVariables, localVariables, pureFunctions,
                    localFunctions);

        } else if (bodyStatement instanceof IASTCompoundStatement) {
            // Statements are scanned in order, and declarations extend localVariables as they are
            // met; an assignment to a name before its declaration is reached therefore fails.
            // Nested blocks, if statements and loops are neither examined nor rejected.
            IASTStatement[] statements = ((IASTCompoundStatement) bodyStatement).getStatements();

            for (IASTStatement statement : statements) {
                if (statement instanceof IASTExpressionStatement) {
                    IASTExpression expression = ((IASTExpressionStatement) statement).getExpression();
                    if (!checkExpressionPure(expression, staticVariables, localVariables, pureFunctions,
                            localFunctions)) {
                        return false;
                    }
                } else if (statement instanceof IASTDeclarationStatement) {
                    IASTDeclaration declaration = ((IASTDeclarationStatement) statement).getDeclaration();
                    if (declaration instanceof IASTSimpleDeclaration) {
                        IASTDeclSpecifier declSpecifier = ((IASTSimpleDeclaration) declaration).getDeclSpecifier();

                        // A volatile local variable makes the function impure.
                        if (declSpecifier.isVolatile()) {
                            return false;
                        }
                        // Only declarator names and pointer forms are recorded here; initializer
                        // expressions are not passed to checkExpressionPure.
                        IASTDeclarator[] declarators = ((IASTSimpleDeclaration) declaration).getDeclarators();
                        for (IASTDeclarator declarator : declarators) {
                            String variableName = declarator.getName().toString();
                            localVariables.add(variableName);

                            if (declarator.getPointerOperators().length > 0) {
                                String pointerVariable = "";
                                for (int i = 0; i < declarator.getPointerOperators().length; i++) {
                                    pointerVariable += declarator.getPointerOperators()[i].getRawSignature();
                                }
                                pointerVariable += variableName;
                                localVariables.add(pointerVariable);
                            }
                        }
                    }
                } else if (statement instanceof IASTReturnStatement) {
                    // The first top-level return decides the result, and statements after it are
                    // not examined.
                    IASTExpression returnExpression = ((IASTReturnStatement) statement).getReturnValue();
                    return checkExpressionPure(returnExpression, staticVariables, localVariables, pureFunctions,
                            localFunctions);
                }

            }
            // A compound body that ends without a top-level return counts as pure once every
            // statement has passed.
            return true;
        }
        // Any other body, such as a null one, is not treated as pure.
        return false;
    }

    /**
     * Check every variable in expression is pure
     *
     * @param expression expression
     * @param staticVariables static variables
     * @param localVariables local variables
     * @param pureFunctions pure functions
     * @param localFunctions local functions
     * @return Boolean
     */
    public static boolean checkExpressionPure(IASTExpression expression, Set<String> staticVariables,
            Set<String> localVariables, List<String> pureFunctions, Map<String, List<String>> localFunctions) {
        if (expression instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) expression;
            int operator = binaryExpression.getOperator();
            // The left operand's raw text is the key used for the variable lookups when the
            // operator is an assignment.
            String operand = binaryExpression.getOperand1().getRawSignature();

            if (!ASSIGN_OPERATOR.contains(operator)) {
                // Both sides are always evaluated, and the result is their conjunction, so "a +
                // f()" fails if f is impure.
                boolean leftRes = checkExpressionPure(binaryExpression.getOperand1(), staticVariables, localVariables,
                        pureFunctions, localFunctions);
                boolean rightRes = checkExpressionPure(binaryExpression.getOperand2(), staticVariables, localVariables,
                        pureFunctions, localFunctions);
                return leftRes && rightRes;
            }

            // The assignment target is checked, then the right-hand side. "g = 1" with a global g
            // is impure, while "*p = 0" with the parameter "int *p" passes, because "*p" is in
            // localVariables.
            if (staticVariables.contains(operand)) {
                // The static test comes first because static parameters are also in
                // localVariables; without it, writing a static parameter would pass.
                return false;
            } else if (!localVariables.contains(operand)) {
                return false;
            }
            return checkExpressionPure(binaryExpression.getOperand2(), staticVariables, localVariables,
                    pureFunctions, localFunctions);
        } else if (expression instanceof IASTUnaryExpression) {
            int operator = ((IASTUnaryExpression) expression).getOperator();
            String operand = ((IASTUnaryExpression) expression).getOperand().getRawSignature();

            // "++i" with a local i passes and "++g" with a global g fails; other unary operators
            // such as "*p" or "(x)" return true without their operand being examined.
            if (PRE_OR_POST_UNARY_OPERATOR.contains(operator)) {

                if (staticVariables.contains(operand)) {
                    return false;
                } else if (!localVariables.contains(operand)) {
                    return false;
                }
            }
        } else if (expression instanceof IASTFunctionCallExpression) {
            String functionName = ((IASTFunctionCallExpression) expression).getFunctionNameExpression()
                    .getRawSignature();
            // Checked before the local map, so even a local function named "printf" counts as
            // impure.
            if (IO_FUNCTIONS.contains(functionName)) {
                return false;
            }

            // Only tag 0 is consulted here; unlike lackSideEffect, a "MODIFY_PARAMS" tag does not
            // make the call impure, and the arguments are not checked.
            if (localFunctions.containsKey(functionName)) {
                if (localFunctions.get(functionName).get(0).equals("IMPURE")) {
                    return false;
                }
            } else if (!pureFunctions.contains(functionName)) {
                return false;
            }
        }
        // Identifiers, literals and every other expression kind count as pure.
        return true;
    }
}
