// Stand-in for the devspore tool SDK (com.huaweicloud.devspore.tools.jetbrains): path helpers shared by the
// stand-in file tools; paths are taken relative to the project folder and must stay inside it.
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;

final class ProjectPaths {
    private ProjectPaths() {
    }

    /**
     * Resolves a tool path against the project folder.
     *
     * @return the normalized path, or null when it leaves the project folder
     */
    static Path resolve(Project project, String path) {
        Path base = Paths.get(project.getBasePath()).toAbsolutePath().normalize();
        if (path == null || path.isBlank()) {
            return base;
        }
        Path target = Paths.get(path);
        target = (target.isAbsolute() ? target : base.resolve(target)).normalize();
        return target.startsWith(base) ? target : null;
    }

    static String outside(String path) {
        return "Error: the path " + path + " is outside the project folder.";
    }
}
