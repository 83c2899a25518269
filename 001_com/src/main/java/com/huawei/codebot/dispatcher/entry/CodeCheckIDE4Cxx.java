/*
 * Adapts the C/C++ checker to IDE callers through three paths. Each path parses command-line style
 * arguments, hands them to CXXRuleOptions and runs an Entry4CxxCodeCheck. analyseCodes turns a
 * ToolParameterInfo into such an argument array and passes it to doCheck, which returns the
 * collected defect list. doSarifFormatCheck forces SARIF output and returns the check result
 * instead. main runs the same pipeline from a shell with SARIF output and exits with status 1 on a
 * CodeBotException.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.dispatcher.helper.ArgParserImpl4CxxCodeCheck;
import com.huawei.codebot.dispatcher.helper.Entry4CxxCodeCheck;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.codecheck.ide.api.CheckEngineAnalyseApi;
import com.huawei.codecheck.ide.api.model.param.RuleInfo;
import com.huawei.codecheck.ide.api.model.param.ToolParameterInfo;
import com.huawei.codecheck.ide.api.model.param.ToolRuleSetInfo;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IDE入口
 */
public class CodeCheckIDE4Cxx implements CheckEngineAnalyseApi {
    private static final Logger logger = LoggerFactory.getLogger(CodeCheckIDE4Cxx.class);

    /**
     * 该接口提供给 IDE 使用
     */
    public static List<BaseDefectInfo> doCheck(String[] args) throws CodeBotException {
        ArgParserImpl4CxxCodeCheck parser = new ArgParserImpl4CxxCodeCheck(args);
        FixBotArguments fixBotArguments = parser.getFixBotArguments();
        // 代码检查使用  此处初始化 fixBotArguments
        CXXRuleOptions.setFixBotArguments(fixBotArguments);
        // Processing runs only when the parsed arguments mark the caller as the IDE; any other
        // caller gets an empty list and nothing is checked.
        if (fixBotArguments.isCalledByIDE()) {
            Entry4CxxCodeCheck entry = new Entry4CxxCodeCheck(fixBotArguments);
            entry.doProcessing();
            return entry.getBaseDefectInfos();
        }
        return Collections.emptyList();
    }

    /**
     * Same pipeline as doCheck, except the SARIF flag is set before the arguments are registered,
     * and a non-IDE caller gets a new empty SarifSchema210 rather than null.
     */
    public static SarifSchema210 doSarifFormatCheck(String[] args) throws CodeBotException{
        ArgParserImpl4CxxCodeCheck parser = new ArgParserImpl4CxxCodeCheck(args);
        FixBotArguments fixBotArguments = parser.getFixBotArguments();
        // 设置成sarif格式输出
        fixBotArguments.setOutputSarifFormat(true);
        // 代码检查使用  此处初始化 fixBotArguments
        CXXRuleOptions.setFixBotArguments(fixBotArguments);
        if (fixBotArguments.isCalledByIDE()) {
            Entry4CxxCodeCheck entry = new Entry4CxxCodeCheck(fixBotArguments);
            entry.doProcessing();
            return entry.getCheckResult();
        }
        return new SarifSchema210();
    }

    /**
     * Builds the arguments in the order -caller ide, -outputpath, -ruleset, -filestocheck, an
     * optional -configfile, then -onlycheck, and delegates to doCheck.
     */
    @Override
    public List<BaseDefectInfo> analyseCodes(ToolParameterInfo parameterInfo) {
        List<String> argList = new ArrayList<>();
        argList.add("-caller");
        argList.add("ide");

        // The parser takes a .json file, so the report goes to a file inside the report folder.
        argList.add("-outputpath");
        // A report folder of /tmp/rep gives /tmp/rep/result.json, joined with the platform path
        // separator.
        argList.add(Paths.get(parameterInfo.getReportDirPath(), "result.json").toString());

        argList.add("-ruleset");
        // Rule names from every rule set are flattened into one list, and duplicates across sets
        // are kept; sets holding A, B and C become the single argument "A,B,C".
        List<String> ruleSet = parameterInfo.getRuleSets()
                .stream()
                .map(ToolRuleSetInfo::getRules)
                .flatMap(Collection::stream)
                .map(RuleInfo::getRuleName)
                .collect(Collectors.toList());
        argList.add(StringUtils.join(ruleSet, ","));

        argList.add("-filestocheck");
        argList.add(StringUtils.join(parameterInfo.getSourceFiles(), ","));

        // The option is added only when ConfigFilePath is present and not blank; null, empty or
        // whitespace-only values skip it.
        String configFile = parameterInfo.getParameters().get("ConfigFilePath");
        if (!StringUtils.isBlank(configFile)) {
            argList.add("-configfile");
            argList.add(configFile);
        }

        // 只检查不报告不生成violation.json文件
        argList.add("-onlycheck");
        // A concurrency of 0 or less leaves the thread limit in CXXRuleOptions unchanged; this
        // value goes to the static options, not into the argument list.
        if(parameterInfo.getConcurrentNumber() > 0) {
            CXXRuleOptions.setMaxNumberThreads(parameterInfo.getConcurrentNumber());
        }
        String[] args = argList.toArray(new String[0]);
        // A CodeBotException is logged and becomes an empty list, which the IDE cannot tell apart
        // from a run with no defects.
        try {
            return doCheck(args);
        } catch (CodeBotException e) {
            logger.error("CodeCheckIDE4Cxx doCheck error: " + e.getMessage());
        }
        return Collections.emptyList();
    }


    /**
     * Unlike doSarifFormatCheck, this does not check the caller flag and returns nothing to a
     * caller.
     */
    public static void main(String[] args) {
        try {
            ArgParserImpl4CxxCodeCheck parser = new ArgParserImpl4CxxCodeCheck(args);
            FixBotArguments fixBotArguments = parser.getFixBotArguments();
            // 设置成sarif格式输出
            fixBotArguments.setOutputSarifFormat(true);
            // 代码检查使用  此处初始化 fixBotArguments
            CXXRuleOptions.setFixBotArguments(fixBotArguments);
            Entry4CxxCodeCheck entry = new Entry4CxxCodeCheck(fixBotArguments);
            entry.doProcessing();

            if (logger.isInfoEnabled()) {
                logger.info("finished successfully.");
            }
        }
        catch (CodeBotException ex) {
            if (logger.isErrorEnabled()) {
                logger.error(ex.getMessage());
            }
            System.exit(1);
        }
    }
}
