/*
 * A thread that reads an input stream line by line in the platform default charset and keeps every
 * line in a list. Reading ends at end of stream or on an IOException. Then run marks the gobbler
 * stopped and wakes any waiters, and getContent blocks until that happens before returning the
 * list. The thread must be started, or getContent waits forever.
 */
package com.huawei.codebot.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamGobbler extends Thread {

    private InputStream inputStream;
    private String streamType;
    private static final Logger logger = LoggerFactory.getLogger(StreamGobbler.class);
    private ArrayList<String> result;
    private volatile boolean isStopped;

    public StreamGobbler(InputStream inputStream, String streamType) {
        this.inputStream = inputStream;
        this.streamType = streamType;
        this.result = new ArrayList<>();
        this.isStopped = false;
    }

    /**
     * Consumes the input stream and collects the lines read.
     */
    @Override
    public void run() {
        try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.defaultCharset());
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                result.add(line);
            }

        } catch (IOException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to successfully consume and display the input stream of type " + this.streamType
                        + ".", ex);
            }
        } finally {
            notifyThread();
        }
    }

    private synchronized void notifyThread() {
        isStopped = true;
        notifyAll();
    }

    public synchronized List<String> getContent() {
        while (!isStopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt is only printed and the loop keeps waiting. getContent therefore
                // does not return early, and the interrupt status is not restored.
                e.printStackTrace();
            }
        }
        return result;
    }

}
