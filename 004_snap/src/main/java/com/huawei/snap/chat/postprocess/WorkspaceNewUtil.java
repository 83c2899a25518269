/*
 * Builds a new workspace on disk from a chat answer. It parses a folder tree and a question from a
 * JSON message, asks the user for a target folder and picks a free root name. A background task
 * then walks the tree breadth-first: it creates directories directly, and for each file node it
 * posts a code-generation question to the chat and blocks until a stream-finished message arrives
 * on the project message bus. The generated answer for each file reaches codeGenerateProcess,
 * which writes it only inside the chosen root. Shared fields (executeResult, processCount,
 * waitStreamFinish, workspaceRoot) connect the dialog step, the loop, the bus listener and the
 * cancel timer; error() clears executeResult, and done() reports it.
 */
package com.huawei.snap.chat.postprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.TreeNodeFile;
import com.huawei.snap.chat.model.chatmessage.WorkspaceNewChatMessage;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.DottingService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.PathChooserDialog;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceNewUtil {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceNewUtil.class);
    /**
     * One instance per project; entries are removed when their project is disposed.
     */
    private static final Map<Project, WorkspaceNewUtil> INSTANCE_MAP_BY_PROJECT = new ConcurrentHashMap<>();

    private MessageBusConnection busConnection;
    private Project project;
    /**
     * Number of FILE nodes in the tree, counted once per createWorkspace; used as the denominator
     * of the progress fraction and text.
     */
    private int totalFileNum;
    /**
     * Counts files written by saveToFile; reset to zero before each workspace run.
     */
    private AtomicInteger processCount;
    private String requestId;
    /**
     * Volatile because it is written on the event thread and read by the background task and by
     * saveToFile; while empty, isInsideWorkspace rejects every path.
     */
    private volatile String workspaceRoot;
    /**
     * Starts true and is reset to true when the background task starts; any error() call sets it
     * to false, which stops the tree walk and is what done() reports.
     */
    private final AtomicBoolean executeResult = new AtomicBoolean(true);
    /**
     * Replaced before each file request and completed either by the bus listener (with the stream
     * result) or by the cancel timer (with false).
     */
    private CompletableFuture<Boolean> waitStreamFinish;
    /**
     * Per-file wait for the answer stream, in milliseconds (180000 ms is three minutes).
     */
    private static final int REQUEST_TIMEOUT = 180000;

    private WorkspaceNewUtil(Project project) {
        this.project = project;
        this.processCount = new AtomicInteger(0);
        this.waitStreamFinish = new CompletableFuture<>();
    }

    /**
     * computeIfAbsent creates the instance at most once per project, and the Disposer registration
     * removes the map entry when the project is disposed.
     */
    public static WorkspaceNewUtil getInstance(@NotNull Project project) {
        return INSTANCE_MAP_BY_PROJECT.computeIfAbsent(project, value -> {
            Disposer.register(value, () -> INSTANCE_MAP_BY_PROJECT.remove(value));
            return new WorkspaceNewUtil(project);
        });
    }

    /**
     * 创建新工程
     *
     * @param jsonMessage jsonMessage
     */
    public void createWorkspace(@NotNull JSONObject jsonMessage) {
        // Runs on the calling thread before the dialog; it also resets requestId, which done()
        // later sends back.
        dotCreateWorkspace(jsonMessage.getJSONObject("dotInfo"));
        // Deferred to the event dispatch thread, where the folder chooser dialog is shown.
        ApplicationManager.getApplication().invokeLater(() -> {
            Pair<WorkspaceNewChatMessage, TreeNodeFile> result = parseMessageValue(jsonMessage.getString("value"));

            // A missing question yields a null message with a non-null root, so that case also
            // ends here; error() has already marked the run failed, so done() reports failure.
            if (result.first == null || result.second == null) {
                error("Init ChatMessage fail");
                sendErrorMessageToChat();
                done();
                return;
            }

            TreeNodeFile root = result.second;

            // 选择保存工程路径
            String workspacePath = selectWorkspace(project);
            // An empty path means the user picked nothing; the run ends without a chat error
            // message.
            if (StringUtil.isEmpty(workspacePath)) {
                error("Workspace path is empty");
                done();
                return;
            }

            // Must be set before any isInsideWorkspace check, since all later path checks compare
            // against it.
            workspaceRoot = workspacePath;
            // The root's file path, as read back in setAvailableRootLabel, depends on this node
            // path and the root label.
            root.setNodePath(workspacePath);

            processCount.set(0);
            totalFileNum = getTotalFileNum(root);

            createWorkspaceBackgroundTask(result.first, root);
        });
    }

    /**
     * dotInfo may be absent from the message, so null is handled here despite the annotation; in
     * that case requestId stays empty.
     */
    private void dotCreateWorkspace(@NotNull JSONObject dotInfoObj) {
        requestId = "";
        if (dotInfoObj == null) {
            error("Dotting accept fail, dotInfo is empty");
            return;
        }

        info("Dotting accept");
        // getInnerMap is the JSONObject's own backing map, so the acceptType entry is also added
        // to dotInfoObj.
        Map<String, Object> map = dotInfoObj.getInnerMap();
        map.put("acceptType", "CREATE_WORKSPACE");
        requestId = map.getOrDefault("requestId", "").toString();
        // 触发代码采纳打点
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String chatId = ChatMessageManager.getInstance(project).getMyChatId();
            DottingService.getInstance(project).dottingAccept(JSON.toJSONString(map), chatId);
        });
    }

    @NotNull
    private Pair<WorkspaceNewChatMessage, TreeNodeFile> parseMessageValue(@NotNull String valueStr) {
        JSONObject valueObj = JSON.parseObject(valueStr);
        if (valueObj == null || valueObj.size() == 0) {
            error("Parse valueMap error, valueStr: {}", valueStr);
            return Pair.create(null, null);
        }

        String folderTreeStr = valueObj.getOrDefault("folder_tree", "").toString();
        if (StringUtil.isEmpty(folderTreeStr)) {
            error("Parse File nodes error, folderTreeStr is empty");
            return Pair.create(null, null);
        }

        String nodesStr = valueObj.getOrDefault("nodes", "").toString();
        List<TreeNodeFile> nodes = JSON.parseArray(nodesStr, TreeNodeFile.class);
        // Zero roots or several roots are both rejected; the tree must have a single top node.
        if (nodes == null || nodes.size() != 1) {
            error("Parse File nodes error, customExtraInfoStr: {}", nodesStr);
            return Pair.create(null, null);
        }

        TreeNodeFile root = nodes.get(0);
        String question = valueObj.getOrDefault("question", "").toString();
        if (StringUtil.isEmpty(question)) {
            error("Parse question error, question is empty");
            // Returns the root with a null message, so the caller still treats the parse as
            // failed.
            return Pair.create(null, root);
        }

        WorkspaceNewChatMessage chatMessage = new WorkspaceNewChatMessage();
        chatMessage.setType(ChatMessageGetType.ADD_QUESTION.getType());
        chatMessage.setFolderTree(folderTreeStr);
        chatMessage.setValue(question);
        chatMessage.setReAnswer(false);
        chatMessage.setMenuTask(MenuTaskEnum.PROJECT_CODE_GENERATE.getType());

        return Pair.create(chatMessage, root);
    }

    /**
     * 代码生成处理
     *
     * @param parameters 参数
     * @param callBack   回调
     */
    public void codeGenerateProcess(ChatInStreamParameters parameters, Consumer<ChatInStreamParameters> callBack) {
        if (!saveToFile(parameters.lastestChatMessage)) {
            parameters.lastestChatMessage.setValue(I18nBundle.message("chat.create.workspace.fail"));
            callBack.accept(parameters);
        } else {
            ChatMessageManager.getInstance(project).setQuestionResult(true);
        }
    }

    /**
     * 将响应保存到文件中
     *
     * @param chatMessage chatMessage
     * @return 返回保存文件结果
     */
    private boolean saveToFile(ChatMessage chatMessage) {
        // 根据响应中提取的文件内容（文本格式），生成文件。
        String content = chatMessage.getValue();
        if (content == null) {
            error("Fail to get file content.");
            return false;
        }

        Object pathObj = chatMessage.getTaskParameters().get("file_path");
        if (Objects.isNull(pathObj) || !(pathObj instanceof String)) {
            error("Fail to get file path.");
            return false;
        }

        String filePath = pathObj.toString();
        // Paths are compared in canonical form, so for root /w a path /w/../etc/x resolves to
        // /etc/x and is refused.
        if (!isInsideWorkspace(filePath)) {
            error("File path[{}] is outside the workspace.", filePath);
            return false;
        }
        try {
            File file = FileUtils.createAndSaveFile(content, filePath);
            if (Objects.isNull(file)) {
                error("Save File[{}] fail.", filePath);
                return false;
            }
            info("Save file[{}] success", file.getCanonicalPath());
            // 生成一个文件、处理一个文件，log一条进度信息。
            processCount.incrementAndGet();
            return true;
        } catch (IOException e) {
            error("Fail to generate file[{}], error info: {}", filePath, e.getMessage());
            return false;
        }
    }

    /**
     * A root label that cannot be made unique ends the run before any background work is queued.
     */
    private void createWorkspaceBackgroundTask(WorkspaceNewChatMessage chatMessage, TreeNodeFile root) {
        if (root == null || !setAvailableRootLabel(root)) {
            error("Set RootPath fail");
            done();
            return;
        }

        new Task.Backgroundable(project, "", true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(false);

                // 重置状态
                executeResult.set(true);
                // Drops any connection left from an earlier run, so only one answer listener is
                // subscribed per instance.
                clearProjectConnection();

                // 监听回答完成消息
                busConnection = project.getMessageBus().connect();
                // Reads the waitStreamFinish field when each event arrives, so it completes
                // whichever future the current file request created.
                busConnection.subscribe(StreamAnswerListener.TOPIC_ADD_QUESTION, (StreamAnswerListener) questionResult -> {
                    info("Receive Question finished message");
                    ChatMessageManager.getInstance(project).setSyncQuestionResultByAnswer(true);
                    waitStreamFinish.complete(questionResult);
                });

                // 开始执行子任务
                if (!processTreeNodeFiles(myProject, indicator, chatMessage, root)) {
                    indicator.cancel();
                }
            }

            @Override
            public void onCancel() {
                error("Background Task canceled");
            }

            @Override
            public void onFinished() {
                info("Background Task finished");
                clearProjectConnection();
                done();
            }
        }.queue();
    }

    private void clearProjectConnection() {
        if (Objects.nonNull(busConnection)) {
            busConnection.disconnect();
            busConnection = null;
        }
    }

    /**
     * 使用广度优先遍历依次创建目录和写文件
     *
     * @param project 项目
     * @param indicator 监视器
     * @param chatMessage chatMessage
     * @param root 根节点
     * @return 存在异常返回false
     */
    private boolean processTreeNodeFiles(@NotNull Project project, @NotNull ProgressIndicator indicator,
                                         WorkspaceNewChatMessage chatMessage, TreeNodeFile root) {
        // pop() takes from the head and add() appends to the tail, which gives breadth-first
        // order: directories are created before their children are queued.
        LinkedList<TreeNodeFile> taskFileList = new LinkedList<>();
        taskFileList.add(root);

        while (!taskFileList.isEmpty()) {
            // Stops at the first failure recorded by error(), including one raised by saveToFile
            // while an answer is streaming.
            if (!executeResult.get()) {
                return false;
            }

            // 判断当前任务是否取消
            indicator.checkCanceled();

            TreeNodeFile treeNodeFile = taskFileList.pop();
            String filePath = treeNodeFile.getFilePath();
            indicator.setText(I18nBundle.message("chat.create.workspace.save", processCount.get(), totalFileNum, filePath));
            // Checked for every node, directories included, because node paths come from the
            // parsed tree.
            if (!isInsideWorkspace(filePath)) {
                error("Path[{}] is outside the workspace", filePath);
                sendErrorMessageToChat();
                return false;
            }
            if (treeNodeFile.getNodeType() != TreeNodeFile.NodeType.FILE) {
                // 节点为文件夹类型，先直接创建文件夹
                try {
                    if (VfsUtil.createDirectories(filePath) == null) {
                        error("Fail to create dir: {}", filePath);
                        sendErrorMessageToChat();
                        return false;
                    }
                    info("Create dir: {}", filePath);
                } catch (IOException e) {
                    error("Fail to create dir[{}], error message: {}", filePath, e.getMessage());
                    sendErrorMessageToChat();
                    return false;
                }

                for (TreeNodeFile child : treeNodeFile.getChildren()) {
                    // Each child's node path is its parent's full path, so a file's path is built
                    // from its chain of ancestors starting at the chosen folder.
                    child.setNodePath(filePath);
                    taskFileList.add(child);
                }
            } else {
                // 节点为文件类型，向问答发送菜单任务
                if (!addProjectCodeGenerateMenuTask(project, indicator, chatMessage, filePath)) {
                    error("Fail to create file[{}]", filePath);
                    return false;
                }
            }

            // For example, with 3 of 6 files saved the bar shows 0.5.
            indicator.setFraction((double)processCount.get() / totalFileNum);
        }

        return true;
    }

    private boolean addProjectCodeGenerateMenuTask(@NotNull Project project, @NotNull ProgressIndicator indicator,
                                                   @NotNull WorkspaceNewChatMessage chatMessage, @NotNull String filePath) {
        // A fresh future is made before the question is sent, so a completion left from the
        // previous file cannot end this wait.
        waitStreamFinish = new CompletableFuture<>();
        Timer timer = checkCancelTimer(project, indicator);

        chatMessage.setFilePath(filePath);
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        chatMessageManager.addQuestionByClick(JSON.toJSONString(chatMessage));

        try {
            // Success needs the stream to report true and no error() during the stream; for
            // example, a failed saveToFile sets executeResult false, making this false.
            executeResult.set(waitStreamFinish.get(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS) && executeResult.get());
            info("Finish CodeGenerateTask");
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            error("CodeGenerateTask Exception: {}", e.getMessage());
            NotificationUtil.warn(project, I18nBundle.message("chat.create.workspace"),
                    I18nBundle.message("chat.create.workspace.fail"), null);
        } finally {
            // Cancelled on every path so the polling thread does not keep running after this file.
            timer.cancel();
        }

        return executeResult.get();
    }

    @NotNull
    private Timer checkCancelTimer(@NotNull Project project, @NotNull ProgressIndicator indicator) {
        // Polls the indicator after one second and then every 500 ms; on cancel it marks the chat
        // done and completes the wait with false, which releases the blocked get().
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (indicator.isCanceled()) {
                    info("[Timer] Cancel operation detected");

                    ChatMessageManager.getInstance(project).setDone(true);
                    waitStreamFinish.complete(false);
                }
            }
        }, 1000L, 500L);
        return timer;
    }

    /**
     * Returns the chosen folder as a local path string, or an empty string if nothing was chosen.
     */
    private String selectWorkspace(@Nullable Project project) {
        FileChooserDescriptor descriptor = new FileChooserDescriptor(
                false, // chooseFiles
                true, // chooseFolders
                false, // chooseJars
                false, // chooseJarsAsFiles
                false, // chooseJarContents
                false  // chooseMultiple
        );
        descriptor.setTitle(I18nBundle.message("chat.create.workspace"));

        PathChooserDialog chooserDialog = FileChooserFactory.getInstance().createPathChooser(descriptor, project, null);
        // The chooser opens at the project's base directory.
        VirtualFile rootDir = VfsUtil.findFile(new File(project.getBasePath()).toPath(), true);
        List<VirtualFile> selectedFiles = new ArrayList<>();

        // The callback fills selectedFiles; the list is read right after choose returns.
        chooserDialog.choose(rootDir, files -> selectedFiles.addAll(files));
        if (selectedFiles == null || selectedFiles.size() == 0) {
            return "";
        }

        VirtualFile selectedDir = selectedFiles.get(0);
        info("Selected directory: {}", selectedDir);
        return selectedDir.getPresentableUrl();
    }

    /**
     * 为根节点设置一个可用的label
     *
     * @param parent 根节点
     * @return 是否找到可用label
     */
    @NotNull
    private boolean setAvailableRootLabel(TreeNodeFile parent) {
        String originRootLabel = parent.getLabel();
        String availableRootLabel = originRootLabel;
        // 至多限制到Short最大长度
        for (int i = 1; i < Short.MAX_VALUE; ++i) {
            parent.setLabel(availableRootLabel);
            String availablePath = parent.getFilePath();
            if (!(new File(availablePath)).exists()) {
                return true;
            }

            availableRootLabel = String.format(Locale.ROOT, "%s-%d", originRootLabel, i);
        }

        return false;
    }

    /**
     * Counts only FILE nodes; directories are expanded but not counted.
     */
    private int getTotalFileNum(TreeNodeFile parent) {
        LinkedList<TreeNodeFile> fileList = new LinkedList<>();
        fileList.add(parent);
        int cnt = 0;
        while (!fileList.isEmpty()) {
            TreeNodeFile treeNodeFile = fileList.pop();
            if (treeNodeFile.getNodeType() == TreeNodeFile.NodeType.FILE) {
                ++cnt;
                continue;
            }

            for (TreeNodeFile child : treeNodeFile.getChildren()) {
                fileList.add(child);
            }
        }

        return cnt;
    }

    /**
     * Posts the localized failure text into the chat as a response.
     */
    private void sendErrorMessageToChat() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setValue(I18nBundle.message("chat.create.workspace.fail"));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void done() {
        // Closes the chat exchange for requestId with the current executeResult, so any earlier
        // error() makes it report failure.
        ChatMessageManager.getInstance(project).doneTheMessage(requestId, MenuTaskEnum.PROJECT_CODE_GENERATE.getType(), executeResult.get(), ChatMessagePostType.RESPONSE_DONE.getType());
    }

    private void info(String pattern, Object... arguments) {
        log.info(wrapLog(pattern), arguments);
    }

    /**
     * Every logged error also marks the run failed; callers rely on this instead of setting
     * executeResult themselves.
     */
    private void error(String pattern, Object... arguments) {
        executeResult.set(false);
        log.error(wrapLog(pattern), arguments);
    }

    private String wrapLog(String msg) {
        return "[WorkspaceNew] " + msg;
    }

    /**
     * Path.startsWith compares whole name elements, so with root /w the path /w2/a is outside
     * while /w/a is inside; an unresolvable path counts as outside.
     */
    private boolean isInsideWorkspace(String path) {
        String base = workspaceRoot;
        if (StringUtil.isEmpty(base) || StringUtil.isEmpty(path)) {
            return false;
        }
        try {
            Path basePath = new File(base).getCanonicalFile().toPath();
            Path targetPath = new File(path).getCanonicalFile().toPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
