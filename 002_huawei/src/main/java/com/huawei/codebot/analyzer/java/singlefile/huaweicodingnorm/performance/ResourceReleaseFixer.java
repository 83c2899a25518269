/*
 * Reports resources of a closable type that a Java file opens but does not close in a finally
 * block, and also Stream-returning calls on java.nio.file.Files. detectDefectsForFileModel first
 * collects every return statement and lets an InvocationVisitor index the variable beans and
 * method invocations. The assignment check, the declaration check and the Files check then share
 * those lists. Each candidate goes through checkClose, which gathers the try statements around or
 * after the variable, skips try-with-resources variables, and searches their finally blocks for a
 * close() call or an argument use of the same name. Defects go to the inherited per-file list,
 * which is returned at the end.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.performance;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * MUST_CLOSED defect scanner .
 */
public class ResourceReleaseFixer extends JavaGenericDefectFixer {
    private static final String NIO_FILES_SIMPLE_CLASS_NAME = "Files";
    private static final String STREAM = "Stream";
    /**
     * On-demand imports are compared with ".*" appended, so both the single-type form and the
     * package-wide form count as importing Files.
     */
    private static final List<String> nioFilesImport =
            Arrays.asList("java.nio.file.Files", "java.nio.file.*");
    /**
     * Names of the Files methods whose results checkJavaNioFiles treats as Streams that must be
     * closed.
     */
    private static final List<String> nioFilesReturnCloseableMethods =
            Arrays.asList("list", "walk", "find", "lines");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass)
            throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Returns are collected once up front because all three checks drop a variable that is
        // returned by bare name, treating it as handed to the caller.
        List<ReturnStatement> returns = new ArrayList<>();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ReturnStatement node) {
                returns.add(node);
                return super.visit(node);
            }
        });

        // The visitor must traverse the unit before any of its getters are read below.
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);

        // Both checks get the same filtered beans; checkAssignedVarClose acts only on ASSIGN beans
        // and checkDeclaredVarClose only on VAR beans, so neither bean is reported twice.
        checkAssignedVarClose(getClosableBeanByType(visitor, compilationUnit), visitor, returns, compilationUnit);
        checkDeclaredVarClose(getClosableBeanByType(visitor, compilationUnit), visitor, returns, compilationUnit);
        checkJavaNioFiles(javaClass, visitor, returns);
        return getCurrentFileDefectInstances();
    }

    /**
     * For each invocation on a receiver named Files, this confirms the java.nio.file import and a
     * listed method name. It then tries the declared-variable path and then the assignment path.
     * Only a call in neither context, such as Files.lines(p).count(), is reported here as an
     * anonymous Stream.
     */
    private void checkJavaNioFiles(final JavaClass javaClass, final InvocationVisitor visitor,
            final List<ReturnStatement> returns) {
        visitor.getMethodInvocations().forEach(methodInvocation -> {
            Expression expression = methodInvocation.getExpression();
            // A fully qualified receiver such as java.nio.file.Files.lines(p) is a QualifiedName,
            // not a SimpleName, so it stops here.
            if (!(expression instanceof SimpleName)) {
                return;
            }

            SimpleName simpleName = (SimpleName) expression;
            final String classSimpleName = simpleName.getIdentifier();
            if (!NIO_FILES_SIMPLE_CLASS_NAME.equals(classSimpleName)) {
                return;
            }

            List<ImportDeclaration> imports = javaClass.getCompilationUnit().imports();
            // Example: import java.nio.file.*; has the name java.nio.file and is on demand, which
            // gives "java.nio.file.*", a listed entry. import java.nio.file.Paths; gives no match.
            final boolean isNioFilesImported = imports.stream()
                    .anyMatch(importDeclaration -> nioFilesImport.contains(importDeclaration.getName()
                            .getFullyQualifiedName() + (importDeclaration.isOnDemand() ? ".*" : "")));
            if (!isNioFilesImported) {
                return;
            }

            SimpleName methodInvocationName = methodInvocation.getName();
            if (!nioFilesReturnCloseableMethods.contains(methodInvocationName.getIdentifier())) {
                return;
            }

            // Once either helper finds an enclosing declaration or assignment, the call is not
            // reported here, whether or not checkClose later finds a close.
            if (checkDeclaredStreamClose(methodInvocation, javaClass.getCompilationUnit(), visitor, returns)) {
                return;
            }

            if (checkAssignedStreamClose(methodInvocation, javaClass.getCompilationUnit(), visitor, returns)) {
                return;
            }

            final Range range = JavaCodeUtils.getRange(javaClass.getCompilationUnit(), methodInvocation);
            DefectInstance defectInstance = createADummyDefectInstance(range.getxFrom(), range.getyFrom(),
                    range.getxTo(), range.getyTo() + 1);
            defectInstance
                    .setMessage("Do not use an anonymous Stream object, and close the Stream object in the "
                            + "finally block after using it");
            saveDefectInstance(defectInstance);
        });
    }

    /**
     * Returns true when the call lies in a declaration fragment that holds the stream. It then
     * builds a single VAR bean for that variable and runs the ordinary declared-variable check on
     * it.
     */
    private boolean checkDeclaredStreamClose(MethodInvocation methodInvocation, CompilationUnit compilationUnit,
            InvocationVisitor visitor, List<ReturnStatement> returns) {
        // Two strategies: The first one is looking up variable name from variable declaration fragment,
        // the second is to look up variable name from assignment.
        // The first strategy: to check resource close by reusing existing logic.
        final Optional<VariableDeclarationFragment> opt =
                JavaCodeUtils.findParentByType(methodInvocation, VariableDeclarationFragment.class);
        // The variable holds the stream when the call is its whole initializer or the variable is
        // itself a Stream, e.g. one built by chaining map(...) on the call.
        if (opt.isPresent() && (opt.get().getInitializer() == methodInvocation || STREAM.equals(
                JavaCodeUtils.getVarRawType(visitor.getVariableBeans(), opt.get().getName())))) {
            final VariableDeclarationFragment variableDeclarationFragment = opt.get();
            final SimpleName name = variableDeclarationFragment.getName();
            // The source is the fragment's parent statement or expression, because
            // checkDeclaredVarClose reads Cleanup modifiers from exactly those two node kinds.
            VariableBean bean =  new VariableBean(compilationUnit, name,
                    VariableBean.Position.VAR, visitor.getScope(variableDeclarationFragment),
                    variableDeclarationFragment.getParent());
            bean.type(JavaCodeUtils.getVarType(visitor.getVariableBeans(), name));
            checkDeclaredVarClose(Collections.singletonList(bean), visitor, returns, compilationUnit);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever an enclosing Assignment exists. The bean list is empty when the left
     * side yields no simple name, and then checkAssignedVarClose has nothing to check.
     */
    private boolean checkAssignedStreamClose(MethodInvocation methodInvocation, CompilationUnit compilationUnit,
            InvocationVisitor visitor, List<ReturnStatement> returns) {
        Optional<Assignment> assignmentOptional =
                JavaCodeUtils.findParentByType(methodInvocation, Assignment.class);
        if (assignmentOptional.isPresent()) {
            final Assignment node = assignmentOptional.get();
            List<VariableBean> beanList = new ArrayList<>();
            visitor.getSimpleNameFromExpression(node.getLeftHandSide()).ifPresent(varName -> {
                VariableBean bean =
                        new VariableBean(compilationUnit, varName, VariableBean.Position.ASSIGN,
                                visitor.getScope(node), node);
                bean.value(node.getRightHandSide());
                // Links the bean to the declaration bean found for the name and copies its type;
                // checkAssignedVarClose reads the declaration and checkClose compares the type.
                JavaCodeUtils.getDeclarationBean(visitor.getVariableBeans(), bean.getSimpleName())
                        .ifPresent(dcl -> bean.declaration(dcl).type(dcl.getType()));
                beanList.add(bean);
            });
            checkAssignedVarClose(beanList, visitor, returns, compilationUnit);
            return true;
        }
        return false;
    }

    /**
     * Get variable beans created by closable JDK type.
     *
     * @param visitor ast visitor
     * @param compilationUnit .
     * @return variable beans
     */
    public List<VariableBean> getClosableBeanByType(InvocationVisitor visitor,
            CompilationUnit compilationUnit) {
        List<VariableBean> beans = visitor.getVariableBeans();

        // filter JDK class which should be safely closed
        return beans.stream()
                .filter(bean -> {
                    // A bean is kept only when its raw type is in Constant.MUST_CLOSED and isJdk
                    // finds a java.* import of that simple name or java.io.*. A same-named class
                    // imported from another package is dropped.
                    return Constant.MUST_CLOSED.contains(bean.getRawType())
                            && isJdk(compilationUnit.imports(), bean.getRawType());
                })
                .collect(Collectors.toList());
    }

    /**
     * Checks reassigned locals. It keeps ASSIGN beans whose value is not a null literal and whose
     * declaration is a local VAR, and drops those with a Cleanup annotation, those returned by
     * name and those stored through a one-argument add call. Example: in = null; is skipped, while
     * in = new FileInputStream(f); goes on to checkClose.
     */
    private void checkAssignedVarClose(List<VariableBean> beans, InvocationVisitor visitor,
            List<ReturnStatement> returns, CompilationUnit compilationUnit) {
        beans.stream()
                .filter(bean -> bean.getPosition() == VariableBean.Position.ASSIGN)
                .filter(bean -> !(bean.getValue() instanceof NullLiteral))
                .filter(bean -> bean.getDeclaration().getPosition() == VariableBean.Position.VAR)
                .filter(bean -> {
                    List<ASTNode> modifiers = ((VariableDeclarationStatement) (bean.getDeclaration()).getSource())
                            .modifiers();
                    // The annotation is looked for among the modifiers of the declaring statement,
                    // not of the assignment.
                    return !JavaCommentUtil.hasAnnotation(modifiers, "Cleanup");
                })
                .filter(bean -> returns.stream().noneMatch(stt -> {
                    final Expression expression = stt.getExpression();
                    // Only a bare name counts: return in; excludes the bean, while return
                    // wrap(in); does not. isParentOf further ties the match to the node enclosing
                    // the return.
                    if (expression instanceof SimpleName) {
                        final SimpleName simpleName = (SimpleName) expression;
                        if (!simpleName.getIdentifier().equals(bean.getSimpleName().getIdentifier())) {
                            return false;
                        }
                        return JavaCodeUtils.isParentOf(bean.getSimpleName(), stt.getParent());
                    }
                    return false;
                }))
                .filter(bean -> beans.stream()
                        .filter(bean1 -> bean1.getPosition() == VariableBean.Position.ARG)
                        .filter(bean1 -> bean1.getDeclaration() != null)
                        .filter(bean11 -> bean11.getDeclaration().equals(bean.getDeclaration()))
                        .filter(bean1 -> bean1.getSource() instanceof MethodInvocation)
                        .noneMatch(bean1 -> {
                            // check if declare.ARG.add(_)
                            MethodInvocation invocation = (MethodInvocation) bean1.getSource();
                            // The matching ARG bean shares this variable's declaration. A call
                            // named add with exactly one argument, such as streams.add(in), makes
                            // noneMatch false, so the resource is not reported.
                            if (!invocation.getName()
                                    .getIdentifier()
                                    .equals("add")) {
                                return false;
                            }
                            return invocation.arguments().size() == 1;
                        }))
                .forEach(bean -> {
                    checkClose(bean, visitor.getVariableBeans(), compilationUnit);
                });
    }

    /**
     * Runs the same pipeline for declarations: VAR beans not initialised with null, without a
     * Cleanup annotation, and not returned by name. The add-call exclusion of the assignment check
     * does not apply here.
     */
    private void checkDeclaredVarClose(List<VariableBean> beans, InvocationVisitor visitor,
            List<ReturnStatement> returns, CompilationUnit compilationUnit) {
        beans.stream()
                .filter(bean -> bean.getPosition() == VariableBean.Position.VAR)
                .filter(bean -> !(bean.getValue() instanceof NullLiteral))
                .filter(bean -> {
                    List<ASTNode> modifiers = new ArrayList<>();
                    ASTNode source = bean.getSource();
                    // Declarations in for-loop initialisers or try resources arrive as
                    // VariableDeclarationExpression. Any other source leaves the modifier list
                    // empty, so no annotation can exclude it.
                    if (source instanceof VariableDeclarationStatement) {
                        modifiers.addAll(((VariableDeclarationStatement) source).modifiers());
                    } else if (source instanceof VariableDeclarationExpression) {
                        modifiers.addAll(((VariableDeclarationExpression) source).modifiers());
                    }

                    return !JavaCommentUtil.hasAnnotation(modifiers, "Cleanup");
                })
                .filter(bean -> returns.stream().noneMatch(stt -> {
                    final Expression expression = stt.getExpression();
                    if (expression instanceof SimpleName) {
                        final SimpleName simpleName = (SimpleName) expression;
                        if (!simpleName.getIdentifier().equals(bean.getSimpleName().getIdentifier())) {
                            return false;
                        }
                        return JavaCodeUtils.isParentOf(bean.getSimpleName(), stt.getParent());
                    }
                    return false;
                }))
                .forEach(bean -> {
                    checkClose(bean, visitor.getVariableBeans(), compilationUnit);
                });
    }

    /**
     * Collects candidate try statements for the bean, returns early for try-with-resources, and
     * otherwise saves a defect unless one of those tries has a finally block that closes the
     * variable.
     */
    private void checkClose(VariableBean bean, List<VariableBean> beans, CompilationUnit compilationUnit) {
        // Stays -1 in the VAR branch, where it is not read.
        int dclLineNum = -1;
        List<TryStatement> tryStatements = new ArrayList<>();


        if (bean.getPosition() == VariableBean.Position.ASSIGN) {
            dclLineNum =
                    compilationUnit.getLineNumber(bean.getDeclaration().getSource().getStartPosition());
            ASTNode node = bean.getSource();
            while (true) {
                Optional<TryStatement> optional = JavaCodeUtils.
                        findParentByType(node, TryStatement.class);
                if (!optional.isPresent()
                        || compilationUnit.getLineNumber(optional.get().getStartPosition()) <= dclLineNum) {
                    break;
                }

                TryStatement tryStatement = optional.get();
                tryStatements.add(tryStatement);
                // Searching again from the try just found moves the lookup one level outward on
                // each pass.
                node = tryStatement;
            }

        } else if (bean.getPosition() == VariableBean.Position.VAR) {
            // For a declaration, every try statement anywhere under the node holding the
            // declaration is collected, nested ones included. A later sibling such as InputStream
            // in = open(); try { ... } finally { in.close(); } therefore counts.
            ASTNode parent = bean.getSource().getParent();
            if (parent != null) {
                parent.accept(new ASTVisitor() {
                    @Override
                    public boolean visit(TryStatement node) {
                        tryStatements.add(node);
                        return super.visit(node);
                    }
                });
            }
        }
        // A variable declared as a try-with-resources resource needs no finally block, so nothing
        // is reported for it.
        if (isInTryWithResource(bean)) {
            return;
        }
        // A close counts when some collected try has a finally block holding, per isInScope, a
        // bean of the same type and identifier. That bean must be either the receiver of a call
        // named close, as in in.close(), or an argument to any call, as in closeQuietly(in).
        boolean hasClosed = tryStatements.stream().anyMatch(tryStatement -> {
            Block finallyBlock = tryStatement.getFinally();
            if (finallyBlock == null) {
                return false;
            }

            return beans.stream()
                    .filter(variableBean -> variableBean.getType().equals(bean.getType()))
                    .filter(variableBean -> JavaCodeUtils
                            .isInScope(variableBean.getSimpleName(), finallyBlock))
                    .filter(variableBean -> {
                        return variableBean.getSimpleName()
                                .getIdentifier()
                                .equals(bean.getSimpleName().getIdentifier());
                    })
                    .anyMatch(variableBean -> {
                        VariableBean.Position position = variableBean.getPosition();
                        if (position == VariableBean.Position.CALLER) {
                            MethodInvocation invocation = (MethodInvocation) variableBean.getSource();
                            return invocation.getName().getIdentifier().equals("close");
                        } else if (position == VariableBean.Position.ARG) {
                            return true;
                        }
                        return false;
                    });
        });

        if (!hasClosed) {
            // The defect is placed at the bean's own line and column, and the message names the
            // variable.
            int bugLineNum = bean.getLineNum();
            DefectInstance instance =
                    createADummyDefectInstance(bugLineNum, bugLineNum, bean.getColumnNum());

            instance.setMessage("Should close '" + bean.getSimpleName() + "' in finally block");
            saveDefectInstance(instance);
        }
    }

    /**
     * Only the nearest enclosing try is examined. ASTNode.equals is identity, so a resource
     * matches only when its fragment name is the very SimpleName node of this bean, not just the
     * same text.
     */
    private boolean isInTryWithResource(VariableBean bean) {

        Optional<TryStatement> optional =
                JavaCodeUtils.findParentByType(bean.getSource(), TryStatement.class);

        if (optional.isPresent()) {
            TryStatement tryStatement = optional.get();
            List<ASTNode> resources = tryStatement.resources();
            // A try without resources cannot have declared the variable.
            if (resources == null || resources.isEmpty()) {
                return false;
            }

            return resources.stream().anyMatch(astNode -> {
                if (!(astNode instanceof VariableDeclarationExpression)) {
                    return false;
                }
                VariableDeclarationExpression expression = (VariableDeclarationExpression) astNode;
                return expression.fragments().stream().anyMatch(fragment -> {
                    if (fragment instanceof VariableDeclarationFragment) {
                        VariableDeclarationFragment variable = (VariableDeclarationFragment) fragment;
                        return variable.getName().equals(bean.getSimpleName());
                    }
                    return false;
                });
            });
        }
        return false;
    }

    /**
     * Import text is compared as rendered and trimmed, e.g. "import java.io.FileInputStream;" for
     * the type FileInputStream. java.io.* matches any type; other wildcards such as "import
     * java.util.*;" never match. Static imports start with "import static", so they fail the
     * prefix test.
     */
    private boolean isJdk(List<ImportDeclaration> importDeclarations, String type) {
        return importDeclarations.stream().anyMatch(importDeclaration -> {
            String importStr = importDeclaration.toString().trim();

            if (importStr.equals("import java.io.*;")) {
                return true;
            }

            return importStr.startsWith("import java.") && importStr.endsWith("." + type + ";");

        });
    }

    /**
     * The FixerInfo is built on the first call and cached in the inherited field, so later calls
     * return that object.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {

            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.RESOURCE_RELEASE;
            fixerInfo.description = DefectFixerType4Java.RESOURCE_RELEASE.getDescription();

            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
