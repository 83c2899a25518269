/*
 * Turns a SARIF 2.1.0 checker report into LSP code actions for one checked file. The string and
 * stream entry points deserialize the report with Jackson and pass the schema object to the core
 * parse. The core parse walks each run and result and keeps only locations whose artifact matches
 * the cached URI and whose region maps to a range over the file's lines. It builds one warning
 * diagnostic for each kept location. Rule details come from the shared rule-set observer: its
 * processed rule map supplies checker info, and its rule-info map supplies the bracketed message
 * prefix and the rule id passed with fixes. Each SARIF fix of a result becomes its own code action
 * carrying all of that result's diagnostics, and a result without fixes yields one action from
 * LspUtil's empty code action.
 */
package com.huawei.fixbot.codecheck.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.contrastsecurity.sarif.Fix;
import com.contrastsecurity.sarif.Location;
import com.contrastsecurity.sarif.Message;
import com.contrastsecurity.sarif.PhysicalLocation;
import com.contrastsecurity.sarif.Region;
import com.contrastsecurity.sarif.Result;
import com.contrastsecurity.sarif.Run;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.codecheck.metrics.MammothRuleInfo;
import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.utils.LspUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Range;

/**
 * Relies on the inherited isEmpty, validateLocation, regionToRange and sarifFixToLspCodeAction
 * helpers for the report check, location filtering, range conversion and fix conversion.
 */
public class CodeCheckSarifAdapter extends SarifAdapter {

    private final static Logger LOGGER = LogManager.getLogger(CodeCheckSarifAdapter.class);

    /**
     * Read on every parse and message build, so the observer's state at call time decides rule
     * info, prefixes and diagnostic data.
     */
    private final CodeCheckRuleSetObserver codeCheckRuleSetObserver;

    public CodeCheckSarifAdapter(CodeCheckRuleSetObserver codeCheckRuleSetObserver) {
        this.codeCheckRuleSetObserver = codeCheckRuleSetObserver;
    }

    /**
     * parse the output of the checker into diagnostics and fixes
     *
     * @param sarifJsonStr report in Sarif v210 format
     * @return CodeAction containing the diagnostic and fix
     * @throws JsonProcessingException
     */
    public List<CodeAction> parse(String sarifJsonStr, String cachedUri, String checkedFile) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Malformed JSON throws here before any action is built, so a bad report surfaces as an
        // exception rather than an empty list.
        SarifSchema210 sarifSchema210 = objectMapper.readValue(sarifJsonStr, SarifSchema210.class);
        return parse(sarifSchema210, cachedUri, checkedFile);
    }

    public List<CodeAction> parse(InputStream inputStream, String cachedUri, String checkedFile) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        SarifSchema210 sarifSchema210 = objectMapper.readValue(inputStream, SarifSchema210.class);
        return parse(sarifSchema210, cachedUri, checkedFile);
    }

    /**
     * parse the output of the checker into diagnostics and fixes
     *
     * @param sarifSchema210 report in Sarif v210 format
     * @return CodeAction containing the diagnostic and fix
     */
    public List<CodeAction> parse(SarifSchema210 sarifSchema210, String cachedUri, String checkedFile) {
        List<CodeAction> codeActions = new ArrayList<>();
        // A report the shared isEmpty check rejects gives an empty, mutable list.
        if (isEmpty(sarifSchema210)) {
            return codeActions;
        }
        List<Run> runs = sarifSchema210.getRuns();
        // Keyed by SARIF ruleId; results whose id is missing get a stub rule info whose checker
        // name is the rule id, so unknown rules still produce diagnostics.
        Map<String, RuleNodeInfo> ruleNodeInfoMap = codeCheckRuleSetObserver.getProcessedResult();
        int totalSkipCount = 0;
        // Read once per report and reused for every region conversion below.
        List<String> fileLines = LspUtil.getFileLines(checkedFile);
        for (Run run : runs) {
            List<Result> results = run.getResults();
            if (results == null || results.isEmpty()) {
                continue;
            }
            for (Result result : results) {
                RuleNodeInfo ruleNodeInfo = ruleNodeInfoMap.get(result.getRuleId());
                if (ruleNodeInfo == null) {
                    ruleNodeInfo = new RuleNodeInfo();
                    ruleNodeInfo.setCheckerName(result.getRuleId());
                }
                List<Diagnostic> diagnostics = new ArrayList<>();
                List<Location> locations = result.getLocations();
                // A result with no locations is logged and dropped as a whole.
                if (locations == null || locations.isEmpty()) {
                    LOGGER.warn("Result {} does not have location infos, ignored", result);
                    continue;
                }
                for (Location location : locations) {
                    PhysicalLocation physicalLocation = location.getPhysicalLocation();
                    if (physicalLocation == null) {
                        continue;
                    }
                    // Locations in other files are only counted; one summary warning with the
                    // total is logged after all runs.
                    if (!validateLocation(physicalLocation.getArtifactLocation(), cachedUri)) {
                        totalSkipCount++;
                        continue;
                    }
                    Region region = location.getPhysicalLocation().getRegion();
                    Range range = new Range();
                    // regionToRange fills range in place and returns false when the region cannot
                    // be mapped; only this location is dropped, and the result's other locations
                    // still count.
                    if (!regionToRange(region, range, fileLines, false)) {
                        LOGGER.warn("the region info out of compliance {},result ignored", result);
                        continue;
                    }
                    // get diagnostics with full info with rule, checkerid, message etc
                    Diagnostic currDiagnostic = getBaseDiagnostic(result, ruleNodeInfo);
                    // The base diagnostic carries no range, so each kept location gets its own
                    // diagnostic object with its converted range.
                    currDiagnostic.setRange(range);
                    diagnostics.add(currDiagnostic);
                }
                // Every location of this result was rejected, so it contributes no code action at
                // all.
                if (diagnostics.isEmpty()) {
                    // no diagnoses creates
                    continue;
                }
                Set<Fix> sarifFixes = result.getFixes();
                if (sarifFixes != null) {
                    // This map is keyed by rule name, unlike the processed map, which was looked
                    // up by the SARIF rule id; with no entry the fixes get an empty rule id.
                    MammothRuleInfo mammothRuleInfo = codeCheckRuleSetObserver.getMammothRuleInfoMap().get(ruleNodeInfo.getName());
                    String ruleId = "";
                    if (mammothRuleInfo != null) {
                        ruleId = mammothRuleInfo.getCriterion_minor_type();
                    }
                    // One code action per fix, all sharing the same diagnostics list; a result
                    // with two fixes yields two actions with identical diagnostics.
                    for (Fix sarifFix : sarifFixes) {
                        codeActions.add(sarifFixToLspCodeAction(cachedUri, checkedFile, diagnostics, sarifFix, ruleId));
                    }
                } else {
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
     * get message of result
     * @param result a sarif result
     * @param ruleNodeInfo rule info
     * @return given message in "text" field or "markdown" field
     */
    private String getMessage(Result result, RuleNodeInfo ruleNodeInfo) {
        Message message = result.getMessage();
        return getMessage(message, ruleNodeInfo);
    }

    /**
     * Prefixes the body with the rule's criterion minor type in brackets when that type is
     * non-blank, for example type G1 and text "Use final" give "[G1] Use final". Markdown wins
     * over plain text, and with neither the body is "fix". A rule name missing from the rule-info
     * map falls back to a new MammothRuleInfo instead of failing the lookup.
     */
    public String getMessage(Message message, RuleNodeInfo ruleNodeInfo) {
        String guid = (codeCheckRuleSetObserver.getMammothRuleInfoMap().getOrDefault(ruleNodeInfo.getName(), new MammothRuleInfo())).getCriterion_minor_type();
        String pre = (guid == null || "".equals(guid.trim())) ? "" : "[" + guid + "] ";
        if (message.getMarkdown() != null) {
            return pre + message.getMarkdown();
        }
        if (message.getText() != null) {
            return pre + message.getText();
        }
        return pre + "fix";
    }

    /**
     * Same prefix rule as the Message overload, applied to a raw string that is appended as given.
     */
    public String getMessage(String message, RuleNodeInfo ruleNodeInfo) {
        String guid = (codeCheckRuleSetObserver.getMammothRuleInfoMap().getOrDefault(ruleNodeInfo.getName(), new MammothRuleInfo())).getCriterion_minor_type();
        String pre = (guid == null || "".equals(guid.trim())) ? "" : "[" + guid + "] ";
        return pre + message;
    }

    /**
     * Every diagnostic starts as a warning coded with the SARIF rule id; source, message and data
     * are set only when rule info is present, which parse always supplies.
     */
    private Diagnostic getBaseDiagnostic(Result result, @Nullable RuleNodeInfo ruleNodeInfo) {
        Diagnostic diagnostic = new Diagnostic();
        diagnostic.setSeverity(DiagnosticSeverity.Warning);
        diagnostic.setCode(result.getRuleId());
        if (ruleNodeInfo == null) {
            return diagnostic;
        }
        if (ruleNodeInfo.getLinkUrl() != null) {
            // the link URL is not passed on to the diagnostic
        }
        //source
        diagnostic.setSource(ruleNodeInfo.getCheckerName());
        diagnostic.setMessage(getMessage(result, ruleNodeInfo));
        // Data is the rule-info entry for this rule name, and stays null for rules absent from
        // that map.
        diagnostic.setData(codeCheckRuleSetObserver.getMammothRuleInfoMap().get(ruleNodeInfo.getName()));
        return diagnostic;
    }


    public CodeCheckRuleSetObserver getCodeCheckRuleSetObserver() {
        return codeCheckRuleSetObserver;
    }
}
