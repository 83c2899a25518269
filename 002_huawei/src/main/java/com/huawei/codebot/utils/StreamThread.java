/*
 * Runs one stream job on its own thread, picked by which constructor set a field: closing an
 * output stream, closing an error stream, or reading an input stream as UTF-8 lines into the
 * caller's list.
 */
package com.huawei.codebot.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class StreamThread extends Thread {
    InputStream inputStream;
    InputStream errorStream;
    OutputStream outputStream;
    List<String> returnStrs;

    public StreamThread(InputStream errorStream) {
        this.errorStream = errorStream;
    }

    StreamThread(InputStream inputStream, List<String> returnStrs) {
        this.inputStream = inputStream;
        this.returnStrs = returnStrs;
    }

    StreamThread(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void run() {
        try {
            if (outputStream != null) {
                outputStream.close();
            } else if (errorStream != null) {
                errorStream.close();
            } else {
                // try-with-resources closes the reader and the wrapped input stream when reading
                // ends.
                try (BufferedReader bs = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = bs.readLine()) != null) {
                        returnStrs.add(line);
                    }
                }
            }
        } catch (IOException e) {
            // Failures are printed and swallowed, so lines read before an error stay in the list.
            e.printStackTrace();
        }
    }
}
