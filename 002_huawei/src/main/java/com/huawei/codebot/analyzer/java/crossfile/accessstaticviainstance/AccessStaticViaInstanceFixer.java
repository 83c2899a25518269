/*
 * Finds method calls that reach a static method through an instance expression and rewrites them
 * to go through the class name. detectDefectsForFileModel runs AccessStaticViaInstanceVisitor over
 * the compilation unit. generateDefectWarn then turns each source line's group of flagged calls
 * into one DefectInstance, whose Context carries the calls, their raw receiver-and-name text, the
 * class simple names, the span text and any imports still missing. generateFixCode later reads
 * that Context back under the same keys, so the key names must match in both methods. It replaces
 * each raw text with "ClassName.method" and inserts the missing imports after the last import or
 * package line.
 */
package com.huawei.codebot.analyzer.java.crossfile.accessstaticviainstance;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.crossfile.JavaCrossFileDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

public class AccessStaticViaInstanceFixer extends JavaCrossFileDefectFixer
{
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass)
        throws CodeBotRuntimeException
    {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // The visitor must be accepted before any of its getters are read, since they return only
        // what accept collected.
        AccessStaticViaInstanceVisitor accessStaticViaInstanceVisitor = new AccessStaticViaInstanceVisitor(compilationUnit);
        compilationUnit.accept(accessStaticViaInstanceVisitor);

        String packageName = accessStaticViaInstanceVisitor.getPackageName();
        generateDefectWarn(compilationUnit,
            accessStaticViaInstanceVisitor,
            javaClass.getFilePath(),
            packageName,
            javaClass.getFileContent());

        // Returns the instances stored through saveDefectInstance in generateDefectWarn.
        return getCurrentFileDefectInstances();
    }

    private void generateDefectWarn(CompilationUnit compilationUnit,
        AccessStaticViaInstanceVisitor accessStaticViaInstanceVisitor,
        String buggyFilePath, String packageName, String fileContent)
    {
        // Keyed by the start line of each flagged call, so all calls starting on one line produce
        // a single defect.
        Map<Integer, Map<MethodInvocation, String>> errorExprs = accessStaticViaInstanceVisitor.getErrorExprs();
        for (Map.Entry<Integer, Map<MethodInvocation, String>> entry : errorExprs.entrySet())
        {
            int startLineNum = getCurrentFileLines().size();
            int endLineNum = 0;
            List<MethodInvocation> errorExprs1 = new ArrayList<>();
            List<String> errorExprRawContent = new ArrayList<>();
            List<String> addedImports = new ArrayList<>();
            List<String> classNames = new ArrayList<>();

            // The detected line break is reused when joining span lines and in the fix step.
            String lineBreak = StringUtil.getLineBreak(fileContent);
            int defectStartColumn = 0;
            for (Map.Entry<MethodInvocation, String> entry1 : entry.getValue().entrySet())
            {
                MethodInvocation methodInvocation = entry1.getKey();
                errorExprs1.add(methodInvocation);
                errorExprRawContent.add(generateMethodStrWithoutArgs(methodInvocation, compilationUnit, lineBreak));
                String qualifiedClassName = entry1.getValue();
                // Splits "a.b.Util" into the package "a.b" and, below, the simple name "Util".
                String tempPackageName = qualifiedClassName.substring(0, qualifiedClassName.lastIndexOf("."));
                // A class in another package needs an import; in the default package, "#DEFAULT"
                // never equals a real package name, so every class is queued.
                if (!tempPackageName.equals(packageName))
                {
                    addedImports.add(qualifiedClassName);
                }
                classNames.add(qualifiedClassName.substring(qualifiedClassName.lastIndexOf(".") + 1));

                int startPosition = methodInvocation.getStartPosition();
                // Minus one makes this the offset of the call's last character, so its line is the
                // line the call ends on.
                int endPosition = startPosition + methodInvocation.getLength() - 1;

                int currentStartLineNum = compilationUnit.getLineNumber(startPosition);
                int currentEndLineNum = compilationUnit.getLineNumber(endPosition);
                // JDT columns are zero-based, so the plus one gives a one-based column; after the
                // loop it holds the column of the last call iterated.
                defectStartColumn = compilationUnit.getColumnNumber(startPosition) + 1;
                startLineNum = Math.min(startLineNum, currentStartLineNum);
                endLineNum = Math.max(endLineNum, currentEndLineNum);
            }

            setCurrentFilePath(buggyFilePath);
            int defectStartLine = entry.getKey();
            // The map key gives both the start and end line of the defect.
            DefectInstance instance = createADummyDefectInstance(defectStartLine, defectStartLine, defectStartColumn);
            String buggyLine = StringUtil.join(lineBreak, getCurrentFileLines().subList(startLineNum - 1, endLineNum));
            Context context = new Context();
            context.add("buggyLine", buggyLine);
            // The Object cast stores the whole list as one value, which generateFixCode reads back
            // with get(0).
            context.add("errorExprs", (Object) errorExprs1);
            context.add("errorExprRawContent", (Object) errorExprRawContent);
            context.add("classNames", (Object) classNames);
            Set<String> imports = accessStaticViaInstanceVisitor.getImports();
            // Drops classes already imported. Adding the rest to the visitor's import set stops a
            // later line group in this file from importing the same class again.
            addedImports.removeAll(imports);
            if (addedImports.size() > 0)
            {
                context.add("addedImports", (Object) addedImports);
                imports.addAll(addedImports);
            }
            // Imports are inserted after the later of the package line and the last import line.
            context.add("lastImportStatementLineNumber", accessStaticViaInstanceVisitor.fixedLastImportLineNumber());
            context.add("lineBreak", lineBreak);
            instance.setContext(context);
            saveDefectInstance(instance);
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning)
    {
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
        defectWarning.setMainFixedFilePath(defectWarning.getMainBuggyFilePath());
        defectWarning.setMainFixedLineNumber(defectWarning.getMainBuggyLineNumber());
        // The three lists were filled in step, so index i refers to the same call in each.
        List<MethodInvocation> errorExprs = (List<MethodInvocation>) defectWarning.getContext().get("errorExprs").get(0);
        List<String> errorExprRawContent = (List<String>) defectWarning.getContext().get("errorExprRawContent").get(0);
        List<String> classNames = (List<String>) defectWarning.getContext().get("classNames").get(0);
        String fixedLine = (String) defectWarning.getContext().get("buggyLine").get(0);
        String lineBreak = (String) defectWarning.getContext().get("lineBreak").get(0);
        for (int i = 0; i < errorExprs.size(); i++)
        {
            MethodInvocation methodInvocation = errorExprs.get(i);
            String className = classNames.get(i);
            // The raw text stops at the method name, so the arguments are left as they are. Every
            // occurrence of that text in the span that is not part of a longer name is replaced.
            fixedLine = fixedLine.replaceAll(
                "(?<![\\p{javaJavaIdentifierPart}.])" + Pattern.quote(errorExprRawContent.get(i))
                    + "(?!\\p{javaJavaIdentifierPart})",
                Matcher.quoteReplacement(className + "." + methodInvocation.getName()));
        }
        // The rewritten span text is written at the defect's main line.
        JavaCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(), fixedLine);
        defectWarning.setFixDesc("Replace with class name");

        // Present only when generateDefectWarn found classes not yet imported.
        if (defectWarning.getContext().containsKey("addedImports"))
        {
            List<String> addedImports = (List<String>) defectWarning.getContext().get("addedImports").get(0);
            List<String> addedImportStrs = new ArrayList<>();
            for (String addedImport : addedImports)
            {
                addedImportStrs.add("import " + addedImport + ";");
            }
            // fixedLine is reused to hold the import statements, one per line.
            fixedLine = StringUtil.join(lineBreak, addedImportStrs);
            int lastImportStatementLineNumber = (Integer) defectWarning.getContext()
                .get("lastImportStatementLineNumber").get(0);
            JavaCodeUtils.insertLine(defectWarning, lastImportStatementLineNumber + 1, fixedLine);
        }

    }

    /**
     * Returns the source text from the start of the receiver expression to the end of the method
     * name, without the arguments. For "  list.sort(x)", the receiver starts at column 2 and the
     * name ends at column 11, giving "list.sort". The expression must be non-null, which holds
     * because the visitor records only qualified calls.
     */
    private String generateMethodStrWithoutArgs(MethodInvocation methodInvocation, CompilationUnit compilationUnit, String lineBreak)
    {
        Expression expression = methodInvocation.getExpression();
        SimpleName simpleName = methodInvocation.getName();
        int expressionPosition = expression.getStartPosition();
        int simpleNamePosition = simpleName.getStartPosition();
        int startLineNumber = compilationUnit.getLineNumber(expressionPosition);
        int startColumnNumber = compilationUnit.getColumnNumber(expressionPosition);
        int endLineNumber = compilationUnit.getLineNumber(simpleNamePosition);
        // This is the column just past the name, so it serves as an end-exclusive substring index.
        int endColumnNumber = compilationUnit.getColumnNumber(simpleNamePosition + simpleName.getLength());
        if (endLineNumber == startLineNumber)
        {
            return getCurrentFileLines().get(startLineNumber - 1).substring(startColumnNumber, endColumnNumber);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append(getCurrentFileLines().get(startLineNumber - 1).substring(startColumnNumber)).append(lineBreak);
            // Index i is zero-based, so this appends the whole lines strictly between the start
            // and end lines.
            for (int i = startLineNumber; i < endLineNumber - 1; i++)
            {
                sb.append(getCurrentFileLines().get(i)).append(lineBreak);
            }
            sb.append(getCurrentFileLines().get(endLineNumber - 1).substring(0, endColumnNumber));
            return sb.toString();
        }
    }

    @Override
    public FixerInfo getFixerInfo()
    {
        // Built once on first call and cached in fixerInfo.
        if (fixerInfo == null)
        {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4Java.ACCESS_STATIC_VIA_INSTANCE;
            info.description = DefectFixerType4Java.ACCESS_STATIC_VIA_INSTANCE.getDescription();
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
