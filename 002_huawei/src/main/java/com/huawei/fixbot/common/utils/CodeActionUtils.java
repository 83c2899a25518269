/*
 * Reads and edits the first diagnostic attached to an LSP4J CodeAction: its code as rule name, its
 * source as tool name, its message and its start line. From these it gets a rule id, the source
 * line or the enclosing function. Each method that walks this chain catches the exceptions raised
 * when the diagnostics list is null or empty or a link is null. It then returns an empty string,
 * or null for the source line, so callers get a value instead of an exception.
 */
package com.huawei.fixbot.common.utils;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.mergekey.FunctionRange;

import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;

public class CodeActionUtils {
    private static final Logger LOGGER = LogManager.getLogger(CodeActionUtils.class);

    /**
     * getCode() is an LSP4J Either, and getLeft() gives its string side; a code stored as a number
     * has no left side, so getLeft() returns null for it.
     */
    public static String getRuleNameFromCodeAction(CodeAction codeAction) {
        try {
            return codeAction.getDiagnostics().get(0).getCode().getLeft();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            LOGGER.warn("Error when getting rulename, exception:{}, codeaction:{}", e.getMessage(), codeAction);
            return "";
        }
    }

    /**
     * Gives the diagnostic's source and code to the document service, which resolves them for the
     * language. Without a first diagnostic, both values are empty strings and the service decides
     * what those map to.
     */
    public static String getRuleIdFromCodeAction(BaseTextDocumentService textDocumentService, CodeAction ca, Language language) {
        String ruleName = getRuleNameFromCodeAction(ca);
        String toolSource = getToolNameFromCodeAction(ca);
        return textDocumentService.getRuleId(toolSource, ruleName, language);
    }

    public static String getMessageFromCodeAction(CodeAction codeAction) {
        try {
            return codeAction.getDiagnostics().get(0).getMessage();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            LOGGER.warn("Error when getting message, exception:{}, codeaction:{}", e.getMessage(), codeAction);
            return "";
        }
    }

    private static String getToolNameFromCodeAction(CodeAction codeAction) {
        try {
            return codeAction.getDiagnostics().get(0).getSource();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            LOGGER.warn("Error when getting rulename, exception:{}, codeaction:{}", e.getMessage(), codeAction);
            return "";
        }
    }

    /**
     * The diagnostic's start line goes unchanged to StringUtil.getLineContent. If that returns an
     * empty Optional, get() throws NoSuchElementException, which is caught below and gives null.
     */
    @Nullable
    public static String getMainBuggyCodeFromCodeAction(String code, CodeAction codeAction) {
        try {
            int startLine = codeAction.getDiagnostics().get(0).getRange().getStart().getLine();
            return StringUtil.getLineContent(code, startLine).get();
        } catch (IndexOutOfBoundsException | NullPointerException | NoSuchElementException e) {
            return null;
        }
    }

    public static String getFunctionNameFromCodeAction(CodeAction codeAction, List<FunctionRange> functionList) {
        try {
            String functionName = "";
            int startLine = codeAction.getDiagnostics().get(0).getRange().getStart().getLine();
            for (FunctionRange functionRange : functionList) {
                if (functionRange.getStartLine() <= startLine && startLine <= functionRange.getEndLine()) {
                    functionName = functionRange.getName() + "()";
                    break;
                }
            }

            return functionName;
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return "";
        }
    }

    /**
     * setCode(String) stores the rule name as the string side of the code Either. Without a first
     * diagnostic nothing changes and only a warning is logged.
     */
    public static void setRuleNameOfCodeAction(CodeAction codeAction, String ruleName) {
        try {
            codeAction.getDiagnostics().get(0).setCode(ruleName);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            LOGGER.warn("Error when setting rulename, exception:{}, codeaction:{}", e.getMessage(), codeAction);
        }
    }
}
