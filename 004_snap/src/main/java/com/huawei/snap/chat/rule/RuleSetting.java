/*
 * Manages rule entries for a chat panel and reports each result back to it as a JSON
 * `RuleOperateResult` sent through `ChatMessageManager`. Project-local rules are kept as a JSON
 * list under one key in `ProjectExpertState`, and each has an `.mdc` file in the project. Cloud
 * rules come from an HTTP POST and are cached in the static `cloudFormRule` list. A cached read
 * returns only what the last fresh fetch stored. `handleOperateRule` parses an incoming message
 * and dispatches to add, delete, update, jump-to-file or team-toggle handlers. Team toggles change
 * the cached objects in place and persist an open flag per rule id, which later fetches apply
 * again.
 */
package com.huawei.snap.chat.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.FormInfo;
import com.huawei.snap.chat.model.RuleOperateResult;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleSetting {
    private static final Logger log = LoggerFactory.getLogger(RuleSetting.class);
    // 文件名中不允许的字符正则表达式
    private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[\\\\/:*?\"<>|]");
    /**
     * Shared Jackson mapper, used both to read the stored rule list and to serialize every
     * outgoing result.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Key under which the project's rule list is stored as a JSON array.
     */
    private static final String PROJECT_RULE_KEY = "projectExpert";
    /**
     * Inclusive limit checked by `isInvalidName`: a 50-character name passes and a 51-character
     * name is rejected.
     */
    private static final Integer FILE_NAME_MAX_LENGTH = 50;
    /**
     * Cloud rule cache. A fresh fetch replaces it, and `isCache` reads return it by reference. Its
     * `FormInfo` objects are therefore shared, so description defaulting in `getRuleList` and
     * toggles in `handleUpdateGroupRule` change the cached entries themselves.
     */
    private static List<FormInfo> cloudFormRule = new ArrayList<>();
    /**
     * get rule list
     *
     * @param project  project
     * @param isCache  isCache
     */
    public static void getRuleList(Project project, boolean isCache) {
        // Any exception from reading local or cloud rules becomes an error reply of the
        // `RETURN_RULE_LIST` type, so the panel always gets an answer.
        try {
            // 获取本地和云端配置的所有规则
            List<FormInfo> formInfoList = getRuleInfos(project, isCache);

            // 将List中所有的description为null的值获取到，并设置为默认值""
            formInfoList.stream().forEach(formInfo -> {
                if (null == formInfo.getDescription()) {
                    formInfo.setDescription("");
                }
            });
            sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_RULE_LIST.getType(),
                    formInfoList));
        } catch (Exception e) {
            log.error("Failed to get rules list for project: {}", project.getName(), e);
            // Send an error message to the user interface if reading the rules fails
            sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_RULE_LIST.getType(),
                    I18nBundle.message("rule.select.failed")));
        }
    }

    /**
     * get project rule list
     *
     * @param project    project
     */
    public static void getProjectRuleList(Project project) {
        // Same flow as `getRuleList`, but only local rules are read (with file contents) and no
        // cloud request is made; replies use the `RETURN_PROJECT_RULE_LIST` type.
        try {
            // 获取本地项目配置的规则
            List<FormInfo> formInfoList = getLocalRuleInfo(project, true);

            // 将List中所有的description为null的值获取到，并设置为默认值""
            formInfoList.stream().forEach(formInfo -> {
                if (null == formInfo.getDescription()) {
                    formInfo.setDescription("");
                }
            });
            sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_PROJECT_RULE_LIST.getType(),
                    formInfoList));
        } catch (Exception e) {
            log.error("Failed to get rules list for project: {}", project.getName(), e);
            // Send an error message to the user interface if reading the rules fails
            sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_PROJECT_RULE_LIST.getType(),
                    I18nBundle.message("rule.select.failed")));
        }
    }

    /**
     * Never returns null. A missing or empty stored value, or unparsable JSON, yields an empty
     * mutable list, so callers can add to the result. The leading refresh is asynchronous and does
     * not wait.
     */
    private static List<FormInfo> getLocalRuleInfo(Project myProject, boolean isCheckbox) {
        // 同步虚拟文件
        LocalFileSystem.getInstance().refresh(true);
        // 读取项目中保存的规则配置
        String value = ProjectExpertState.getInstance(myProject).getValue(PROJECT_RULE_KEY);
        List<FormInfo> formInfoList = new ArrayList<>();
        if (!StringUtils.isEmpty(value)) {
            try {
                formInfoList = objectMapper.readValue(value, new TypeReference<List<FormInfo>>() {
                });
                // Contents are loaded only for listing. Add, update and delete pass false because
                // they only need metadata before rewriting the stored JSON.
                if (isCheckbox) {
                    for (FormInfo formInfo : formInfoList) {
                        // Base path and `filePath` are joined as plain strings with no separator
                        // added. For example, base `/work/p` with `/rules/a.mdc` reads
                        // `/work/p/rules/a.mdc`.
                        String content = FileUtils.readFileContent(new File(myProject.getBasePath()
                                + formInfo.getFilePath()));
                        formInfo.setContent(content);
                    }
                }
            } catch (JsonProcessingException e) {
                log.error("parse rule settings  error", e);
            }
        }
        return formInfoList;
    }

    /**
     * Local rules come first and cloud rules are appended after them. The local list is freshly
     * built, so `addAll` never modifies the cached cloud list itself.
     */
    public static List<FormInfo> getRuleInfos(Project myProject, boolean isCache) {
        // 获取本地配置的rule
        List<FormInfo> formInfoList = getLocalRuleInfo(myProject, true);
        // 获取云端配置的rule
        List<FormInfo> cloudFormInfo = getCloudRuleInfo(isCache);
        formInfoList.addAll(cloudFormInfo);
        return formInfoList;
    }

    /**
     * handle operate rule
     *
     * @param messageValue  messageValue
     * @param project       project
     */
    public static void handleOperateRule(String messageValue, Project project) {
        // Expects an object with an `operateType` string and a `ruleInfo` object. If `ruleInfo` is
        // missing or cannot be converted, the error is sent with the add-result type whatever the
        // operation was.
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        String operateType = jsonObject.getString("operateType");
        FormInfo ruleInfo = null;
        try {
            ruleInfo = jsonObject.getObject("ruleInfo", FormInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse rule settings JSON {}", e);
        }
        if (ruleInfo == null) {
            log.error("RuleInfo is null");
            sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                    I18nBundle.message("rule.info.is.null")));
            return;
        }
        // A missing `operateType` makes this switch throw `NullPointerException`. An unknown value
        // throws `IllegalArgumentException` to the caller, and no reply is sent for either case.
        switch (operateType) {
            case "add":
                handleAddRule(ruleInfo, project);
                break;
            case "delete":
                handleDeleteRule(ruleInfo, project);
                break;
            case "update":
                handleUpdateRule(ruleInfo, project);
                break;
            case "jumpToRuleFile":
                handleJumpToRuleFile(ruleInfo, project);
                break;
            case "updateTeamRule":
                handleUpdateGroupRule(ruleInfo);
                break;
            default:
                throw new IllegalArgumentException("Rule中使用了不支持的操作类型: " + operateType);
        }
    }

    /**
     * 获取云端配置的rule
     *
     * @param isCache isCache
     * @return 规则信息列表
     */
    public static List<FormInfo> getCloudRuleInfo(boolean isCache) {
        // With `isCache` true no request is made; before any fresh fetch this is the initial empty
        // list.
        if (isCache) {
            return cloudFormRule;
        }
        List<FormInfo> formInfos = new ArrayList<>();
        try {
            // Each request carries a new trace id. Internal builds also send the login token as a
            // header and the user name in the body.
            String url = TsBotServiceUtil.getRuleDetailUrl();
            Map<String, String> headers = new HashMap<>();
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            Map<String, Object> body = new HashMap<>();
            if (VersionUtil.isInternal()) {
                headers.put("x-auth-token", LoginService.getInstance().getToken());
                body.put("user", LoginService.getInstance().getUserName());
            }
            RequestBody requestBody = OkHttpUtil.getRequestBody(body);

            Pair<Integer, String> response = OkHttpUtil.postWithCode(url, headers, requestBody);
            Integer statusCode = response.getFirst();
            String responseBody = response.getSecond();
            log.info("[GetCloudRules] Response code: {}", statusCode);
            log.info("[GetCloudRules] Response body: {}", responseBody);
            // When the status check fails nothing is parsed, and the cache below is replaced with
            // the empty list.
            if (OkHttpUtil.checkResponseCode(statusCode)) {
                // The body must be a JSON array of objects with `id`, `name`, `author`, `source`,
                // `content`, `description` and `trigger_type` fields.
                List<JSONObject> list = JSON.parseArray(responseBody, JSONObject.class);
                list.forEach(jsonObject -> {
                    FormInfo rule = new FormInfo();
                    rule.setId(jsonObject.getString("id"));
                    rule.setName(jsonObject.getString("name"));
                    rule.setAuthor(jsonObject.getString("author"));
                    rule.setSource(jsonObject.getString("source"));
                    rule.setContent(jsonObject.getString("content"));
                    rule.setDescription(jsonObject.getString("description"));
                    // `source` is compared ignoring case, so `TEAM` and `team` both force the
                    // `Always` trigger.
                    if ("TEAM".equalsIgnoreCase(jsonObject.getString("source"))) {
                        // 编码团队规则不管什么触发方式 都走always 开关默认是开的
                        rule.setTriggerType("Always");
                    } else {
                        // 其他来源使用云端配置的触发方式
                        rule.setTriggerType(jsonObject.getString("trigger_type"));
                    }

                    // Only an explicit stored false changes the rule. For example, id `r1` mapped
                    // to false gives open=false and `Manual`, overriding even a team rule's
                    // `Always`. A stored true or no entry leaves the values set above.
                    if (CodeElfPersistentState.getInstance().ruleOpenMapper.containsKey(jsonObject.getString("id"))
                            && !CodeElfPersistentState.getInstance().ruleOpenMapper.get(jsonObject.getString("id"))) {
                        rule.setOpen(false);
                        rule.setTriggerType("Manual");
                    }

                    formInfos.add(rule);
                });
            }
            // Reached on any completed request, including a rejected status code, so the cache
            // then becomes empty.
            cloudFormRule = formInfos;
            return formInfos;
        } catch (Exception e) {
            log.warn("Failed to get rule info: {}", e.getMessage());
        }
        return formInfos;
    }

    /**
     * handle update team rule
     *
     * @param ruleInfo ruleInfo
     **/
    public static void handleUpdateGroupRule(FormInfo ruleInfo) {
        // 由于编码团队规则包含远程的规则，更新时使用内存中的规则进行更新，刷新使用后端返回为准
        for (FormInfo formInfo : cloudFormRule) {
            // Matches cached cloud rules by id; `ruleInfo` must carry a non-null id. Open maps to
            // `Always` and closed to `Manual`. No reply is sent to the panel for this operation.
            if (ruleInfo.getId().equals(formInfo.getId())) {
                formInfo.setOpen(ruleInfo.isOpen());
                formInfo.setTriggerType(ruleInfo.isOpen()
                        ? "Always" : "Manual");
            }
        }
        // 当用户修改编码团队开关时，持久化保存开关状态
        CodeElfPersistentState.getInstance().ruleOpenMapper.put(ruleInfo.getId(), ruleInfo.isOpen());
    }

    /**
     * Order matters: validate the name, reject a duplicate, store the updated list, then create
     * and open the file. The success reply waits for the asynchronous file-system refresh.
     */
    private static void handleAddRule(FormInfo ruleInfo, Project myProject) {
        String name = ruleInfo.getName();
        // 校验文件名是否合法
        if (isInvalidName(myProject, name)) {
            return;
        }
        // 获取现有的规则列表进行重名校验
        List<FormInfo> formInfos = getLocalRuleInfo(myProject, false);
        if (formInfos != null && !formInfos.isEmpty()) {
            // Comparison is exact and case-sensitive, so `Rule` and `rule` can coexist.
            boolean nameExists = formInfos.stream().anyMatch(info -> info.getName().equals(name));
            if (nameExists) {
                sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                        I18nBundle.message("rule.name.is.already.used")));
                return;
            }
        }
        // 设置新规则的文件路径，并添加到规则配置中
        if (formInfos == null) {
            formInfos = new ArrayList<>();
        }
        // The stored path is derived from the name, so later delete, update and jump requests
        // locate the rule by this path.
        ruleInfo.setFilePath(getFilePath(myProject, ruleInfo.getName()));
        formInfos.add(ruleInfo);
        // Written with fastjson but read back with Jackson in `getLocalRuleInfo`, so `FormInfo`
        // property names must be understood by both.
        ProjectExpertState.getInstance(myProject).setValue(PROJECT_RULE_KEY, JSONObject.toJSONString(formInfos));
        createAndOpenFile(myProject, ruleInfo);
        VirtualFileManager.getInstance().asyncRefresh(() ->
                sendMessage(myProject, RuleOperateResult.success(
                        ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                        I18nBundle.message("rule.successfully.saved"))));
        log.info("Successfully added rule: {}", ruleInfo.getName());
    }

    /**
     * Only paths resolving inside the project are acted on; anything else gets an error reply. A
     * rule whose file is already gone still counts as deleted, and its config entry is cleaned up.
     */
    private static void handleDeleteRule(FormInfo ruleInfo, Project myProject) {
        try {
            List<FormInfo> localFormInfos = getLocalRuleInfo(myProject, false);
            // Declared without an initializer and assigned once on each branch, so it is
            // effectively final and the refresh callback can capture it.
            boolean isProcessed;

            if (localFormInfos != null && isWithinProject(myProject, ruleInfo.getFilePath())) {
                Path filePath = Paths.get(myProject.getBasePath(), ruleInfo.getFilePath());
                // 情况1：文件存在，执行删除操作
                if (Files.exists(filePath)) {
                    // If the delete throws, for example on a permission error, the catch below
                    // replies with an error and the stored list is not rewritten.
                    Files.delete(filePath);
                    isProcessed = true;
                    log.info("Successfully deleted rule file: {}", ruleInfo.getFilePath());
                } else {
                    // 情况2：文件不存在（脏数据），直接处理（视为成功）
                    log.info("Rule file not found, likely dirty data, cleaning up rule config: {}",
                            ruleInfo.getFilePath());
                    isProcessed = true;
                }

                // 无论文件是否事先存在，都尝试从配置中移除，以清理可能存在的脏数据
                boolean wasRemoved = localFormInfos.removeIf(info ->
                        Objects.equals(ruleInfo.getFilePath(), info.getFilePath())
                );

                if (wasRemoved) {
                    ProjectExpertState.getInstance(myProject)
                            .setValue(PROJECT_RULE_KEY, JSONObject.toJSONString(localFormInfos));
                    log.info("Successfully removed rule '{}' from project settings.", ruleInfo.getName());
                } else {
                    // 即使没从配置中移除，也可能是脏数据，但为了状态清晰，记录一条警告
                    log.warn("Attempted to delete rule '{}', but it was not found in the project settings. "
                            + "Nothing to update.", ruleInfo.getName());
                }
            } else {
                isProcessed = false;
            }

            // The reply is sent from the refresh callback, after the file system has been asked to
            // resync the deletion.
            VirtualFileManager.getInstance().asyncRefresh(() -> {
                if (isProcessed) {
                    sendMessage(myProject, RuleOperateResult.success(
                            ChatMessagePostType.RETURN_DELETE_RULE_RESULT.getType(),
                            I18nBundle.message("rule.successfully.deleted")
                    ));
                } else {
                    sendMessage(myProject, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_DELETE_RULE_RESULT.getType(),
                            I18nBundle.message("rule.deletion.failed")
                    ));
                }
            });
        } catch (Exception e) {
            log.warn("Failed to handle rule deletion for: {}", ruleInfo.getFilePath(), e);
            sendMessage(myProject, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_DELETE_RULE_RESULT.getType(),
                    I18nBundle.message("rule.deletion.failed")
            ));
        }
    }

    /**
     * Name errors from `isInvalidName` are sent with the add-result type. `ruleInfo` must carry
     * the rule's current `filePath`, which identifies the entry and must not be null. Renaming `a`
     * to `b`: the entry at `.../a.mdc` gets name `b` and path `.../b.mdc`. `fileRenameAndOpen`
     * still receives the old path, so it finds `a.mdc` and renames it.
     */
    private static void handleUpdateRule(FormInfo ruleInfo, Project myProject) {
        String fileName = ruleInfo.getName();
        // 校验文件名是否合法
        if (isInvalidName(myProject, fileName)) {
            return;
        }
        // 获取现有的规则列表
        List<FormInfo> formInfos = getLocalRuleInfo(myProject, false);
        if (formInfos == null) {
            formInfos = new ArrayList<>();
        }
        // 校验重名，排除当前编辑的规则本身
        boolean nameExists = formInfos.stream()
                .filter(info -> !ruleInfo.getFilePath().equals(info.getFilePath()))
                .anyMatch(info -> info.getName().equals(fileName));
        if (nameExists) {
            sendMessage(myProject, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_UPDATE_RULE_RESULT.getType(),
                    I18nBundle.message("rule.name.is.already.used")));
            return;
        }
        formInfos.stream()
                .filter(formInfo -> formInfo.getFilePath().equals(ruleInfo.getFilePath()))
                .forEach(formInfo -> {
                    formInfo.setName(ruleInfo.getName());
                    formInfo.setFilePath(getFilePath(myProject, fileName));
                    formInfo.setTriggerType(ruleInfo.getTriggerType());
                    formInfo.setDescription(ruleInfo.getDescription());
                });
        // Snapshot taken before overwriting, so a failed rename can restore the previous stored
        // list.
        String previousValue = ProjectExpertState.getInstance(myProject).getValue(PROJECT_RULE_KEY);
        ProjectExpertState.getInstance(myProject).setValue(PROJECT_RULE_KEY, JSONObject.toJSONString(formInfos));
        try {
            // Only `IllegalStateException` triggers the rollback. A rule file that cannot be found
            // is logged inside the call, and the update still reports success.
            fileRenameAndOpen(ruleInfo, myProject);
        } catch (IllegalStateException e) {
            ProjectExpertState.getInstance(myProject).setValue(PROJECT_RULE_KEY, previousValue);
            sendMessage(myProject, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_UPDATE_RULE_RESULT.getType(), e.getMessage()));
            return;
        }
        sendMessage(myProject, RuleOperateResult.success(
                ChatMessagePostType.RETURN_UPDATE_RULE_RESULT.getType(),
                I18nBundle.message("rule.successfully.saved")
        ));
    }

    /**
     * Unlike `getLocalRuleInfo`, the path is joined with `Paths.get`, which inserts separators. A
     * missing file is reported as "save first" rather than treated as an error.
     */
    private static void handleJumpToRuleFile(FormInfo ruleInfo, Project myProject) {
        if (ruleInfo == null || myProject == null) {
            return;
        }
        try {
            String fullPath = Paths.get(myProject.getBasePath(), ruleInfo.getFilePath()).toString();
            // 强制刷新文件系统中的虚拟文件
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(fullPath);
            if (virtualFile != null && virtualFile.exists()) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    // The project can be closed between scheduling and running, and opening a file
                    // in a disposed project must be avoided.
                    if (!myProject.isDisposed()) { // 确保项目未被释放
                        FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                    }
                });
            } else {
                sendMessage(myProject, RuleOperateResult.error(
                        ChatMessagePostType.RETURN_JUMP_TO_RULE_FILE_RESULT.getType(),
                        I18nBundle.message("please.save.rule.first")));
            }
        } catch (Exception e) {
            // Any failure while locating or opening is only logged; the panel gets no reply.
            log.warn("Failed to delete file: {}", ruleInfo.getFilePath(), e);
        }
    }

    /**
     * The path check runs first, so a path like `../x.mdc` is never renamed. Errors inside the
     * write command are rethrown as `IllegalStateException`, which `handleUpdateRule` catches to
     * roll back the stored list.
     */
    private static void fileRenameAndOpen(FormInfo ruleInfo, Project myProject) {
        if (!isWithinProject(myProject, ruleInfo.getFilePath())) {
            log.error("Cannot find the rule file: {}", ruleInfo.getFilePath());
            return;
        }
        VirtualFile file = VirtualFileManager.getInstance()
                .findFileByUrl("file://" + myProject.getBasePath() + ruleInfo.getFilePath());
        if (file != null) {
            String newFileName = ruleInfo.getName() + ".mdc";
            // 计算新文件的完整路径，用于打开文件
            String newFilePath = Paths.get(file.getParent().getPath()).resolve(newFileName).toString();

            // Virtual-file renames must run inside a write action; the command also makes the
            // change undoable.
            WriteCommandAction.runWriteCommandAction(myProject, () -> {
                try {
                    // Renaming is skipped when the name is unchanged, so an edit of only trigger
                    // or description still reopens the file.
                    if (!file.getName().equals(newFileName)) {
                        file.rename(null, newFileName);
                    }
                    // 刷新并定位重命名后的文件，然后在编辑器中打开
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(newFilePath);
                    if (virtualFile != null && virtualFile.exists()) {
                        ApplicationManager.getApplication().invokeLater(() ->
                                FileEditorManager.getInstance(myProject).openFile(virtualFile, true));
                    }
                } catch (Exception e) {
                    log.warn("Error renaming rule file", e);
                    throw new IllegalStateException(e.getMessage(), e);
                }
            });
        } else {
            log.error("Cannot find the rule file: {}", ruleInfo.getFilePath());
        }
    }

    /**
     * Creates the file under the master path from `ProjectExpertState`, not at the path stored for
     * the rule. No rule content is written, so a new file starts empty and an existing one is left
     * as is.
     */
    private static void createAndOpenFile(Project myProject, FormInfo ruleInfo) {
        String fileName = ruleInfo.getName();

        // 获取编码规范存储的主目录路径
        String absoluteFolderPath = ProjectExpertState.getInstance(myProject).getMasterTmpPath();

        // 确保基础规范目录存在
        File directory = new File(absoluteFolderPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // 拼接规则文件的完整路径
        String filePath = absoluteFolderPath + File.separator + fileName + ".mdc";

        File file = new File(filePath); // filePath 已经是完全路径
        // 若文件不存在，则创建
        if (!file.exists()) {
            try {
                // If creation fails the error is only logged. The lookup below then finds nothing,
                // and no editor is opened.
                file.createNewFile();
            } catch (IOException e) {
                log.error("create file error", e);
            }
        }

        // 【关键】强制刷新并获取虚拟文件，确保编辑器能立即识别
        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
        if (virtualFile != null && virtualFile.exists()) {
            final VirtualFile finalVirtualFile = virtualFile;
            ApplicationManager.getApplication().invokeLater(() -> {
                FileEditorManager.getInstance(myProject).openFile(finalVirtualFile, true);
            });
        }
    }

    /**
     * Normalizing first removes `..` segments. With base `/work/p`, `../x.mdc` resolves to
     * `/work/x.mdc` and fails. An empty path resolves to the base and also fails. `startsWith`
     * compares whole path elements, so `/work/p2` is not inside `/work/p`.
     */
    private static boolean isWithinProject(Project myProject, String relativePath) {
        if (relativePath == null) {
            return false;
        }
        Path base = Paths.get(myProject.getBasePath()).toAbsolutePath().normalize();
        Path target = Paths.get(myProject.getBasePath(), relativePath).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * The folder path, name and `.mdc` are concatenated, then normalized. Backslashes become `/`,
     * so stored paths compare equal across separators. For example, `/rules/` and `style` give
     * `/rules/style.mdc`.
     */
    private static String getFilePath(Project myProject, String fileName) {
        // 生成规则文件相对于项目的路径，统一使用 / 分隔
        Path normalizedPath = Paths.get(ProjectExpertState.getInstance(myProject).getFolderPath()
                + fileName + ".mdc").normalize();
        return normalizedPath.toString().replace("\\", "/");
    }

    /**
     * Checks stop at the first failure, in this order: empty, forbidden character, then length
     * over 50 UTF-16 chars. Each failure sends one error with the add-result type and returns
     * true. A whitespace-only name is not empty and passes the first check.
     */
    private static boolean isInvalidName(Project myProject, String name) {
        if (StringUtils.isEmpty(name)) {
            sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                    I18nBundle.message("rule.name.cannot.be.empty")));
            return true;
        }
        if (INVALID_CHARS_PATTERN.matcher(name).find()) {
            sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                    I18nBundle.message("rule.name.cannot.contain.symbols")));
            return true;
        }
        if (name.length() > FILE_NAME_MAX_LENGTH) {
            sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                    I18nBundle.message("rule.name.cannot.exceed.50.characters")));
            return true;
        }
        return false;
    }

    /**
     * If serialization fails, the error is logged and nothing reaches the panel.
     */
    private static void sendMessage(Project project, RuleOperateResult operateResult) {
        try {
            String jsonString = objectMapper.writeValueAsString(operateResult);
            ChatMessageManager.getInstance(project).sendChatMessage(jsonString, false, false);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize RuleOperateResult to JSON", e);
        }
    }
}
