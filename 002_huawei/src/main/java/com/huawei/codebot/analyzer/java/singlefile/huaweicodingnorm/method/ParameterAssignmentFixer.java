/*
 * Reports every write to a method parameter. One VariableVisitor pass collects variable beans, and
 * a single stream keeps those beans that write to a variable whose linked declaration is a
 * parameter directly under a method declaration. Each kept bean becomes a defect at the written
 * name, naming the parameter in the message.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;

public class ParameterAssignmentFixer extends JavaGenericDefectFixer {

  @Override
  public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass)
      throws CodeBotRuntimeException {
    CompilationUnit compilationUnit = javaClass.getCompilationUnit();
    VariableVisitor variableVisitor = new VariableVisitor(compilationUnit);
    compilationUnit.accept(variableVisitor);

    List<VariableBean> variableBeans = variableVisitor.getVariableBeans();
    // ASSIGN and POSTFIX positions count as writes. A bean with no linked declaration cannot be
    // tied to a parameter and is dropped before its declaration is read. The last filter keeps
    // only PARAM declarations whose source node's parent is a MethodDeclaration, so parameters
    // declared under any other node are ignored.
    variableBeans.stream()
        .filter(
            bean ->
                bean.getPosition() == VariableBean.Position.ASSIGN
                    || bean.getPosition() == VariableBean.Position.POSTFIX)
        .filter(bean -> bean.getDeclaration() != null)
        .filter(bean -> bean.getDeclaration().getPosition() == VariableBean.Position.PARAM)
        .filter(
            bean ->
                bean.getDeclaration().getSource().getParent() instanceof MethodDeclaration)
        .forEach(
            bean -> {
              SimpleName simpleName = bean.getSimpleName();
              int bugLineNum = compilationUnit.getLineNumber(simpleName.getStartPosition());
              // Converts JDT's zero-based column into a one-based column for the defect.
              int bugColumnNum = compilationUnit.getColumnNumber(simpleName.getStartPosition()) + 1;
              DefectInstance instance =
                  createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
              instance.setMessage(
                  "Do not assign value to method parameter '" + simpleName.getIdentifier() + "'");
              saveDefectInstance(instance);
            });

    return getCurrentFileDefectInstances();
  }

  @Override
  public FixerInfo getFixerInfo() {
    // Builds and caches the FixerInfo on first use, the same way as the other fixers.
    if (fixerInfo == null) {
      FixerInfo fixerInfo = new FixerInfo();
      fixerInfo.type = DefectFixerType4Java.PARAMETER_ASSIGNMENT;
      fixerInfo.description = DefectFixerType4Java.PARAMETER_ASSIGNMENT.getDescription();
      this.fixerInfo = fixerInfo;
    }
    return this.fixerInfo;
  }
}
