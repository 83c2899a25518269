/*
 * Walks a compilation unit and records its package name and line, its imports, the line of the
 * last import, and every method call whose receiver is an instance expression that resolves to a
 * static method. Those calls are grouped by start line, each mapped to the qualified class name of
 * the receiver's type. Types and methods are resolved through getExprType, classInferencer,
 * classInfoMap, methodInfoMap and typesMatch from LocalVariablesInMethodVisitor. The fixer accepts
 * this visitor first and then reads the results through the getters.
 */
package com.huawei.codebot.analyzer.java.crossfile.accessstaticviainstance;

import com.huawei.codebot.analyzer.java.crossfile.global.bean.ClassInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.MethodInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.TypeInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.commonvisitor.LocalVariablesInMethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.ThisExpression;

public class AccessStaticViaInstanceVisitor extends LocalVariablesInMethodVisitor
{
    /**
     * Start line, then call node, then the qualified class name of the receiver type.
     */
    private Map<Integer, Map<MethodInvocation, String>> errorExprs;

    /**
     * Names as written in import declarations; the fixer also adds the imports it plans to insert.
     */
    private Set<String> imports;

    /**
     * Stays 0 when the file has no imports.
     */
    private int lastImportStatementLineNumber;

    /**
     * Stays 0 when there is no package declaration.
     */
    private int packageStatementLineNumber;

    /**
     * "#DEFAULT" stands in when there is no package declaration.
     */
    private String packageName;

    private CompilationUnit compilationUnit;

    public AccessStaticViaInstanceVisitor(CompilationUnit compilationUnit)
    {
        this.compilationUnit = compilationUnit;
        this.errorExprs = new HashMap<>();
        this.imports = new HashSet<>();
        this.lastImportStatementLineNumber = 0;
        this.packageStatementLineNumber = 0;
        this.packageName = "#DEFAULT";
    }

    @Override
    public boolean visit(PackageDeclaration node)
    {
        this.packageStatementLineNumber = compilationUnit.getLineNumber(node.getStartPosition());
        this.packageName = node.getName().toString();
        return super.visit(node);
    }

    @Override
    public boolean visit(ImportDeclaration node)
    {
        this.imports.add(node.getName().toString());
        // Overwritten by each import visited, so it ends on the last import's line.
        this.lastImportStatementLineNumber = compilationUnit.getLineNumber(node.getStartPosition());
        return super.visit(node);
    }

    @Override
    public boolean visit(MethodInvocation node)
    {
        // A null expression means an unqualified call, which is not instance access.
        Expression expression = node.getExpression();
        if (expression == null)
            return super.visit(node);
        // Calls through this, through qualified names, or through a simple name known as a class
        // are not reported.
        if (expression instanceof ThisExpression)
        {
            return super.visit(node);
        }
        else if (expression instanceof QualifiedName)
        {
            return super.visit(node);
        }
        else if (expression instanceof SimpleName && classInferencer.isClassType(expression.toString(), classInfoMap))
        {
            return super.visit(node);
        }
        else
        {
            // Calls whose receiver type cannot be inferred are skipped.
            Optional<TypeInfo> qualifier = getExprType(expression);
            if (!qualifier.isPresent())
                return super.visit(node);
            String simpleName = node.getName().getIdentifier();
            List<TypeInfo> args = new ArrayList<>();
            if (node.arguments() != null)
            {
                for (Object obj : node.arguments())
                {
                    // Arguments with no inferred type are left out, so the list can be shorter
                    // than the real argument count; then the arity check in matchMethod rejects
                    // every overload.
                    getExprType((Expression) obj).ifPresent(args::add);
                }
            }
            String qualifiedClassName = qualifier.get().getQualifiedName();
            Optional<MethodInfo> methodInfo = matchMethod(qualifiedClassName, simpleName, args);
            // Only a resolved static target is recorded.
            if (methodInfo.isPresent() && methodInfo.get().isStatic())
            {
                int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition());
                if (!errorExprs.containsKey(startLineNumber))
                {
                    errorExprs.put(startLineNumber, new HashMap<>());
                }
                errorExprs.get(startLineNumber).put(node, qualifiedClassName);
                return super.visit(node);
            }
            // Every branch returns super.visit(node), so calls nested in receivers or arguments
            // are still visited.
            return super.visit(node);
        }
    }

    /**
     * Looks up the overloads stored under "class.method" and returns the first whose parameter
     * count equals the argument count and whose types pass typesMatch. It returns empty when none
     * are stored or none match.
     */
    private Optional<MethodInfo> matchMethod(String className, String methodName, List<TypeInfo> args)
    {
        ClassInfo classInfo = classInfoMap.get(className);
        List<MethodInfo> methodInfos = methodInfoMap.get(className + "." + methodName);
        if (methodInfos == null)
            return Optional.empty();
        for (MethodInfo methodInfo : methodInfos)
        {
            if (args.size() == methodInfo.getParamTypes().size()
                    && typesMatch(args, methodInfo.getParamTypes(), classInfo))
                return Optional.of(methodInfo);
        }
        return Optional.empty();
    }

    public int getPackageStatementLineNumber()
    {
        return packageStatementLineNumber;
    }

    public void setPackageStatementLineNumber(int packageStatementLineNumber)
    {
        this.packageStatementLineNumber = packageStatementLineNumber;
    }

    public int getLastImportStatementLineNumber()
    {
        return lastImportStatementLineNumber;
    }

    public void setLastImportStatementLineNumber(int lastImportStatementLineNumber)
    {
        this.lastImportStatementLineNumber = lastImportStatementLineNumber;
    }

    public Set<String> getImports()
    {
        return imports;
    }

    public void setImports(Set<String> imports)
    {
        this.imports = imports;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public Map<Integer, Map<MethodInvocation, String>> getErrorExprs()
    {
        return errorExprs;
    }

    public void setErrorExprs(Map<Integer, Map<MethodInvocation, String>> errorExprs)
    {
        this.errorExprs = errorExprs;
    }

    public int fixedLastImportLineNumber()
    {
        return Math.max(packageStatementLineNumber, lastImportStatementLineNumber);
    }

}
