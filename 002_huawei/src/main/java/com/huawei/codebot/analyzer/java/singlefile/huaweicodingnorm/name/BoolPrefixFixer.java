/*
 * Checks that each declared boolean variable starts with an accepted prefix word. A rule option,
 * or failing that the file's imports, decides whether Android rules apply. Without them, every
 * declared boolean from one VariableVisitor pass must start with is, has, can or should. With
 * them, fields are split by modifiers into three groups. Non-static public fields are checked
 * together with all non-field variables. Static fields may also use "s", and non-static non-public
 * fields may also use "m". One prefix list is changed between the three validation calls, so their
 * order matters.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.name;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class BoolPrefixFixer extends JavaGenericDefectFixer {
  /**
   * Base prefixes; each run copies them into its own list so the constant is never modified.
   */
  private static final List<String> PREFIX = Arrays.asList("is", "has", "can", "should");
  /**
   * Read once when the fixer is created. "true" or "false", in any case, forces the mode; any
   * other value falls back to checking the file's imports.
   */
  private String androidBoolPrefix = RuleOptions.getLocalOption("BoolPrefix","IsAndroid","");
  @Override
  public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass)
      throws CodeBotRuntimeException {
    CompilationUnit compilationUnit = javaClass.getCompilationUnit();
    // Fresh per call because the Android branch appends to it and removes from it.
    List<String> prefixList = new ArrayList<>();
    PREFIX.forEach(x -> prefixList.add(x));

    boolean isAndroidFlag = getIsAndroidFlag(compilationUnit);
    // Base message without an extra prefix, used for the first Android group and for the
    // non-Android path.
    String message = getMessage(false, "");

    if (isAndroidFlag) {
      //查找定义的变量
      List<FieldDeclaration> fieldDeclarations = getFieldDeclarations(compilationUnit);
      // Variables outside field declarations, collected by a visitor that skips field subtrees;
      // the public non-static fields are then added to this list.
      List<VariableBean> excludeFieldVariableBeans = getExcludeFieldVariableBeans(
          compilationUnit);

      //1.非静态的public成员变量
      List<VariableBean> notStaticAndPublicFieldVariableBeans = getNotStaticAndPublicFieldVariableBeans(
          compilationUnit, fieldDeclarations);
      excludeFieldVariableBeans.addAll(notStaticAndPublicFieldVariableBeans);
      validateBoolPrefix(excludeFieldVariableBeans, prefixList, compilationUnit, message);

      //2.静态变量
      List<VariableBean> staticFieldVariableBeans = getStaticFieldVariableBeans(compilationUnit,
          fieldDeclarations);
      // Static fields may also begin with "s", so the message and the list both gain it.
      message = getMessage(true, "s");
      prefixList.add("s");
      validateBoolPrefix(staticFieldVariableBeans, prefixList, compilationUnit, message);

      //3.非静态及非public的成员变量
      List<VariableBean> notStaticAndNotPublicFieldVariableBeans = getNotStaticAndNotPublicFieldVariableBeans(
          compilationUnit, fieldDeclarations);
      message = getMessage(true, "m");
      // Drops the "s" just appended, which is the last element, before adding "m". Example: [is,
      // has, can, should] becomes [is, has, can, should, s] and then [is, has, can, should, m].
      prefixList.remove(prefixList.size() - 1);
      prefixList.add("m");
      validateBoolPrefix(notStaticAndNotPublicFieldVariableBeans, prefixList, compilationUnit, message);
    } else {
      VariableVisitor variableVisitor = new VariableVisitor(compilationUnit);
      compilationUnit.accept(variableVisitor);
      List<VariableBean> variableBeans = variableVisitor.getVariableBeans();
      validateBoolPrefix(variableBeans, prefixList, compilationUnit, message);
    }
    return getCurrentFileDefectInstances();
  }

  @Override
  public FixerInfo getFixerInfo() {
    if (fixerInfo == null) {
      FixerInfo fixerInfo = new FixerInfo();
      fixerInfo.type = DefectFixerType4Java.BOOL_PREFIX;
      fixerInfo.description = DefectFixerType4Java.BOOL_PREFIX.getDescription();
      this.fixerInfo = fixerInfo;
    }
    return this.fixerInfo;
  }

  private boolean getIsAndroidFlag(CompilationUnit compilationUnit){

    boolean isAndroidFlag;
    // An explicit option wins; only an unrecognized value triggers import detection.
    if("true".equalsIgnoreCase(androidBoolPrefix)){
      isAndroidFlag = true;
    } else if ("false".equalsIgnoreCase(androidBoolPrefix)){
      isAndroidFlag = false;
    }else {
      isAndroidFlag = isAndroidFramework(compilationUnit.imports());
    }
    return isAndroidFlag;
  }

  // check whether import android
  private boolean isAndroidFramework(List<ImportDeclaration> importDeclarations) {
    // True if any import starts with "android.", "androidx" or "com.android."; the androidx test
    // has no trailing dot, so any path with that leading text counts.
    return importDeclarations.stream().anyMatch(importDeclaration -> {
      String path = importDeclaration.getName().getFullyQualifiedName();
      return path.startsWith("android.") || path.startsWith("androidx") || path
          .startsWith("com.android.");
    });
  }

  /**
   * Example: getMessage(true, "m") gives "' should start with 'is', 'has', 'can', 'should' or
   * 'm'", which validateBoolPrefix prefixes with "Boolean '" and the variable name.
   */
  private String getMessage(boolean isAndroidFlag, String fix){
    String message = "' should start with 'is', 'has', 'can'";
    if (isAndroidFlag) {
      message = message + ", 'should' or '" + fix + "'";
    } else {
      message = message + " or 'should'";
    }
    return message;
  }

  //查找所有的成员变量
  private List<FieldDeclaration> getFieldDeclarations(CompilationUnit compilationUnit) {
    List<FieldDeclaration> fieldDeclarations = new ArrayList<>();
    // Collects every FieldDeclaration in the unit, including those of nested types, because
    // super.visit lets traversal continue below each field.
    compilationUnit.accept(new ASTVisitor() {
      @Override
      public boolean visit(FieldDeclaration node) {
        fieldDeclarations.add(node);
        return super.visit(node);
      }
    });
    return fieldDeclarations;
  }
  //查找静态成员变量
  private List<VariableBean> getStaticFieldVariableBeans(CompilationUnit compilationUnit, List<FieldDeclaration> fieldDeclarations) {
    List<VariableBean> variableBeans = new ArrayList<>();
    for (FieldDeclaration fieldDeclaration : fieldDeclarations) {
      // modifiers() mixes keyword modifiers with annotations; only Modifier nodes are kept before
      // testing for static.
      List<Modifier> modifiers = ((List<?>) fieldDeclaration.modifiers()).stream().filter(Modifier.class::isInstance).map(Modifier.class::cast).collect(Collectors.toList());
      if (modifiers.stream().anyMatch(x -> x.isStatic())){
        variableBeans.addAll(getVariableBeans(fieldDeclaration, compilationUnit));
      }
    }
    return variableBeans;
  }

  //查找非静态及非public的成员变量
  private List<VariableBean> getNotStaticAndNotPublicFieldVariableBeans(CompilationUnit compilationUnit, List<FieldDeclaration> fieldDeclarations) {
    List<VariableBean> variableBeans = new ArrayList<>();
    for (FieldDeclaration fieldDeclaration : fieldDeclarations) {
      List<Modifier> modifiers = ((List<?>) fieldDeclaration.modifiers()).stream().filter(Modifier.class::isInstance).map(Modifier.class::cast).collect(Collectors.toList());
      // A field with neither static nor public, including one with no modifiers at all, lands in
      // this group and may use the "m" prefix.
      if (modifiers.stream().noneMatch(x -> x.isStatic()) && modifiers.stream().noneMatch(x -> x.isPublic())){
        variableBeans.addAll(getVariableBeans(fieldDeclaration, compilationUnit));
      }
    }
    return variableBeans;
  }

  //查找非静态的public成员变量
  private List<VariableBean> getNotStaticAndPublicFieldVariableBeans(CompilationUnit compilationUnit, List<FieldDeclaration> fieldDeclarations) {
    List<VariableBean> variableBeans = new ArrayList<>();
    for (FieldDeclaration fieldDeclaration : fieldDeclarations) {
      List<Modifier> modifiers = ((List<?>) fieldDeclaration.modifiers()).stream().filter(Modifier.class::isInstance).map(Modifier.class::cast).collect(Collectors.toList());
      if (modifiers.stream().noneMatch(x -> x.isStatic()) && modifiers.stream().anyMatch(x -> x.isPublic())){
        variableBeans.addAll(getVariableBeans(fieldDeclaration, compilationUnit));
      }
    }
    return variableBeans;
  }
  //封装成variableBean
  private List<VariableBean> getVariableBeans(FieldDeclaration fieldDeclaration, CompilationUnit compilationUnit){
    List<VariableBean> variableBeans = new ArrayList<>();
    for (Object object : fieldDeclaration.fragments()) {
      if (object instanceof VariableDeclarationFragment) {
        VariableDeclarationFragment currentDeclaration = (VariableDeclarationFragment) object;
        VariableBean variableBean = new VariableBean(compilationUnit, currentDeclaration.getName(), VariableBean.Position.FIELD, fieldDeclaration.getParent(), fieldDeclaration);
        variableBean.type(fieldDeclaration.getType().toString())
            .value(currentDeclaration.getInitializer())
            .declaration(variableBean);
        variableBeans.add(variableBean);
      }
    }
    return variableBeans;
  }

  //查找非FieldDeclaration
  private List<VariableBean> getExcludeFieldVariableBeans(CompilationUnit compilationUnit){
    VariableVisitor variableVisitor = new VariableVisitor(compilationUnit){
      @Override
      public boolean visit(FieldDeclaration node) {
        // Returning false skips the whole field subtree, so fields are handled only by the
        // modifier-based groups and variables inside field initializers are not collected.
        return false;
      }
    };
    compilationUnit.accept(variableVisitor);
    return variableVisitor.getVariableBeans();
  }

  //検査前缀
  private void validateBoolPrefix(List<VariableBean> variableBeans, List<String> prefixList, CompilationUnit compilationUnit, String message) {
    // Only declaration beans whose type equals "boolean" ignoring case are checked, which covers
    // both boolean and Boolean. A name passes when the first token from getNameTokens equals one
    // of the prefixes, also ignoring case.
    variableBeans.stream()
        .filter(VariableBean::isDeclaration)
        .filter(bean -> bean.getType().equalsIgnoreCase("boolean"))
        .forEach(bean -> {
          SimpleName simpleName = bean.getSimpleName();
          String value = simpleName.getIdentifier();
          List<String> nameToken = JavaCodeUtils.getNameTokens(value);
          if (prefixList.stream()
              .noneMatch(prefix -> prefix.equalsIgnoreCase(nameToken.get(0)))) {
            // The defect is placed at the variable's name node.
            DefectInstance instance = createDefectInstance(compilationUnit, simpleName);
            instance.setMessage("Boolean '" + value + message);
            saveDefectInstance(instance);
          }
        });
  }

}
