/*
 * Reports each System.gc() call found inside a loop or lambda. A first visitor pass collects every
 * for, enhanced-for, while and do statement and every lambda expression in the compilation unit,
 * nested ones included. A second pass visits each collected node's subtree and hands every method
 * call in it to checkLoopGC. That check saves a defect at the call's start position, and the
 * defects are returned once both passes finish.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.performance;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * 禁止在循环或lambda中调用System.gc()
 */
public class LoopGCFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Collecting first and scanning afterwards keeps the loop test simple: any call reached
        // from a collected node lies inside that loop or lambda.
        List<ASTNode> nodes = new ArrayList<>();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ForStatement node) {
                nodes.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(EnhancedForStatement node) {
                nodes.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(WhileStatement node) {
                nodes.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(DoStatement node) {
                nodes.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(LambdaExpression node) {
                nodes.add(node);
                return super.visit(node);
            }
        });
        // accept visits the collected node itself and all its descendants, so a call in a loop
        // header or condition is checked as well as one in the body.
        nodes.forEach(node -> {
            node.accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodInvocation node) {
                    checkLoopGC(compilationUnit, node);
                    return super.visit(node);
                }
            });
        });
        return getCurrentFileDefectInstances();
    }

    private void checkLoopGC(CompilationUnit compilationUnit, MethodInvocation node){
        // Compares the printed form of the whole call, so only the exact text System.gc() matches;
        // java.lang.System.gc() or Runtime.getRuntime().gc() print differently and are not
        // reported.
        if (node.toString().equals("System.gc()")) {
            int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            // Adds one to JDT's zero-based column; the line number is already one-based.
            int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(
                    bugLineNum, bugLineNum, bugColumnNum);
            saveDefectInstance(instance);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first use and cached in the inherited field through this.fixerInfo.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LOOP_GC;
            fixerInfo.description = DefectFixerType4Java.LOOP_GC.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
