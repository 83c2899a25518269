/*
 * Flags catch blocks that have no statements and give no reason for staying empty. A catch is
 * excused when it catches IOException in a try whose top-level statements mention ".close()", when
 * it holds a comment with real text, or when its type name contains IGNORE in any case. A Javadoc
 * comment inside the block raises its own defect instead, and then the empty-catch defect is not
 * added. All reports point at the start of the catch clause.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.TryStatement;

/**
 * 空的catch块
 */
public class EmptyCatchFixer extends JavaGenericDefectFixer {
    /**
     * Every try statement, nested ones included, is passed to checkEmptyCatch.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TryStatement node) {
                checkEmptyCatch(javaClass, compilationUnit, node);
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    /**
     * 检测空的catch块
     */
    private void checkEmptyCatch(JavaClass javaClass, CompilationUnit compilationUnit, TryStatement tryStatement) {
        //包含.close()的语句
        boolean hasClose = tryStatement.getBody().statements().stream().anyMatch(stt -> stt.toString().contains(".close()"));
        // hasClose looks only at the try body's direct statements and matches their text, so a
        // close() call inside an if block in the try does not count; the flag applies to every
        // catch of this try.
        tryStatement.catchClauses().forEach(node -> {
            CatchClause catchClause = (CatchClause) node;
            //Catch块有非空语句，检测下一个
            if (CollectionUtils.isNotEmpty(catchClause.getBody().statements())) {
                return;
            }
            //catch IOException 可以忽略的情况
            if (catchClause.getException().getType().toString().equals("IOException") && hasClose) {
                return;
            }
            //注释验证
            boolean validation = validateCommentInCatchBlock(javaClass, compilationUnit, catchClause);
            // A true result also covers the case where a Javadoc defect was just saved, so the
            // same clause is never reported twice.
            if (validation) {
                return;
            }
            // 如果异常类型名带有IGNORE，也不处理
            String typeName = catchClause.getException().getType().toString();
            // Locale.ROOT keeps the upper-casing independent of the default locale; under a
            // Turkish locale "i" would otherwise map to a dotted capital and miss the match.
            // Example: a caught type named IgnoredException is skipped.
            if (typeName.toUpperCase(Locale.ROOT).contains("IGNORE")) {
                return;
            }
            String message = "Do not ignore exception with empty catch block, or catch block can have none-empty single line comments or multiline comments.";
            saveDefectInstance(compilationUnit, catchClause, message);
        });
    }

    /**
     * Returns true when a Javadoc or a comment with text lies inside the block, and false when the
     * block holds no comments or only blank ones.
     */
    private boolean validateCommentInCatchBlock(JavaClass javaClass, CompilationUnit compilationUnit, CatchClause catchClause) {
        Block block = catchClause.getBody();
        List<ASTNode> commentList = compilationUnit.getCommentList();
        // 过滤掉非在catch块里的注释
        commentList = commentList.stream().filter(x -> x.getStartPosition() > block.getStartPosition() && x.getStartPosition() + x.getLength() < block.getStartPosition() + block.getLength()).collect(Collectors.toList());
        // Only comments lying strictly between the block's start and end offsets remain, so
        // comments outside the braces are ignored; a Javadoc among them is reported at once and
        // counts as a reason, whatever other comments exist.
        if (commentList.stream().anyMatch(x -> x instanceof Javadoc)) {
            String message = "Do not use javadoc comments within catch block. Use single line comments or multiline comments instead.";
            saveDefectInstance(compilationUnit, catchClause, message);
            return true;
        }
        if (CollectionUtils.isEmpty(commentList)) {
            return false;
        }
        // One comment with text is enough; getRawSignature supplies each comment's source text.
        for (ASTNode astNode : commentList) {
            String comment = JavaCodeUtils.getRawSignature(javaClass, astNode);
            if (comment.replace("/*", "").replace("*/", "").trim().length() > 0 && comment.replace("//", "").trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places the defect at the catch keyword, with the 0-based JDT column shifted to 1-based.
     */
    private void saveDefectInstance(CompilationUnit compilationUnit, CatchClause catchClause, String message) {
        int bugLineNum = compilationUnit.getLineNumber(catchClause.getStartPosition());
        int bugColumnNum = compilationUnit.getColumnNumber(catchClause.getStartPosition()) + 1;
        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        instance.setMessage(message);
        saveDefectInstance(instance);
    }

    /**
     * Lazily creates the rule's FixerInfo and caches it in the inherited field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.EMPTY_CATCH;
            fixerInfo.description = DefectFixerType4Java.EMPTY_CATCH.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
