// Stand-in for the IntelliJ Platform's com.intellij.psi.search.FilenameIndex: finds files by name (here by walking the project folder).
package com.intellij.psi.search;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.intellij.openapi.vfs.VirtualFile;

public final class FilenameIndex {
    private FilenameIndex() {
    }

    public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
        List<VirtualFile> result = new ArrayList<>();
        Path root = Paths.get(scope.getProject().getBasePath());
        try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> p.getFileName() != null && p.getFileName().toString().equals(name))
                .filter(p -> !p.toString().contains(File.separator + ".git" + File.separator))
                .forEach(p -> result.add(VirtualFile.of(p)));
        } catch (IOException | UncheckedIOException e) {
            // an unreadable folder ends the walk with what was found
        }
        return result;
    }
}
