/*
 * Starts a language server that talks over standard input and output. main logs the configured
 * server version and then calls startServer. startServer builds a bounded thread pool and creates
 * the server through SnapPostprocessLspServer.Builder. It binds the server to an LSP4J launcher,
 * connects the server to the remote client proxy before listening begins, and blocks until the
 * listening future completes.
 */
package com.huawei.fixbot.snap.postprocess.launcher;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.huawei.fixbot.common.lsp.BaseLanguageServer;
import com.huawei.fixbot.common.utils.EnvPropertiesKey;
import com.huawei.fixbot.common.utils.EnvUtils;
import com.huawei.fixbot.snap.postprocess.lsp.SnapPostprocessLspServer;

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

/**
 * SnapPostprocessLauncher 启动程序
 */
public class SnapPostprocessLauncher {
    private static final Logger LOGGER = LogManager.getLogger(SnapPostprocessLauncher.class);

    /**
     * 服务启动方法
     *
     * @param args 启动参数
     */
    public static void main(final String[] args) {
        LOGGER.info(" start the language server with version:{}",
                EnvUtils.getProperty(EnvPropertiesKey.FIXBOT_SERVER_VERSION));
        // Does not return while the server is listening, because startServer waits on the listener
        // future.
        startServer(System.in, System.out);
    }

    /**
     * 开启FixBotJSON通讯服务
     *
     * @param in  InputStream
     * @param out OutputStream
     */
    @SneakyThrows
    private static void startServer(InputStream in, OutputStream out) {
        // 增加消息回调封装
        UnaryOperator<MessageConsumer> wrapper = consumer -> message -> {
            // 可以在这里 对message 做特殊处理
            // 特殊处理包括: 日志或者更改消息内容
            consumer.consume(message);
        };
        // 增加线程池
        int nThreads = Runtime.getRuntime().availableProcessors();
        // Threads are named json-rpc-pool-0, json-rpc-pool-1 and so on, which makes them easy to
        // tell apart in logs and thread dumps.
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("json-rpc-pool-%d").build();
        int maximumPoolSize = 200;
        long keepAliveTime = 0L;
        // Core size is the CPU count and the queue holds 1024 tasks. Threads beyond the core size
        // start only once the queue is full, and a keep-alive of 0 ends them as soon as they are
        // idle. With 8 CPUs, 200 running plus 1024 queued gives 1224 accepted tasks. AbortPolicy
        // then rejects the next one with RejectedExecutionException.
        ExecutorService pool = new ThreadPoolExecutor(
                nThreads,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1024),
                namedThreadFactory,
                new ThreadPoolExecutor.AbortPolicy()
        );
        BaseLanguageServer languageServer = getLanguageServer();
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(languageServer, in, out, pool, wrapper);
        LanguageClient client = launcher.getRemoteProxy();
        languageServer.connect(client);
        Future<?> startListening = launcher.startListening();
        // get() blocks the main thread. @SneakyThrows lets its checked exceptions escape without a
        // throws clause.
        startListening.get();
    }

    /**
     * 获取LanguageServer
     *
     * @return LanguageServer 服务
     */
    public static BaseLanguageServer getLanguageServer() {
        // Each call builds a new server with its own document and workspace services.
        return SnapPostprocessLspServer.Builder.build();
    }
}
