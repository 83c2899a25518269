/*
 * Starts the CodeArts language server over standard input and output and blocks until the JSON-RPC
 * connection ends. startServer wraps every incoming message consumer, builds a bounded thread pool
 * for request handling, builds the server, connects it to the client proxy and then waits on the
 * listening future.
 */
package com.huawei.fixbot.server.codearts.launcher;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.huawei.fixbot.common.lsp.BaseLanguageServer;
import com.huawei.fixbot.common.utils.EnvPropertiesKey;
import com.huawei.fixbot.common.utils.EnvUtils;
import com.huawei.fixbot.server.codearts.lsp.CodeArtsLspServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

public class CodeArtsLSLauncher {
    private static final Logger LOGGER = LogManager.getLogger(CodeArtsLSLauncher.class);

    public static void main(String[] args) {
        LOGGER.info(" start the language server with version:{}", EnvUtils.getProperty(EnvPropertiesKey.FIXBOT_SERVER_VERSION));
        startServer(System.in, System.out);
    }

    /**
     * Lets the checked exceptions from waiting on the listening future escape without a throws
     * clause.
     */
    @SneakyThrows
    private static void startServer(InputStream in, OutputStream out) {
        // echoes every json-rpc message to stderr before handling it
        UnaryOperator<MessageConsumer> wrapper = consumer -> {
                             // Messages go to stderr because stdout carries the protocol stream
                             // itself, and extra text there would corrupt it.
                             MessageConsumer result = message -> {
                                 System.err.println(message);
                                 consumer.consume(message);
                             };
                             return result;
                         };

        int nThreads = Runtime.getRuntime().availableProcessors();
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("json-rpc-pool-%d")
            .build();
        // Example: with 8 processors the pool keeps 8 core threads and may grow to 16.
        int maximumPoolSize = nThreads * 2;
        long keepAliveTime = 0L;
        LOGGER.info("ExecutorService info: corePoolSize {},maximumPoolSize {}", nThreads, maximumPoolSize);
        // Extra threads beyond the core count start only once the 1024-slot queue is full, and
        // they end as soon as they are idle because keep-alive is zero. After that, new tasks are
        // rejected with RejectedExecutionException.
        ExecutorService pool = new ThreadPoolExecutor(nThreads, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1024),
            namedThreadFactory,
            new ThreadPoolExecutor.AbortPolicy());
        BaseLanguageServer languageServer = getLanguageServer();
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(languageServer, in, out, pool, wrapper);
        LanguageClient client = launcher.getRemoteProxy();
        // The client proxy must be handed to the server before listening starts, so the server can
        // send to the client as soon as requests arrive.
        languageServer.connect(client);
        Future<?> startListening = launcher.startListening();
        // Blocks the main thread until listening stops, which keeps the process alive for the
        // whole session.
        startListening.get();
    }

    private static BaseLanguageServer getLanguageServer() {
        return new  CodeArtsLspServer.Builder().build();
    }

}
