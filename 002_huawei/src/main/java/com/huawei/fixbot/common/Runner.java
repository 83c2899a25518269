/*
 * Base for checkers that produce a result of type T. Subclasses supply run and setConfiguration,
 * while the shared helpers start a check command as a child process, read its SARIF output into
 * CodeActions through SarifAdapter, and rewrite each action's edits so they target the LSP
 * document URI. Both public parse overloads pass checkerRuleIdMap to the adapter. uri and cacheUri
 * only hold values given through their setters.
 */
package com.huawei.fixbot.common;

import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

public abstract class Runner<T> {
    private static final Logger LOGGER = LogManager.getLogger(Runner.class);
    protected JsonConfiguration jsonConfiguration = null;
    protected String uri;
    protected String cacheUri;
    //checker规则ID的hash表
    protected HashMap<String, String> checkerRuleIdMap = new HashMap<>();

    public abstract T run();

    public abstract void setConfiguration(JsonConfiguration jsonConfiguration);

    /**
     * Appends lines with their terminators dropped, so multi-line input becomes a single line of
     * text. On IOException the text read so far is returned. The reader uses the platform default
     * charset, unlike the UTF-8 reader in drainErrorStream.
     */
    protected String read(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            LOGGER.error("read process data error: {}", e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Reads the child's error stream on a thread of its own, so that a full error pipe cannot stall
     * the child while its output is read.
     */
    protected static void drainErrorStream(Process process) {
        Thread drainer = new Thread(() -> {
            try (InputStream errorStream = process.getErrorStream();
                BufferedReader errorReader = new BufferedReader(
                    new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = errorReader.readLine()) != null) {
                    LOGGER.debug(line);
                }
            } catch (IOException e) {
                LOGGER.debug("process error stream closed.");
            }
        });
        // As a daemon, this thread cannot keep the JVM running if the child never closes its error
        // stream.
        drainer.setDaemon(true);
        drainer.start();
    }

    /**
     * Runs the generated command string through Runtime.exec, which splits it on whitespace. If
     * exec fails, the list is empty. If waitFor is interrupted, the list that was already parsed
     * is returned.
     */
    protected List<CodeAction> getCodeActions(Command command, String uri) {
        List<CodeAction> codeActions = new ArrayList<>();
        try {
            //执行代码检查命令
            Process codeCheckProcess = Runtime.getRuntime().exec(command.generate());
            drainErrorStream(codeCheckProcess);
            //解析代码检查的结果，得到List<CodeAction>
            codeActions = parse(codeCheckProcess.getInputStream(), command, uri);
            // Waits only after stdout has been read to its end. Waiting first could leave the
            // child blocked on a full output pipe while this thread blocks in waitFor.
            codeCheckProcess.waitFor();
            return codeActions;
        } catch (IOException e) {
            LOGGER.error("error occurred while execute code check.");
            return codeActions;
        } catch (InterruptedException e) {
            LOGGER.error("error occurred while execute code check.");
            // Restores the interrupt flag so that code higher up can still see the interruption.
            Thread.currentThread().interrupt();
            return codeActions;
        }
    }

    /**
     * The checked file's URI goes to the adapter together with the LSP uri, and the private parse
     * then re-keys the resulting edits to lspUri.
     */
    protected List<CodeAction> parse(InputStream inputStream, Command command, String lspUri) throws IOException {
        // get CodeActions
        return parse(new SarifAdapter().parse(inputStream, lspUri,
                command.getCheckedFile().toURI().toString(), checkerRuleIdMap), lspUri);
    }

    /**
     * Same as the stream overload, but takes SARIF text directly and also passes the "CodeCheck"
     * label.
     */
    protected List<CodeAction> parse(String sarifJson, Command command, String lspUri) throws IOException {
        // get CodeActions
        return parse(new SarifAdapter().parse(sarifJson, lspUri,
                command.getCheckedFile().toURI().toString(), checkerRuleIdMap, "CodeCheck"), lspUri);
    }

    /**
     * Changes each action in place and returns the same objects. Every action must have an edit
     * with a non-null changes map. Each entry is put under lspUri, so with several entries only
     * the last one in HashMap iteration order is kept. For example, {fileA:[e1], fileB:[e2]}
     * becomes {lspUri:[e2]} if fileB comes last.
     */
    private List<CodeAction> parse(List<CodeAction> srcCodeActions, String lspUri) {
        return srcCodeActions.stream().peek(codeAction -> {
            WorkspaceEdit edit = codeAction.getEdit();
            Set<Map.Entry<String, List<TextEdit>>> entries = edit.getChanges().entrySet();
            Map<String, List<TextEdit>> changes = new HashMap<>();
            for (Map.Entry<String, List<TextEdit>> entry : entries) {
                changes.put(lspUri, entry.getValue());
            }
            edit.setChanges(changes);
            codeAction.setEdit(edit);
        }).collect(Collectors.toList());
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setCacheUri(String cacheUri) {
        this.cacheUri = cacheUri;
    }
}
