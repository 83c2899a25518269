package com.huawei.snap.chat.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The agents' changes as the chat page keeps them: the code agent's pending file changes (staged, each accepted or
 * rejected on its own), and the story-to-code page's link to a file.
 */
class PendingChangesTest {
    private static final String MY_APP = "public class MyApp {\n    int v = 1;\n}\n";

    @Test
    void acceptingOrRejectingOneFileLeavesTheOtherPendingFileWhoseNameEndsTheSameAlone() throws Exception {
        Map<String, Object> result = AgentTestHost.run(OverlappingNames.class);
        // rejecting App.java restores App.java only; MyApp.java keeps its change and stays pending
        assertTrue(result.get("appAfterReject").toString().contains("int count = 1;"), result.toString());
        assertTrue(result.get("myAppAfterReject").toString().contains("int v = 2;"), result.toString());
        assertEquals(List.of("MyApp.java.modify"), result.get("pendingAfterReject"));
        // accepting App.java again keeps MyApp.java pending, so rejecting it later restores it
        assertEquals(List.of("MyApp.java.modify"), result.get("pendingAfterAccept"));
        assertEquals(MY_APP, result.get("myAppAfterReject2"));
        // accepting a change of a file that is not on disk makes no folder of that name
        assertFalse((Boolean) result.get("newIsFolder"));
    }

    @Test
    void aLinkWithoutMethodToAPathNotInTheProjectOpensTheFileOfThatName() throws Exception {
        assertEquals("App.java", AgentTestHost.run(LinkToFile.class).get("opened"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class OverlappingNames extends AgentScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            Files.writeString(folder.resolve("src/MyApp.java"), MY_APP, StandardCharsets.UTF_8);
            Map<String, Object> result = new HashMap<>();
            stage(write("src/App.java", "public class App {\n    int count = 9;\n}\n"),
                write("src/MyApp.java", "public class MyApp {\n    int v = 2;\n}\n"));
            result.put("pendingAfterReject", pending("clearGenerateContent", block("src/App.java")));
            result.put("appAfterReject", Files.readString(folder.resolve("src/App.java")));
            result.put("myAppAfterReject", Files.readString(folder.resolve("src/MyApp.java")));
            stage(write("src/App.java", "public class App {\n    int count = 8;\n}\n"));
            result.put("pendingAfterAccept", pending("saveGenerateContent", block("src/App.java")));
            pending("clearGenerateContent", block("src/MyApp.java"));
            result.put("myAppAfterReject2", Files.readString(folder.resolve("src/MyApp.java")));
            JSONObject sdkWrite = new JSONObject();
            sdkWrite.put("name", "Write");
            sdkWrite.put("arguments", args("file_path", folder.resolve("src/New.java").toString()));
            pending("saveGenerateContent", sdkWrite);
            result.put("newIsFolder", Files.isDirectory(folder.resolve("src/New.java")));
            return result;
        }

        private static JSONObject write(String path, String content) {
            JSONObject block = new JSONObject();
            block.put("name", "write_to_file");
            block.put("arguments", args("path", path, "content", content));
            return block;
        }

        private static JSONObject block(String path) {
            JSONObject block = new JSONObject();
            block.put("name", "write_to_file");
            block.put("arguments", args("path", path));
            return block;
        }

        /** The page's staging of the changes of an answer; waits for the pending list it is given back. */
        private void stage(JSONObject... blocks) throws InterruptedException {
            JSONObject value = args("diffViewPreview", false, "mode", "code", "blocks", List.of(blocks));
            post("stageGenerateContent", value.toJSONString());
        }

        /** Accepts (save) or rejects (clear) the change of one block; the names of the backups still pending. */
        private List<String> pending(String type, JSONObject block) throws InterruptedException {
            JSONArray files = JSON.parseArray(post(type, JSON.toJSONString(List.of(args("block", block)))));
            List<String> names = new ArrayList<>();
            files.forEach(file -> names.add(((JSONObject) file).getString("tempFilePath")
                .replaceAll(".*[/\\\\]", "")));
            return names;
        }

        private String post(String type, String value) throws InterruptedException {
            int before = page.ofType("returnGenerateFileList").size();
            send(args("type", type, "value", value).toJSONString());
            page.await(message -> page.ofType("returnGenerateFileList").size() > before, 20000);
            return page.ofType("returnGenerateFileList").get(before).getString("value");
        }
    }

    /** Runs inside the plug-in's class loader: a story-to-code answer's link to a file, without a method. */
    public static class LinkToFile extends AgentScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            send(args("type", "navigateToMethod", "value", args("path", "generated/App.java").toJSONString())
                .toJSONString());
            long end = System.currentTimeMillis() + 20000;
            FileEditorManager editors = FileEditorManager.getInstance(project);
            while (editors.getSelectedFiles().length == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            VirtualFile[] opened = editors.getSelectedFiles();
            return Map.of("opened", opened.length == 0 ? "" : opened[0].getName());
        }
    }
}
