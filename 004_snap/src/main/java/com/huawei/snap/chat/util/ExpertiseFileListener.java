/*
 * Keeps a stored list of expertise rule entries in step with .mdc files that are created, copied,
 * moved, renamed or deleted under each open project's expertises directory. prepareChange runs
 * before the file system change. It keeps only relevant events, groups them by the first open
 * project whose path matches, and returns an applier that calls updateMetadata once per project
 * after the change. updateMetadata reads the current JSON array through ProjectExpertState and
 * applies the project's events in order to that one array. It then writes the array back to
 * metadata.properties in the expertises directory as a single projectExpert line.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.rule.RuleSetting;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen to changes in expertises directories.
 *
 */
public class ExpertiseFileListener implements AsyncFileListener {
    private static final Logger log = LoggerFactory.getLogger(ExpertiseFileListener.class);

    /**
     * Suffix appended to a project base path to locate the expertises directory. The project
     * lookup, both move checks and updateMetadata all use it, and relative paths are cut at the
     * base path, so entries for files inside the directory begin with this suffix.
     */
    private static final String EXPERTISES_FILE_PATH = "/"
            + VersionUtil.getProjectLevelRootName()
            + "/complex_code_task/expertises";

    @Override
    public @Nullable ChangeApplier prepareChange(@NotNull List<? extends @NotNull VFileEvent> events) {
        // Keyed by project so that each project's metadata is read and written once per batch,
        // with its events kept in arrival order.
        Map<Project, List<EventInfo>> projectsToUpdate = new HashMap<>();

        for (VFileEvent event : events) {
            // 检查事件是否与我们关心的文件相关
            if (isRelevantEvent(event)) {
                // Events that match no open project are dropped here and never reach
                // updateMetadata.
                Project project = getProjectForEvent(event);
                if (project != null) {
                    projectsToUpdate.computeIfAbsent(project, k -> new ArrayList<>())
                            .add(new EventInfo(event));
                }
            }
        }

        // Returning null tells the platform there is nothing to apply after the change, so a batch
        // with no relevant events costs only this scan.
        if (!projectsToUpdate.isEmpty()) {
            return new ChangeApplier() {
                @Override
                public void afterVfsChange() {
                    for (Map.Entry<Project, List<EventInfo>> entry : projectsToUpdate.entrySet()) {
                        Project project = entry.getKey();
                        List<EventInfo> projectEvents = entry.getValue();
                        updateMetadata(project, projectEvents);
                    }
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Snapshot of an event; the path is read in prepareChange, before the change is applied, and
     * reused in updateMetadata.
     */
    private static class EventInfo {
        VFileEvent event;
        String path;

        EventInfo(VFileEvent event) {
            this.event = event;
            this.path = event.getPath();
        }
    }

    /**
     * Content edits never change the list, so they are ignored. A create event is tested on its
     * path text ending in mdc; any other event needs an existing file whose extension is mdc.
     */
    private boolean isRelevantEvent(VFileEvent event) {
        if (event instanceof VFileContentChangeEvent) {
            return false;
        }

        if (event instanceof VFileCreateEvent) {
            return event.getPath().endsWith("mdc");
        }

        VirtualFile file = event.getFile();
        return file != null && "mdc".equals(file.getExtension());
    }

    /**
     * Returns the first open project whose base path plus the expertises suffix prefixes the event
     * path. Only when none matches is a move event tried again against its old and new paths, so a
     * move into or out of the directory is still assigned to a project; otherwise null.
     */
    private Project getProjectForEvent(VFileEvent event) {
        String path = event.getPath();
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            String basePath = project.getBasePath();
            if (basePath != null && path.startsWith(basePath + EXPERTISES_FILE_PATH)) {
                return project;
            }
        }

        // 特殊处理 VFileMoveEvent，同时检查移动前后的路径
        if (event instanceof VFileMoveEvent) {
            VFileMoveEvent moveEvent = (VFileMoveEvent) event;
            String oldPath = moveEvent.getOldPath();
            String newPath = moveEvent.getNewPath();
            for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                String basePath = project.getBasePath();
                if (basePath != null
                        && (oldPath.startsWith(basePath + EXPERTISES_FILE_PATH)
                        || newPath.startsWith(basePath + EXPERTISES_FILE_PATH))) {
                    return project;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when the expertises directory or its metadata.properties file is missing, so
     * that file is only ever rewritten, never created here.
     */
    private void updateMetadata(Project project, List<EventInfo> events) {
        String expertiseDirPath = project.getBasePath() + EXPERTISES_FILE_PATH;
        VirtualFile expertiseDir = LocalFileSystem.getInstance().findFileByPath(expertiseDirPath);
        if (expertiseDir == null || !expertiseDir.isDirectory()) {
            return;
        }

        VirtualFile metadataFile = expertiseDir.findChild("metadata.properties");
        if (metadataFile == null) {
            return;
        }

        try {
            ProjectExpertState settingState = ProjectExpertState.getInstance(project);
            String content = settingState.getValue("projectExpert");
            // The stored value is parsed from its first '[' onward, so any text before the array
            // is skipped. A null value, or one with no '[', starts from an empty list, so the
            // write then holds only this batch's additions.
            JSONArray metadata = content != null && content.contains("[")
                    ? JSON.parseArray(content.substring(content.indexOf('[')))
                    : new JSONArray();
            for (EventInfo eventInfo : events) {
                VFileEvent event = eventInfo.event;
                String path = eventInfo.path;

                // Move-out is tested before move-in, so a move that starts inside the directory is
                // handled here: a removal, or a new path for the entry when it also ends inside the
                // directory. The relative path keeps the leading separator,
                // e.g. base "/p" and "/p/r/a.mdc" give "/r/a.mdc".
                if (event instanceof VFileDeleteEvent || isMoveOut(event, project)) {
                    // 删除事件或移动出规则目录
                    String relativePath = (event instanceof VFileMoveEvent ? ((VFileMoveEvent) event).getOldPath()
                            : path).substring(project.getBasePath().length());
                    // 从元数据中移除对应条目
                    for (Object metadataEntry : metadata) {
                        JSONObject metadataEntryObj = (JSONObject) metadataEntry;
                        if (relativePath.equals(metadataEntryObj.getString("filePath").replace(File.separator, "/").replace("//", "/"))) {
                            // Only the first matching entry is changed; the break also stops the
                            // loop right after the list is modified.
                            if (isMoveIn(event, project)) {
                                metadataEntryObj.put("filePath",
                                        ((VFileMoveEvent) event).getNewPath().substring(project.getBasePath().length()));
                            } else {
                                metadata.remove(metadataEntry);
                            }
                            break;
                        }
                    }
                    continue;
                }

                // A create is skipped when an entry with the same name (file name without
                // extension) already exists, so a second a.mdc in another subfolder adds nothing
                // once a is listed.
                if (event instanceof VFileCreateEvent) { // 新增事件
                    String name = event.getFile().getNameWithoutExtension();
                    boolean alreadyIn = metadata.stream().anyMatch(
                            it -> ((JSONObject) it).getString("name").equals(name));
                    if (alreadyIn) {
                        continue;
                    }
                    String relativePath = path.substring(project.getBasePath().length());
                    metadata.add(buildNewEntry(relativePath, name, "Manual"));
                } else if (event instanceof VFileCopyEvent) { // 拷贝事件
                    // Unlike create, a copy is added with no name check; the name comes from the
                    // new child name, e.g. b.mdc gives b.
                    String name = FilenameUtils.getBaseName(((VFileCopyEvent) event).getNewChildName());
                    String relativePath = path.substring(project.getBasePath().length());
                    metadata.add(buildNewEntry(relativePath, name, "Manual"));
                } else if (isMoveIn(event, project)) { // 移动到规则目录
                    String newPath = ((VFileMoveEvent) event).getNewPath();
                    String relativePath = newPath.substring(project.getBasePath().length());
                    metadata.add(buildNewEntry(relativePath, event.getFile().getNameWithoutExtension(), "Manual"));
                } else if (event instanceof VFilePropertyChangeEvent
                        && "name".equals(((VFilePropertyChangeEvent) event).getPropertyName())) { // 重命名事件
                    // Only name changes count as renames. When the new name is already listed, the
                    // event is skipped. Otherwise the first entry whose normalized filePath equals
                    // the old relative path gets the new path and name, and nothing changes if no
                    // entry matches.
                    String oldPath = ((VFilePropertyChangeEvent) event).getOldPath();
                    String oldRelativePath = oldPath.substring(project.getBasePath().length());
                    String newPath = ((VFilePropertyChangeEvent) event).getNewPath();
                    String newName = event.getFile().getNameWithoutExtension();
                    boolean alreadyIn = metadata.stream().anyMatch(
                            it -> ((JSONObject) it).getString("name").equals(newName));
                    if (alreadyIn) {
                        continue;
                    }
                    // 更新元数据条目
                    for (Object metadataEntry : metadata) {
                        JSONObject metadataEntryObj = (JSONObject) metadataEntry;
                        if (oldRelativePath.equals(metadataEntryObj.getString("filePath").replace(File.separator, "/").replace("//", "/"))) {
                            metadataEntryObj.put("filePath", newPath.substring(project.getBasePath().length()));
                            metadataEntryObj.put("name", newName);
                            break;
                        }
                    }
                }
            }
            // Written as raw bytes rather than through Properties, giving one projectExpert=<json>
            // line. The replaces turn separators into '/': on Windows a\b is serialized in JSON as
            // a\\b, which becomes a//b and then a/b.
            String newContent = "projectExpert=" + metadata.toJSONString()
                    .replace(File.separator, "/").replace("//", "/");
            metadataFile.setBinaryContent(newContent.getBytes(StandardCharsets.UTF_8));
            // Called only after the new content has been written; its return value is not used.
            RuleSetting.getProjectRuleList(project);
        } catch (Exception e) {
            // An exception from any single event skips the write, so none of this project's batch
            // is saved; only the message is logged.
            log.error("expertise metadata update failed due to: {}", e.getMessage());
        }
    }

    /**
     * True only for a move whose new path lies under the project's expertises directory; every
     * other event type gives false.
     */
    private boolean isMoveIn(VFileEvent event, Project project) {
        if (event instanceof VFileMoveEvent) {
            String expertiseDirPath = project.getBasePath() + EXPERTISES_FILE_PATH;
            String newPath = ((VFileMoveEvent) event).getNewPath();
            return newPath.startsWith(expertiseDirPath);
        }
        return false;
    }

    /**
     * Same test as isMoveIn but on the old path; a move within the directory is both a move-out
     * and a move-in.
     */
    private boolean isMoveOut(VFileEvent event, Project project) {
        if (event instanceof VFileMoveEvent) {
            String expertiseDirPath = project.getBasePath() + EXPERTISES_FILE_PATH;
            String oldPath = ((VFileMoveEvent) event).getOldPath();
            return oldPath.startsWith(expertiseDirPath);
        }
        return false;
    }

    /**
     * Entries hold filePath, name and triggerType; every entry this listener adds uses triggerType
     * Manual.
     */
    private JSONObject buildNewEntry(String filePath, String name, String triggerType) {
        JSONObject newEntry = new JSONObject();
        newEntry.put("filePath", filePath);
        newEntry.put("name", name);
        newEntry.put("triggerType", triggerType);
        return newEntry;
    }
}
