/*
 * Runs the Java code check inside the IDE's process and returns the defects, either as a list of
 * BaseDefectInfo or as a SARIF report. analyseCodes implements CheckEngineAnalyseApi: it turns the
 * IDE's ToolParameterInfo into a command-line style argument array and passes that to doCheck.
 * doCheck and doSarifFormatCheck each parse the arguments, run Entry4JavaCodeCheck and read its
 * results. Analysis happens only when the parsed arguments mark the IDE as the caller; otherwise
 * doCheck returns an empty list and doSarifFormatCheck returns an empty SARIF schema.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4JavaCodeCheck;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCodeCheck;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.codecheck.ide.api.CheckEngineAnalyseApi;
import com.huawei.codecheck.ide.api.model.param.RuleInfo;
import com.huawei.codecheck.ide.api.model.param.ToolParameterInfo;
import com.huawei.codecheck.ide.api.model.param.ToolRuleSetInfo;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供给IDE调用的接口。
 *
 */
public class CodeCheckIDE4Java implements CheckEngineAnalyseApi {
    private static final Logger logger = LoggerFactory.getLogger(CodeCheckIDE4Java.class);

    /**
     * <p>doCheck.</p>
     *
     * @param args an array of {@link java.lang.String} objects
     * @return a {@link java.util.List} object
     * @throws com.huawei.codebot.framework.exception.CodeBotException if any.
     */
    public static List<BaseDefectInfo> doCheck(String[] args) throws CodeBotException {
        // 解析args参数
        ArgParserImpl4JavaCodeCheck argParser = new ArgParserImpl4JavaCodeCheck(args);
        final FixBotArguments fixBotArguments = argParser.getFixBotArguments();
        // If the IDE is not the caller, the result is an empty list, not an exception.
        if (fixBotArguments.isCalledByIDE()) {
            // 初始化入口，并提供analysisContext上下文对象
            Entry4JavaCodeCheck entry = new Entry4JavaCodeCheck(fixBotArguments);
            entry.doProcessing();
            return entry.getBaseDefectInfos();
        }

        return Collections.emptyList();
    }

    /**
     * <p>doSarifFormatCheck.</p>
     *
     * @param args an array of {@link java.lang.String} objects
     * @return a {@link com.contrastsecurity.sarif.SarifSchema210} object
     * @throws com.huawei.codebot.framework.exception.CodeBotException if any.
     */
    public static SarifSchema210 doSarifFormatCheck(String[] args) throws CodeBotException {
        // 解析args参数
        ArgParserImpl4JavaCodeCheck argParser = new ArgParserImpl4JavaCodeCheck(args);
        final FixBotArguments fixBotArguments = argParser.getFixBotArguments();
        // The SARIF flag is forced on after parsing, so callers do not need to include it in args.
        fixBotArguments.setOutputSarifFormat(true);
        if (fixBotArguments.isCalledByIDE()) {
            // 初始化入口，并提供analysisContext上下文对象
            Entry4JavaCodeCheck entry = new Entry4JavaCodeCheck(fixBotArguments);
            entry.doProcessing();
            return entry.getCheckResult();
        }

        return new SarifSchema210();
    }

    @Override
    public List<BaseDefectInfo> analyseCodes(ToolParameterInfo toolParameterInfo) {
        // Options from the IDE parameters are loaded into RuleOptions before the argument array is
        // built and doCheck runs.
        RuleOptions.loadOptions(toolParameterInfo);
        List<String> argList = new ArrayList<>();
        argList.add("-caller");
        argList.add("ide");
        argList.add("-outputpath");
        argList.add("placeholder.json");
        argList.add("-ruleset");
        // Rule names from every rule set are flattened into a single comma-separated -ruleset
        // value, so sets [A, B] and [C] give "A,B,C". Duplicate names are kept.
        List<String> ruleset = toolParameterInfo
                .getRuleSets()
                .stream()
                .map(ToolRuleSetInfo::getRules)
                .flatMap(Collection::stream)
                .map(RuleInfo::getRuleName)
                .collect(Collectors.toList());
        argList.add(StringUtils.join(ruleset, ","));
        argList.add("-filestocheck");
        // Source files are passed as one comma-joined -filestocheck value.
        argList.add(StringUtils.join(toolParameterInfo.getSourceFiles(), ","));

        // -threadnum is added only when the concurrency is positive; with zero or a negative
        // value, the parser's own default applies.
        if (toolParameterInfo.getConcurrentNumber() > 0) {
            argList.add("-threadnum");
            argList.add(String.valueOf(toolParameterInfo.getConcurrentNumber()));
        }

        String[] args = argList.toArray(new String[0]);
        try {
            return doCheck(args);
        } catch (CodeBotException e) {
            // A failed check is logged and reaches the IDE as an empty defect list, never as an
            // exception.
            logger.error("CodeCheckIDE4Java doCheck error", e);
        }
        return Collections.emptyList();
    }
}
