/*
 * Receives events from JavaAnalyzerHub as an Observer. A notification carrying an ASTNode goes to
 * analyze, and one with a null argument goes to postAnalyze. Notifications from other observables
 * or with other arguments are ignored.
 */
package com.huawei.codebot.analyzer.java.crossfile.global;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.jdt.core.dom.ASTNode;

public abstract class JavaAnalyzer implements Observer {
    @Override
    public void update(Observable obj, Object arg) {
        if (obj instanceof JavaAnalyzerHub && arg == null ) {
            postAnalyze((JavaAnalyzerHub) obj);
        }
        if (obj instanceof JavaAnalyzerHub && arg instanceof ASTNode) {
            analyze((JavaAnalyzerHub)obj, (ASTNode)arg);
        }
    }

    public abstract void analyze(JavaAnalyzerHub javaAnalyzerHub, ASTNode node);

    public abstract void postAnalyze(JavaAnalyzerHub javaAnalyzerHub);
}
