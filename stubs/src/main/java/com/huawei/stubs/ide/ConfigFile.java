// Stand-in internals for the IntelliJ Platform: one file of the IDE's configuration folder, read at start and written on each change.
package com.huawei.stubs.ide;

import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** Key-value pairs kept in {@code <config folder>/options/<name>}, so they outlast the process as the IDE's do. */
public final class ConfigFile {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("ConfigFile");

    private final Path file;
    private final Properties values = new Properties();

    public ConfigFile(String name) {
        file = Paths.get(PathManager.getConfigPath(), "options", name);
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            values.load(in);
        } catch (IOException e) {
            // nothing saved yet
        }
    }

    public synchronized String get(String key) {
        return values.getProperty(key);
    }

    /** Sets (null: removes) a value and writes the file. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                values.store(out, null);
            }
        } catch (IOException e) {
            LOG.warning("can't save " + file + ": " + e);
        }
    }
}
