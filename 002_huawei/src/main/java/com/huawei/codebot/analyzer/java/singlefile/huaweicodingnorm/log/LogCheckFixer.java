/*
 * Shared base for catch-block log checks, driven by a map from lowercased receiver text to
 * lowercased level method names. getParamConfigMap builds that map from a comma-separated config
 * string. validateLog walks a catch body's direct expression statements and asks isWarnLevel about
 * each method call. isWarnLevel consults the map first, then falls back to a name-based test for
 * receivers that look like loggers. validateLog returns true when no such call is found.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.log;

import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

public abstract class LogCheckFixer extends JavaGenericDefectFixer {
    /**
     * The result is false when the body is null or any direct call matches; it is true otherwise,
     * including for an empty catch block.
     */
    protected boolean validateLog(CatchClause node, Map<String, List<String>> map) {
        Block bodyBlock = node.getBody();
        if (bodyBlock == null) {
            return false;
        }

        // Only top-level statements of the catch body are kept, so a log call nested inside an if
        // or inner block is not seen.
        List<ASTNode> statements = bodyBlock.statements();
        statements = statements.stream().filter(x -> x instanceof ExpressionStatement).collect(
            Collectors.toList());

        for (Object astNode:statements) {
            ExpressionStatement expressionStatement = (ExpressionStatement) astNode;
            Expression expression = expressionStatement.getExpression();
            if (!(expression instanceof MethodInvocation)) {
                continue;
            }

            MethodInvocation methodInvocation = (MethodInvocation) expression;
            if (isWarnLevel(methodInvocation,map)) {
                return false;
            }
        }
        return true;
    }

    protected boolean isWarnLevel(MethodInvocation methodInvocation, Map<String, List<String>> map) {
        // Only a plain or dotted-name receiver yields a key; this.log.warn(...) or
        // getLogger().warn(...) leaves methodName null, and the result is false.
        Expression methodExpression = methodInvocation.getExpression();
        String methodName = null;
        if (methodExpression instanceof SimpleName) {
            methodName = ((SimpleName) methodExpression).getIdentifier().toLowerCase(Locale.US);
        } else if (methodExpression instanceof QualifiedName){
            methodName = ((QualifiedName) methodExpression).getFullyQualifiedName().toLowerCase(Locale.US);
        }

        boolean isValidated = false;
        if (methodName != null) {
            if (map.containsKey(methodName)) {
                String levelName = methodInvocation.getName().getIdentifier().toLowerCase(Locale.US);
                List<String> valueList = map.get(methodName);
                // The level match is exact after lowercasing, so with map {"log": ["warn"]},
                // LOG.Warn(...) matches but LOG.warning(...) does not.
                isValidated = valueList.stream().anyMatch(x ->  x.equals(levelName));
                if (isValidated) {
                    return true;
                }
            }

            // A receiver ending in "logger" or "log" is judged by the method name even when the
            // map has no entry for it. "LOG.e(...)" and "logger.warn(...)" both count.
            if (methodName.endsWith("logger") || methodName.endsWith("log")) {
                String levelName = methodInvocation.getName().getIdentifier().toLowerCase(Locale.US);
                return levelName.endsWith("error") || levelName.endsWith("warn")
                        || levelName.equals("e") || levelName.endsWith("w");
            }

        }
        return false;
    }

    /**
     * Each comma-separated entry is split at dots: the last part becomes the value and the rest
     * the key, e.g. "org.Log.warn,LOG.error" yields {"org.log": ["warn"], "log": ["error"]}.
     */
    protected Map getParamConfigMap(String paramConfig) {
        Map<String, List<String>> map = new HashMap<>();
        String[] paramConfigArray = paramConfig.split(",");
        for (String param:paramConfigArray) {
            String[] expressionArray = param.split("\\.");
            StringBuilder keyStringBuilder  = new StringBuilder(expressionArray[0]);
            // An entry without a dot, such as "warn", has a single part, so it becomes both key
            // and value. Spaces are not trimmed, so " LOG.error" is keyed as " log".
            String value = expressionArray[expressionArray.length - 1];
            if (expressionArray.length > 2) {
                for (int i = 1; i < expressionArray.length - 1; i++) {
                    keyStringBuilder.append(".");
                    keyStringBuilder.append(expressionArray[i]);
                }
            }
            String key = keyStringBuilder.toString().toLowerCase(Locale.US);
            value = value.toLowerCase(Locale.US);

            List<String> valueList = new ArrayList<>();
            // Repeated keys accumulate, so "LOG.warn,LOG.error" gives "log" the list ["warn",
            // "error"].
            if (map.containsKey(key)) {
               valueList = map.get(key);
            }
            valueList.add(value);
            map.put(key, valueList);
        }

        return map;
    }
}
