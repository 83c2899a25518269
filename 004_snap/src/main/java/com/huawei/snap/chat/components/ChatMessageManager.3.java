package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.model.CommitInfo;
import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.model.SymbolInfo;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.CommitInfoUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.service.UserModelService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.SymbolsSearchUtil;
import com.huawei.snap.codebasecore.util.CodeBaseSearchState;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges chat webview requests to IDE services for one project. Replies are JSON objects with a
 * "type" and a "value", sent to the inline chat panel or the main chat.
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private Project myProject;

    /**
     * Nothing is sent when there is no terminal tip, so the webview gets no message at all in that
     * case.
     */
    private void terminalAdaptedTip() {
        String terminalAdaptedTip =  TerminalContextUtil.returnTerminalTips(myProject);
        if(terminalAdaptedTip != null) {
            JSONObject terminalTip = new JSONObject();
            terminalTip.put("type", ChatMessagePostType.CONTEXT_TERMINAL_TIP_MESSAGE.getType());
            terminalTip.put("value", terminalAdaptedTip);
            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(terminalTip), false, false);
        }
    }

    /**
     * Both tasks run on pooled threads with no ordering between them, so the agent config and the
     * file-regex reply can reach the webview in either order.
     */
    private void returnAgentConfig(String messageValue, boolean inline) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> UserModelService.getInstance().getAgentConfig(myProject, messageValue, inline));

        if (VersionUtil.isInternal()) {
            // Non-blocking initialization of settings related to code generation
            ApplicationManager.getApplication().executeOnPooledThread(this::getStoryToCodeInitSettings);
        }
    }

    private void storeCodebaseSearch(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // A null state throws here, inside the pooled task, so the setting is dropped and
            // nothing is reported back.
            Map<String, Boolean> codebaseSearchEnable = Objects.requireNonNull(CodeBaseSearchState.getInstance()
                    .getState()).codebaseSearchEnable;
            // Covers a missing map, so put() below has a map to write to. An empty map is also
            // replaced, which loses nothing.
            if (ObjectUtils.isEmpty(codebaseSearchEnable)) {
                codebaseSearchEnable = new HashMap<>();
            }
            // Keyed by project base path. Any value other than "true" (case-insensitive),
            // including null, stores false.
            codebaseSearchEnable.put(myProject.getBasePath(), Boolean.parseBoolean(messageValue));
            // Assigned back so a newly created map is the one kept in state.
            CodeBaseSearchState.getInstance().codebaseSearchEnable = codebaseSearchEnable;
        });
    }

    private void getShortCutKeyStrategy(boolean inlineChat) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", inlineChat ?
                ChatMessagePostType.RETURN_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY.getType() :
                ChatMessagePostType.RETURN_SHORT_CUT_KEY_STRATEGY.getType());
        String value = inlineChat ?
                CodeElfPersistentState.getInstance().inlineChatShortCutKeyStrategy :
                CodeElfPersistentState.getInstance().shortCutKeyStrategy;
        // An unset strategy goes out as "" so the webview always receives a string.
        jsonObject.put("value", value == null ? "" : value);
        if (inlineChat) {
            InlineChatService.getInstance(myProject).getPanel().postRawMessage(jsonObject.toJSONString());
        } else {
            ChatMessageManager.getInstance(myProject).sendChatMessage(jsonObject.toJSONString(), false, false);
        }
    }

    private void chatEnterTypeChange(String messageValue, boolean inlineChat) {
        // Only the "type" field is kept. If it is absent, null is stored, which
        // getShortCutKeyStrategy then reports as "".
        JSONObject value = JSONObject.parseObject(messageValue);
        String type = value.getString("type");
        if (inlineChat) {
            CodeElfPersistentState.getInstance().inlineChatShortCutKeyStrategy = type;
        } else {
            CodeElfPersistentState.getInstance().shortCutKeyStrategy = type;
        }
    }

    private void getMarketplaceInstalled() {
        IdeaPluginDescriptor[] plugins = PluginManager.getPlugins();
        // Counts as installed only on an exact name match with the plugin enabled.
        boolean installed = Arrays.stream(plugins)
                .anyMatch(plugin -> "McpMarketPlace".equals(plugin.getName()) && plugin.isEnabled());

        if (installed) {
            log.info("The McpMarketPlace plugin has been started.");
        } else {
            log.info("The McpMarketPlace plugin has not been started.");
        }

        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_MARKETPLACE_INSTALLED.getType());
        resultObj.put("value", installed);

        ChatMessageManager.getInstance(myProject).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    private void openMarketplace() {
        log.info("[openMarketplace]openMarketplace start");
        // Tool windows are shown and hidden on the EDT.
        ApplicationManager.getApplication().invokeLater(() -> {
            IdeaPluginDescriptor[] plugins = PluginManager.getPlugins();
            boolean installed = Arrays.stream(plugins)
                    .anyMatch(plugin -> "McpMarketPlace".equals(plugin.getName()) && plugin.isEnabled());
            if (installed) {
                // Hide the CodeMate Tool Window
                log.info("Close the CodeMate plugin window");
                // The CodeMate window is hidden before the marketplace window is looked up. If
                // "McpMarketplace" is not registered, the method returns with CodeMate already
                // hidden and nothing shown.
                ToolWindow codeMateToolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("huawei.codespiritToolWindow");
                if (codeMateToolWindow != null) {
                    codeMateToolWindow.hide();
                }

                // open the MCP Marketplace Tool Window
                log.info("Open the MCP plugin window");
                ToolWindow toolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("McpMarketplace");
                if (toolWindow == null) {
                    return;
                }
                toolWindow.show();
            } else {
                log.info("The McpMarketPlace plugin has not been started.");
            }
        });
    }

    private void getStoryToCodeInitSettings() {
        String fileRegex = MateCodeRecommendService.queryFileRegex();
        // Map.of rejects null values, so a null regex throws on the pooled thread and no reply is
        // sent.
        Map<String, Object> config = Map.of("fileRegex", fileRegex);
        Map<String, Object> msg = Map.of("type", ChatMessagePostType.RETURN_FILE_REGEX.getType(),
                "value", config);
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(msg), false, false);
    }

    /**
     * Saves only unsaved documents that the change list manager reports as changed. Other unsaved
     * documents stay unsaved. Documents with no file or an invalid file are skipped.
     */
    private void saveRecentlyModifiedDocumentsByVSC(Project project) {
        FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
        Document[] unsavedDocuments = fileDocumentManager.getUnsavedDocuments();

        ChangeListManager changeListManager = ChangeListManager.getInstance(project);

        for (Document document : unsavedDocuments) {
            VirtualFile file = fileDocumentManager.getFile(document);
            if (file == null || !file.isValid()) {
                continue;
            }

            Change change = changeListManager.getChange(file);
            if (change != null) {
                fileDocumentManager.saveDocument(document);
            }
        }
    }

    private void getDefaultDisplayCommit() {
        // Saving runs on the EDT first so the local-changes diff read afterwards includes editor
        // contents. Commit retrieval then moves to a pooled thread to keep VCS work off the UI
        // thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            // Check for modifications by the VSC plug-in and save changes before obtaining a commit.
            saveRecentlyModifiedDocumentsByVSC(myProject);
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                // Up to 5 commits. With uncommitted changes prepended, the list can hold 6
                // entries, and "total" counts them all. For example, 5 commits plus local changes
                // gives total 6.
                int defaultSize = 5;
                List<CommitInfo> commitList = CommitInfoUtil.getCommitListBySize(defaultSize, myProject);
                CommitInfo unCommitChange = CommitInfoUtil.getLocalChanges(myProject);
                if (!unCommitChange.getCommitDiff().isEmpty()) {
                    // Index 0 puts local changes first. This needs a mutable list from
                    // getCommitListBySize.
                    commitList.add(0, unCommitChange);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", commitList);
                jsonObject.put("total", commitList.size());

                // The value is a JSON string nested inside the outer JSON, so the webview must
                // parse it twice.
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_COMMIT.getType());
                // jsonobject -> string
                chatMessage.setValue(JSON.toJSONString(jsonObject));

                ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            });
        });
    }

    private void getDefaultDisplaySymbol() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Runs on the EDT, so a slow symbol lookup blocks the UI for its duration.
            List<SymbolInfo> symbolList = SymbolsSearchUtil.getDefaultSymbolList(myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", symbolList);
            jsonObject.put("total", symbolList.size());

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_SYMBOL.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));

            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private void searchSymbolList(String value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            // Missing paging fields are passed on as null, not defaulted.
            Integer pageNum = detail.getInteger("pageNum");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            String searchType = detail.getString("searchType");
            Pair<Integer, List<SymbolInfo>> searchResult = SymbolsSearchUtil.getSymbolInfoByName(pageNum, pageSize, keyword, searchType, myProject);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SYMBOL_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));

            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private void jumpToSymbol(JSONObject value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = value.getString("absolutePath");
            JSONObject jumpLocation = value.getJSONObject("jumpLocation");
            // jumpLocation and its offset must both be present; a missing offset throws when
            // unboxed to int.
            int offset = jumpLocation.getInteger("offset");

            SymbolsSearchUtil.navigateToSymbol(offset, absolutePath, myProject);
        });
    }

    private void searchCommit(String value) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            // Paging here uses the time of the last commit shown, not a page number. The field
            // must be present, because it is unboxed to long.
            long lastCommitTime = detail.getLong("lastCommitTime");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            Pair<Integer, List<CommitInfo>> searchResult = CommitInfoUtil.searchCommitList(pageSize, lastCommitTime, keyword, myProject);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_COMMIT_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));

            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     实现方法：getDefaultDisplayFiles，用于获取默认显示的文件或文件夹列表。
     输入：
     value：包含分页参数的 JSON 字符串，包括页码（pageNum）和每页大小（pageSize）。
     isDirectory：一个布尔值，表示获取的是文件还是文件夹。
     inline：一个布尔值，表示是否在内联模式下使用。

     */
    private void getDefaultDisplayFiles(String value, boolean isDirectory, boolean inline) {
        // Any failure is only logged, so the webview receives no reply for that request.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                // FILE or DIRECTORY only. ALL is never requested here.
                Pair<Integer, List<FileSearchInfo>> openedFiles = FileContextService.getInstance(myProject)
                        .getCurrentOpenedFilesByOffset(pageNum, pageSize,
                                isDirectory ? FileSearchType.DIRECTORY : FileSearchType.FILE);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", openedFiles.getSecond());
                jsonObject.put("total", openedFiles.getFirst());

                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(isDirectory ? ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FOLDERS.getType()
                        : ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FILES.getType());
                chatMessage.setValue(JSON.toJSONString(jsonObject));

                String jsonMessage = JSON.toJSONString(chatMessage);
                if (inline) {
                    InlineChatService.getInstance(myProject).getPanel().postRawMessage(jsonMessage);
                } else {
                    ChatMessageManager.getInstance(myProject).sendChatMessage(jsonMessage, false, false);
                }
            } catch (Exception e) {
                log.error("Failed to get default display files. cause {}\nvalue={}", e.getMessage(), value);
            }
        });

    }

    /**
     实现方法：searchFiles，用于根据关键词搜索文件或文件夹。
     输入：
     value：包含搜索参数的 JSON 字符串，包括页码（pageNum）、每页大小（pageSize）和关键词（keyword）。
     type：FileSearchType 枚举，表示搜索类型（全部、文件、文件夹）。
     inline：一个布尔值，表示是否在内联模式下使用。
     */
    private void searchFiles(String value, FileSearchType type, boolean inline) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                String keyword = detail.getString("keyword");

                // Results arrive through the callback. Exceptions from the callback reach the
                // catch below only if it runs before searchFilesByOffset returns.
                FileContextService.getInstance(myProject).searchFilesByOffset(pageNum, pageSize, type, keyword,
                        searchedFiles -> {
                            ChatMessage chatMessage = new ChatMessage();
                            switch (type) {
                                case ALL:
                                    chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES_AND_FOLDERS.getType());
                                    break;
                                case FILE:
                                    chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES.getType());
                                    break;
                                case DIRECTORY:
                                    chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FOLDERS.getType());
                                    break;
                                // Any other type leaves the message type unset, but the message is
                                // still sent.
                                default:
                                    break;
                            }
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("list", searchedFiles.getSecond());
                            jsonObject.put("total", searchedFiles.getFirst());

                            chatMessage.setValue(JSON.toJSONString(jsonObject));

                            String stringChatMessage = JSON.toJSONString(chatMessage);

                            if (inline) {
                                InlineChatService.getInstance(myProject).getPanel().postRawMessage(stringChatMessage);
                            } else {
                                ChatMessageManager.getInstance(myProject).sendChatMessage(stringChatMessage, false, false);
                            }
                        });
            } catch (Exception e) {
                log.error("Failed to get search files. cause {}\nvalue={}", e.getMessage(), value);
            }


        });
    }

    private void validateFileSize(String filePath, boolean inline) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_FILE_SIZE_RESULT.getType());

            VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(filePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", false);
            } else {
                Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                // The limit is 20000 characters of document text, not bytes. A missing file or one
                // with no document fails the check.
                chatMessage.put("value", document != null && document.getTextLength() <= 20000);
            }
            String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(myProject).getPanel().postRawMessage(jsonMessage);
            } else {
                // Non-inline replies go through this instance rather than getInstance(myProject).
                sendChatMessage(jsonMessage, false, false);
            }
        });
    }

    private void getFileSize(String filePath, String absolutePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FILE_SIZE.getType());
            chatMessage.put("path", filePath);

            VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(absolutePath, myProject);
            if (virtualFile == null) {
                // -1 signals a file that could not be resolved.
                chatMessage.put("value", -1);
            } else {
                Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                // The size is in characters of document text. -1 also covers a file with no
                // document, for example one without text content.
                chatMessage.put("value", document == null ? -1 : document.getTextLength());
            }
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private void getFolderSize(String filePath, String absolutePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FOLDER_SIZE.getType());
            chatMessage.put("path", filePath);

            VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(absolutePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", -1);
            } else {
                List<String> fileTree = ChatMessageUtil.getFileTree(myProject, virtualFile);
                // The reported folder size is the length of the JSON-serialised file tree, not
                // bytes on disk. For example, the tree ["a.txt","b"] serialises to 13 characters.
                chatMessage.put("value", JSON.toJSONString(fileTree).length());
            }

            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private void openRefFile(JSONObject jsonObjectMessage) {
        String filePath = jsonObjectMessage.getString("absolutePath");
        // startLine is 1-based and the descriptor is 0-based. A missing startLine reads as 0,
        // giving -1.
        int line = jsonObjectMessage.getIntValue("startLine") - 1;
        // The file is resolved on the calling thread, before the EDT hop.
        VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(filePath, myProject);
        if (virtualFile == null) {
            log.error("The referenced file to be opened is null.");
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            // Opens without focus and without moving the caret when no line was given.
            if (line < 0) {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
            } else {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor = new OpenFileDescriptor(myProject, virtualFile, line, 0);
                descriptor.navigate(true);
            }
        });
    }

    private void validateDroppedFileList(String messageValue) {
        // A missing or empty array is logged and gets no reply.
        JSONArray filePathArray = JSONArray.parseArray(messageValue);
        if (ObjectUtils.isEmpty(filePathArray)) {
            log.info("No file found. messageValue = {}", messageValue);
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            JSONArray value = new JSONArray();
            // Each element is cast to String, and results keep the input order.
            filePathArray.forEach(filePath -> {
                JSONObject jsonObject = validateDroppedFile((String) filePath);
                value.add(jsonObject);
            });

            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_DROPPED_FILE.getType());
            // The array is sent as a JSON string inside the message, so the webview parses it
            // twice.
            chatMessage.put("value", JSON.toJSONString(value));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }
}
