package com.huawei.fixbot.server.codearts.filter;

import com.huawei.fixbot.common.exception.FixBotUninitializedException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Reads earlier file versions from the project's own git history by running the git executable as
 * a child process.
 */
public class GitUtil{
    /**
     * get the content of the file at HEAD~1 through git
     *
     * @param projectPath absolute path of project root
     * @param fileUri     file uri
     * @return last version content, empty if it could not be read
     */
    public static Optional<String> lastFileContent(String projectPath, String fileUri) throws FixBotUninitializedException {
        // A null project path returns empty before any process is started.
        if(projectPath==null){
            return Optional.empty();
        }
        File projectFile = new File(projectPath);
        if(!projectFile.exists()||!projectFile.isDirectory()){
            return Optional.empty();
        }
        // Malformed or non-file URIs throw from URI.create or the File constructor, and nothing
        // here catches that.
        File file = new File(URI.create(fileUri));
        // Yields the path inside the project that git show expects, e.g. project /p and file
        // /p/src/a.c give src/a.c.
        String lastVersionRelativePath = getRelativePath(file, projectFile);
        ProcessBuilder builder = new ProcessBuilder("git", "-C", projectPath, "show",
            "HEAD~1" + ":" + lastVersionRelativePath);
        // Stderr is discarded so error text never blocks the child or mixes with the file content
        // read from stdout.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);

        try {
            Process process = builder.start();
            String output;
            // Stdout is drained fully before waitFor, so a large file cannot fill the pipe and
            // stall the child.
            try (InputStream in = process.getInputStream()) {
                output = new String(in.readAllBytes(), Charset.defaultCharset());
            }
            // A nonzero exit drops any partial output, e.g. when the path is absent at HEAD~1,
            // there is no parent commit or the directory is not a repository.
            if (process.waitFor() != 0) {
                return Optional.empty();
            }
            return Optional.of(output);
        } catch (IOException | InterruptedException e) {
            return Optional.empty();
        }
    }

    @Nonnull
    private static String getRelativePath(@Nonnull File relativeFile, @Nonnull File baseFile) {
        return baseFile.toPath().relativize(relativeFile.toPath()).toString();
    }

    public static void main(String[] args) throws FixBotUninitializedException {
        // Taken from a file URI like fileUri, so both name the same folder on Windows and Linux.
        String projectPath = new File(URI.create("file:///D:/code/work/clangtidy/ZMusic")).getPath();
        String fileUri = "file:///D:/code/work/clangtidy/ZMusic/source/mididevices/music_fluidsynth_mididevice.cpp";
        Optional<String> stringOptional = GitUtil.lastFileContent(projectPath, fileUri);
        if(stringOptional.isEmpty()){
            System.out.println("empty");
        }else{
            System.out.println(stringOptional.get());
        }
    }
}
