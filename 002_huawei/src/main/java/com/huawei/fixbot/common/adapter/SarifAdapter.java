/*
 * Turns SARIF 2.1.0 analysis output, given as a parsed schema, a JSON string or a stream, into LSP
 * CodeActions that carry diagnostics. The string and stream overloads deserialize with Jackson,
 * and every overload ends in the five-argument schema parse, which walks runs, results and
 * locations. Each location that passes validateLocation and has a usable region becomes a Warning
 * diagnostic. Each SARIF fix of that result becomes a quickfix whose text edits are keyed under
 * cachedUri, or a single empty action is made when the result has no fixes. regionToRange shifts
 * SARIF's 1-based lines and columns to LSP's 0-based positions and clamps any negative value to
 * zero.
 */
package com.huawei.fixbot.common.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.contrastsecurity.sarif.ArtifactChange;
import com.contrastsecurity.sarif.ArtifactLocation;
import com.contrastsecurity.sarif.Attachment;
import com.contrastsecurity.sarif.Fix;
import com.contrastsecurity.sarif.Location;
import com.contrastsecurity.sarif.Message;
import com.contrastsecurity.sarif.PhysicalLocation;
import com.contrastsecurity.sarif.PropertyBag;
import com.contrastsecurity.sarif.Region;
import com.contrastsecurity.sarif.Replacement;
import com.contrastsecurity.sarif.Result;
import com.contrastsecurity.sarif.Run;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.LspUtil;
import com.huawei.fixbot.common.utils.UriUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticRelatedInformation;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * SARIF 适配器
 */
public class SarifAdapter {
    private static final Logger LOGGER = LogManager.getLogger(SarifAdapter.class);

    /**
     * 将CodeBot返回的SARIF格式的json文件转化为CodeAction
     *
     * @param sarifSchema210 SARIF内容
     * @param cachedUri 经过WorkspaceEdit操作后，原文件路径
     * @param checkedUri 被检查的文件路径
     * @param checker2RuleIDMap checker工具名到规则ID的映射关系
     * @return CodeActions
     */
    public List<CodeAction> parse(
            SarifSchema210 sarifSchema210,
            String cachedUri,
            String checkedUri,
            Map<String, String> checker2RuleIDMap) {
        // Uses "CodeCheck" as the diagnostic source label when the caller gives only a
        // checker-to-rule map.
        return parse(sarifSchema210, cachedUri, checkedUri, checker2RuleIDMap, "CodeCheck");
    }

    /**
     * 将CodeBot返回的SARIF格式的json文件转化为CodeAction
     *
     * @param sarifSchema210 SARIF内容
     * @param cachedUri 经过WorkspaceEdit操作后，原文件路径
     * @param checkedUri 被检查的文件路径
     * @param ruleSetConfig ruleSet配置
     * @return CodeActions
     */
    public List<CodeAction> parse(
            SarifSchema210 sarifSchema210,
            String cachedUri,
            String checkedUri,
            FixBotRuleSetObserver ruleSetConfig) {
        // The rule-set config supplies both the map that renames rule ids and the engine name,
        // which becomes each diagnostic's source.
        return parse(
                sarifSchema210,
                cachedUri,
                checkedUri,
                ruleSetConfig.getCheckerToRuleNameMap(),
                ruleSetConfig.getEngineName());
    }

    /**
     * 将CodeBot返回的SARIF格式的json文件转化为CodeAction
     *
     * @param sarifSchema210 SARIF内容
     * @param cachedUri 经过WorkspaceEdit操作后，原文件路径
     * @param checkedUri 被检查的文件路径
     * @param checker2RuleNameMap checker工具名到规则Name的映射关系
     * @param source 诊断信息来源
     * @return CodeActions
     */
    public List<CodeAction> parse(
            SarifSchema210 sarifSchema210,
            String cachedUri,
            String checkedUri,
            Map<String, String> checker2RuleNameMap,
            String source) {
        // The result is never null; a null schema or one without runs gives an empty list.
        List<CodeAction> codeActions = new ArrayList<>();
        if (isEmpty(sarifSchema210)) {
            return codeActions;
        }

        // Runs are known to be non-null and non-empty here because isEmpty returned false.
        List<Run> runs = sarifSchema210.getRuns();
        // Counts rejected locations across all runs and results so that one summary warning is
        // logged at the end instead of one per location.
        int totalSkipCount = 0;
        for (Run run : runs) {
            // A run with no results is skipped without a warning.
            List<Result> results = run.getResults();
            if (results == null || results.isEmpty()) {
                continue;
            }
            for (Result result : results) {
                // 获取规则name
                String ruleName = checker2RuleNameMap.getOrDefault(result.getRuleId(), result.getRuleId());

                // 构建诊断信息
                List<Diagnostic> diagnostics = new ArrayList<>();
                List<Location> locations = result.getLocations();
                if (locations == null || locations.isEmpty()) {
                    LOGGER.warn("Result {} does not have location infos, ignored", result);
                } else {
                    for (Location location : locations) {
                        // 根据error的位置信息构建诊断信息
                        PhysicalLocation physicalLocation = location.getPhysicalLocation();
                        if (physicalLocation == null) {
                            continue;
                        }
                        // Locations with no artifact location or no uri are accepted; only a
                        // location whose file name does not match the cached file is counted and
                        // skipped.
                        if (!validateLocation(physicalLocation.getArtifactLocation(), cachedUri)) {
                            // 过伪快照
                            totalSkipCount++;
                            continue;
                        }
                        Region region = location.getPhysicalLocation().getRegion();
                        Range range = new Range();
                        // Lines are read from checkedUri, not cachedUri, to work out a missing end
                        // column; false comes back only when the region has neither a start line
                        // nor an end line.
                        if (!regionToRange(region, range, checkedUri, false)) {
                            LOGGER.warn("the region info out of compliance {},result ignored", result);
                            continue;
                        }

                        // 构建诊断信息
                        Diagnostic currDiagnostic = getBaseDiagnostic(result, ruleName, source);
                        currDiagnostic.setRange(range);

                        // 构建诊断补充信息
                        Set<Attachment> attachments = result.getAttachments();
                        if (attachments != null && !attachments.isEmpty()) {
                            List<DiagnosticRelatedInformation> informations = new ArrayList<>();
                            // Attachments without a description or artifact location come back as
                            // null and are dropped.
                            attachments.forEach(attachment -> {
                                DiagnosticRelatedInformation info = attachmentToDRI(attachment);
                                if (info != null) {
                                    informations.add(info);
                                }
                            });
                            currDiagnostic.setRelatedInformation(informations);
                        }
                        // The whole property bag is serialized to JSON as an extra
                        // related-information entry with an empty LSP location.
                        PropertyBag properties = result.getProperties();
                        if (properties != null) {
                            DiagnosticRelatedInformation relatedInformation = new DiagnosticRelatedInformation();
                            org.eclipse.lsp4j.Location location1 = new org.eclipse.lsp4j.Location();
                            relatedInformation.setLocation(location1);
                            Gson gson = GsonUtil.getGson();
                            relatedInformation.setMessage(gson.toJson(properties));
                            // A fresh list merges any attachment entries already set with the
                            // properties entry, so the attachment information is kept and the
                            // properties entry comes last.
                            List<DiagnosticRelatedInformation> merged = new ArrayList<>();
                            if (currDiagnostic.getRelatedInformation() != null) {
                                merged.addAll(currDiagnostic.getRelatedInformation());
                            }
                            merged.add(relatedInformation);
                            currDiagnostic.setRelatedInformation(merged);
                        }
                        diagnostics.add(currDiagnostic);
                    }
                }

                // A result with no usable location produces no code action at all, even when it
                // carries fixes.
                if (diagnostics.isEmpty()) {
                    continue;
                }

                // 构建codeActions
                Set<Fix> sarifFixes = result.getFixes();
                // A non-null but empty fix set adds no action, while a null set adds one empty
                // action.
                if (sarifFixes != null) {
                    // 当有Fix建议时，分别构建对应的codeActio
                    for (Fix sarifFix : sarifFixes) {
                        // Every action built for this result gets the same diagnostics list
                        // instance.
                        codeActions.add(sarifFixToLspCodeAction(cachedUri, checkedUri, diagnostics, sarifFix, ruleName));
                    }
                } else {
                    // 当没有Fix建议时，构建空的codeAction
                    codeActions.add(LspUtil.getEmptyCodeAction(diagnostics));
                }
            }
        }
        if (totalSkipCount > 0) {
            LOGGER.warn("Skipped {} result because it is not in the checked file [{}]:", totalSkipCount, cachedUri);
        }
        return codeActions;
    }

    /**
     * Looks only at the schema and its runs; a schema whose runs all lack results counts as not
     * empty and yields an empty list from parse.
     */
    public boolean isEmpty(SarifSchema210 sarifSchema210) {
        if (sarifSchema210 == null) {
            return true;
        }
        List<Run> runs = sarifSchema210.getRuns();
        if (runs == null || runs.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the description or artifact location is missing; otherwise the message is
     * the description text.
     */
    public DiagnosticRelatedInformation attachmentToDRI(Attachment attachment) {
        DiagnosticRelatedInformation info = new DiagnosticRelatedInformation();
        if (attachment.getDescription() == null || attachment.getArtifactLocation() == null) {
            return null;
        }

        // 构建所有诊断补充信息，及信息所在位置
        info.setMessage(attachment.getDescription().getText());
        // 取第一个region转换为range
        String uri = attachment.getArtifactLocation().getUri();
        Range range = new Range();
        boolean isValidRange = false;
        // The loop breaks after the first element, so only the first region is converted; with no
        // regions isValidRange stays false.
        for (Region region : attachment.getRegions()) {
            isValidRange = regionToRange(region, range, uri, false);
            break;
        }
        // An invalid first region or a blank uri still yields an entry, but with an empty LSP
        // location.
        if (isValidRange && uri != null && !uri.equals("")) {
            info.setLocation(new org.eclipse.lsp4j.Location(uri, range));
        } else {
            info.setLocation(new org.eclipse.lsp4j.Location());
        }
        return info;
    }

    /**
     * 将CodeBot返回的SARIF格式的json文件转化为CodeAction
     *
     * @param sarifJsonStr SARIF的json字符串
     * @param cachedUri 经过WorkspaceEdit操作后，原文件路径
     * @param checkedUri 被检查的文件路径
     * @param checker2RuleNameMap 规则id和规则名的映射关系
     * @param source 诊断信息来源
     * @return CodeActions
     */
    public List<CodeAction> parse(
            String sarifJsonStr,
            String cachedUri,
            String checkedUri,
            Map<String, String> checker2RuleNameMap,
            String source)
            throws JsonProcessingException {
        // A new ObjectMapper is created on each call; malformed JSON makes readValue throw
        // JsonProcessingException before any conversion runs.
        ObjectMapper mapper = new ObjectMapper();
        SarifSchema210 sarifSchema210 = mapper.readValue(sarifJsonStr, SarifSchema210.class);
        return parse(sarifSchema210, cachedUri, checkedUri, checker2RuleNameMap, source);
    }

    /**
     * 将CodeBot返回的SARIF格式的json文件转化为CodeAction
     *
     * @param sarifJsonStr SARIF的json字符串
     * @param cachedUri 经过WorkspaceEdit操作后，原文件路径
     * @param checkedUri 被检查的文件路径
     * @param ruleSetConfig ruleSet配置
     * @return CodeActions
     */
    public List<CodeAction> parse(
            String sarifJsonStr, String cachedUri, String checkedUri, FixBotRuleSetObserver ruleSetConfig)
            throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // Deserializes the same way as the map-based string overload, then takes the map and
        // source from the rule-set config.
        SarifSchema210 sarifSchema210 = mapper.readValue(sarifJsonStr, SarifSchema210.class);
        return parse(
                sarifSchema210,
                cachedUri,
                checkedUri,
                ruleSetConfig.getCheckerToRuleNameMap(),
                ruleSetConfig.getEngineName());
    }

    /**
     * 将CodeBot返回的SARIF格式的输入流转化为CodeAction
     *
     * @param inputStream SARIF文件输入流
     * @param cachedUri 经过WorkspaceEdit操作后，原文件路径
     * @param checkedUri 被检查的文件路径
     * @param checker2RuleIDMap checker工具名到规则ID的映射关系
     * @return CodeActions
     */
    public List<CodeAction> parse(
            InputStream inputStream, String cachedUri, String checkedUri, Map<String, String> checker2RuleIDMap)
            throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Read or parse failures surface as IOException; a successful read uses the "CodeCheck"
        // source through the four-argument schema overload.
        SarifSchema210 sarifSchema210 = mapper.readValue(inputStream, SarifSchema210.class);
        return parse(sarifSchema210, cachedUri, checkedUri, checker2RuleIDMap);
    }

    /**
     * 根据ruleID获取诊断信息
     *
     * @param result error
     * @param ruleId 规则ID
     * @return 诊断信息
     */
    public String getMessage(Result result, String ruleId) {
        // The rule name passed in becomes the bracketed prefix, for example "[MyRule] text".
        Message message = result.getMessage();
        return getMessage(message, ruleId);
    }

    public String getMessage(Message message, String guid) {
        // A non-blank guid is put in front of the text in brackets: guid "R1" with text "x" gives
        // "[R1] x". Markdown takes precedence over plain text, and "fix" is used when both are
        // absent or there is no message (a fix's description is optional).
        String pre = guid == null || "".equals(guid.trim()) ? "" : "[" + guid + "] ";
        if (message != null && message.getMarkdown() != null) {
            return pre + message.getMarkdown();
        } else if (message != null && message.getText() != null) {
            return pre + message.getText();
        } else {
            return pre + "fix";
        }
    }

    /**
     * sarif region 信息转为 lsp range
     *
     * @param region sarif region
     * @param range lsp range, this object will be modify in this method
     * @param fileUri 文件路径,sarif中获取到的
     * @param isToEndOfLine 列是否到行尾
     * @return true 表示操作成功，false表示操作失败
     */
    public boolean regionToRange(Region region, Range range, @Nonnull String fileUri, boolean isToEndOfLine) {
        // The file's lines are loaded through LspUtil on every call; they are needed only when the
        // end column has to be derived.
        return regionToRange(region, range, LspUtil.getFileLines(fileUri), isToEndOfLine);
    }

    /**
     * sarif region 信息转为 lsp range，文件内容已读出
     *
     * @param region sarif region
     * @param range lsp range, this object will be modify in this method
     * @param fileLines 文件内容的各行
     * @param isToEndOfLine 列是否到行尾
     * @return true 表示操作成功，false表示操作失败
     */
    public boolean regionToRange(Region region, Range range, List<String> fileLines, boolean isToEndOfLine) {
        Integer startLine = region.getStartLine();
        Integer startColumn = region.getStartColumn();
        Integer endLine = region.getEndLine();
        Integer endColumn = region.getEndColumn();

        // 设置影响行
        if (startLine == null) {
            if (endLine == null) {
                // Without any line number the range object is left untouched and the caller skips
                // the region.
                return false;
            }
            endLine = endLine > 0 ? endLine - 1 : endLine;
            startLine = endLine;
        } else if (endLine == null) {
            startLine = startLine > 0 ? startLine - 1 : startLine;
            endLine = startLine;
        } else {
            startLine = startLine > 0 ? startLine - 1 : startLine;
            endLine = endLine > 0 ? endLine - 1 : endLine;
        }

        // 设置开始列
        if (startColumn == null) {
            // A missing start column means the range starts at the beginning of the line.
            startColumn = 0;
        } else {
            startColumn = startColumn > 0 ? startColumn - 1 : startColumn;
        }

        // 设置结束列
        if (endColumn == null) {
            if (!isToEndOfLine) { // 是否范围到行尾
                // LspUtil is given 1-based numbers, so 1 is added back, and it is given startLine
                // rather than endLine; a -1 result moves the end to column 0 of the following
                // line.
                endColumn = LspUtil.getEndCol(fileLines, startLine + 1, startColumn + 1);
                if (endColumn == -1) {
                    endLine = endLine + 1;
                    endColumn = 0;
                }
            } else {
                // With isToEndOfLine, the end column becomes the length of the 1-based endLine, so
                // "abc" gives 3; a missing line moves the end to column 0 of the next line.
                Optional<String> stringOptional = LspUtil.getLine(fileLines, endLine + 1);
                if (stringOptional.isEmpty()) {
                    endLine = endLine + 1;
                    endColumn = 0;
                } else {
                    endColumn = stringOptional.get().length();
                }
            }
        } else {
            // An explicit end column gets the same 1-based to 0-based shift as the start column,
            // for example 10 becomes 9.
            endColumn = endColumn > 0 ? endColumn - 1 : endColumn;
        }

        range.setStart(new Position(startLine, startColumn));
        range.setEnd(new Position(endLine, endColumn));
        postProcessRange(range);
        return true;
    }

    /**
     * 对range的数据进行后处理
     *
     * <p>非正常range的校正
     *
     * @param range lingu_ls range
     */
    public void postProcessRange(@Nonnull Range range) {
        postProcessPosition(range.getStart());
        postProcessPosition(range.getEnd());
    }

    /**
     * 进行position的后处理
     *
     * <p>非正常position的校正
     *
     * @param position lingu_ls position 数据
     */
    public void postProcessPosition(@Nonnull Position position) {
        // Mutates the position in place and logs a warning for each part reset, for example line
        // -1 becomes 0.
        if (position.getLine() < 0) {
            // 小于0的处理
            position.setLine(0);
            LOGGER.warn("The line number cannot be a negative number. Reset to 0");
        }

        if (position.getCharacter() < 0) {
            // 小于0的处理
            position.setCharacter(0);
            LOGGER.warn("The column number cannot be a negative number. Reset to 0");
        }
    }

    /**
     * sarif中的Fix转换成lsp codeAction
     *
     * @param cachedUri 原始文件路径
     * @param checkedUri 被检查的文件路径
     * @param diagnosticList 待构造的diagnosticList
     * @param sarifFix sarif fix
     * @param guid 标题前缀，通常为规则名
     * @return 转化后的codeAction
     */
    public CodeAction sarifFixToLspCodeAction(
            String cachedUri, String checkedUri, List<Diagnostic> diagnosticList, Fix sarifFix, String guid) {

        // Edits from every accepted artifact change are gathered into one list, whatever uri each
        // change names.
        List<TextEdit> textEdits = new ArrayList<>();
        Set<ArtifactChange> artifactChanges = sarifFix.getArtifactChanges();
        // 提取出所有的TextEdit
        int totalSkipCount = 0;
        // Declared outside the loop, so a later change with no artifact location reuses the uri of
        // the change before it, and falls back to checkedUri only when none has been set.
        String uri = null;
        for (ArtifactChange artifactChange : artifactChanges) {
            // This uses the same file-name check as the diagnostic locations and the same summary
            // count that is logged after the loop.
            if (!validateLocation(artifactChange.getArtifactLocation(), cachedUri)) {
                // 过伪快照
                totalSkipCount++;
                continue;
            }

            ArtifactLocation artifactLocation = artifactChange.getArtifactLocation();
            // artifactLocation 为null时，使用checkedUri
            if (artifactLocation != null) {
                uri = artifactLocation.getUri();
            }
            if (uri == null) {
                uri = checkedUri;
            }
            List<Replacement> replacements = artifactChange.getReplacements();
            for (Replacement replacement : replacements) {
                TextEdit textEdit = new TextEdit();
                // A replacement without inserted text becomes an empty string, so the edit only
                // deletes the region.
                textEdit.setNewText(
                        replacement.getInsertedContent() == null || replacement.getInsertedContent().getText() == null
                                ? ""
                                : replacement.getInsertedContent().getText());
                Range range = new Range();
                // isToEndOfLine is true here, so a deleted region without an end column runs to
                // the end of its line; replacements whose region has no line numbers are dropped
                // silently.
                if (regionToRange(replacement.getDeletedRegion(), range, uri, true)) {
                    textEdit.setRange(range);
                    textEdits.add(textEdit);
                }
            }
        }
        if (totalSkipCount > 0) {
            LOGGER.warn("Skipped {} Fix because it is not in the checked file [{}]:", totalSkipCount, cachedUri);
        }

        // 构建CodeAction
        CodeAction codeAction = LspUtil.getEmptyCodeAction(diagnosticList);
        // A blank cachedUri or no surviving edits returns the plain empty action built from the
        // diagnostics, without the title, kind or edit set below.
        if (cachedUri == null || "".equals(cachedUri.trim()) || textEdits.isEmpty()) {
            return codeAction;
        }
        // All edits go under cachedUri, even when they were read against the uri named in the fix,
        // because cachedUri is the file the client edits.
        Map<String, List<TextEdit>> changes = new HashMap<>(1);
        changes.put(cachedUri, textEdits);
        WorkspaceEdit workspaceEdit = new WorkspaceEdit(changes);
        // The title is the fix description prefixed with the rule name, or "[rule] fix" when the
        // description is missing.
        codeAction.setTitle(getMessage(sarifFix.getDescription(), guid));
        codeAction.setKind("quickfix");
        codeAction.setEdit(workspaceEdit);
        codeAction.setDiagnostics(diagnosticList);
        return codeAction;
    }

    /**
     * Severity is always Warning, whatever level the SARIF result declares.
     */
    public Diagnostic getBaseDiagnostic(Result result, String ruleName, String source) {
        Diagnostic diagnostic = new Diagnostic();
        diagnostic.setSource(source);
        diagnostic.setSeverity(DiagnosticSeverity.Warning);
        // The message is prefixed with the mapped rule name, while the code keeps the raw rule id,
        // so both stay visible to the client.
        diagnostic.setMessage(getMessage(result, ruleName));
        diagnostic.setCode(result.getRuleId());
        return diagnostic;
    }

    /**
     * 校验CodeBot中的位置信息，需要和请求检测的文件路径是同一个文件
     *
     * @param artifactLocation artifactLocation
     * @param cachedUri 伪快照路径
     * @return true 正常，false异常
     */
    public boolean validateLocation(ArtifactLocation artifactLocation, String cachedUri) {
        // A location without a uri is treated as referring to the checked file, so its result is
        // kept.
        if (artifactLocation == null || artifactLocation.getUri() == null) {
            return true;
        }
        String uriFileName = UriUtil.getUriFileName(artifactLocation.getUri());
        // Only file names are compared; the location's name is first mapped through
        // FileUtil.getOriginFileName and then compared with the name taken from cachedUri.
        return FileUtil.getOriginFileName(uriFileName).equals(UriUtil.getUriFileName(cachedUri));
    }
}
