package com.huawei.codebot.framework;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the output of a child process, line by line, to a print stream on its own thread, so the
 * child never blocks on a full pipe. Callers start it, wait for the process, then join it.
 */
public class StreamGobbler extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(StreamGobbler.class);

    private final InputStream inputStream;

    private final PrintStream printStream;

    public StreamGobbler(InputStream inputStream, PrintStream printStream) {
        this.inputStream = inputStream;
        this.printStream = printStream;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                printStream.println(line);
            }
        } catch (IOException e) {
            logger.debug("stream closed while copying tool output: {}", e.getMessage());
        }
    }
}
