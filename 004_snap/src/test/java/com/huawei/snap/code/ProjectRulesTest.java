/*
 * Tests start one chat host on a temporary project that holds rules a (Always) and c (Manual),
 * each with an entry in metadata.properties. Each test runs a Callable inside the plug-in's loader
 * through runInPlugin and checks the string it returns, mostly the metadata file's text. All tests
 * share that host and project, so files one test writes stay in place for the others.
 */
package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.stubs.ide.ProjectImpl;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A project's rule metadata stays right: a rule file whose name is taken does not stop the others of the same change
 * from being entered, a rule moved into a sub-folder keeps its entry, and each open project keeps its own keys.
 */
class ProjectRulesTest {
    /**
     * The path is appended to the project path as a string, so its leading slash acts as the
     * separator; the same text forms the filePath values that the tests match literally.
     */
    private static final String RULES = "/.codemate/complex_code_task/expertises";

    private static ChatTestHost test;

    @BeforeAll
    static void start() throws Exception {
        // rules "a" (always applied) and "c" are entered
        Path project = Files.createTempDirectory("rule-project");
        // Creates RULES/sub, so folder is the sub-folder; resolveSibling then writes a.mdc, c.mdc
        // and metadata.properties one level up, in RULES itself.
        Path folder = Files.createDirectories(Path.of(project + RULES, "sub"));
        Files.writeString(folder.resolveSibling("a.mdc"), "Use tabs.");
        Files.writeString(folder.resolveSibling("c.mdc"), "Use tabs.");
        Files.writeString(folder.resolveSibling("metadata.properties"), "projectExpert=[{\"filePath\":\"" + RULES
            + "/a.mdc\",\"name\":\"a\",\"triggerType\":\"Always\"},{\"filePath\":\"" + RULES
            + "/c.mdc\",\"name\":\"c\",\"triggerType\":\"Manual\"}]");
        test = ChatTestHost.start(project);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void rulesAreEnteredBesideOneWithATakenName() throws Exception {
        String metadata = test.runInPlugin(AddRules.class);
        assertTrue(metadata.contains("\"name\":\"d\""), metadata);
        // The limit of -1 keeps trailing empty pieces, so pieces minus one counts the matches even
        // when the last one ends the text: "xc" split on "c" gives two pieces, hence 1.
        assertEquals(1, metadata.split("\"name\":\"c\"", -1).length - 1, metadata);
    }

    @Test
    void ruleMovedIntoASubfolderKeepsItsEntry() throws Exception {
        String metadata = test.runInPlugin(MoveRule.class);
        assertTrue(metadata.contains("\"filePath\":\"" + RULES + "/sub/a.mdc\""), metadata);
        assertTrue(metadata.contains("\"triggerType\":\"Always\""), metadata);
        // RULES + "/a.mdc" is not a substring of the new sub/a.mdc path, so this fails only if the
        // old entry is left behind.
        assertFalse(metadata.contains(RULES + "/a.mdc"), metadata);
    }

    @Test
    void eachProjectKeepsItsOwnRules() throws Exception {
        // [1] and [2] are each project's own value, null is what two read before setting its own,
        // and 2 shows that two's other key survived.
        assertEquals("[1] [2] null 2", test.runInPlugin(TwoProjects.class));
    }

    /** Runs inside the plug-in's loader: two projects' rule metadata, set and read one after the other. */
    public static class TwoProjects implements Callable<String> {
        @Override
        public String call() throws Exception {
            ProjectExpertState one = ProjectExpertState.getInstance(
                new ProjectImpl(Files.createTempDirectory("one"), null));
            ProjectExpertState two = ProjectExpertState.getInstance(
                new ProjectImpl(Files.createTempDirectory("two"), null));
            one.setValue("projectExpert", "[1]");
            two.setValue("other", "2");
            // Read before two sets projectExpert, so null here shows that one's value is not
            // visible through two.
            String read = two.getValue("projectExpert");
            two.setValue("projectExpert", "[2]");
            return one.getValue("projectExpert") + " " + two.getValue("projectExpert") + " " + read + " "
                + two.getValue("other");
        }
    }

    /** Runs inside the plug-in's loader: writes sub/c.mdc (a name already entered) and d.mdc, then refreshes. */
    public static class AddRules implements Callable<String> {
        @Override
        public String call() throws Exception {
            Path folder = Path.of(CompletionTestHost.project().getBasePath() + RULES);
            Files.writeString(folder.resolve("sub/c.mdc"), "Use spaces.");
            Files.writeString(folder.resolve("d.mdc"), "Name tests well.");
            // With false the refresh runs synchronously, so the IDE has seen both new files before
            // the metadata is read.
            LocalFileSystem.getInstance().refresh(false);
            return Files.readString(folder.resolve("metadata.properties"));
        }
    }

    /** Runs inside the plug-in's loader: moves a.mdc into sub/, with the IDE's move event around the move. */
    public static class MoveRule implements Callable<String> {
        @Override
        public String call() throws Exception {
            Path folder = Path.of(CompletionTestHost.project().getBasePath() + RULES);
            String from = folder.resolve("a.mdc").toString();
            String to = folder.resolve("sub/a.mdc").toString();
            // Built before the move, because findFileByPath needs a.mdc still at its old place.
            VFileMoveEvent move = new VFileMoveEvent(this, LocalFileSystem.getInstance().findFileByPath(from), from, to);
            List<AsyncFileListener.ChangeApplier> appliers = new ArrayList<>();
            // Every async listener prepares the change before the file moves on disk, and its
            // applier runs afterwards, the order the IDE itself follows.
            for (Object listener : PluginRegistry.getInstance().getExtensionInstances("com.intellij.vfs.asyncListener")) {
                appliers.add(((AsyncFileListener) listener).prepareChange(List.of(move)));
            }
            Files.move(Path.of(from), Path.of(to));
            for (AsyncFileListener.ChangeApplier applier : appliers) {
                // A listener returns null from prepareChange when it has nothing to apply.
                if (applier != null) {
                    applier.afterVfsChange();
                }
            }
            return Files.readString(folder.resolve("metadata.properties"));
        }
    }
}
