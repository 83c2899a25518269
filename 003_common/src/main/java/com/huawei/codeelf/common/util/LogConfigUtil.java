/*
 * Sets up logback for the plugin and formats HTTP traffic for logging. initLogger builds file
 * paths under the user's home folder and gives the root logger and the com.huawei.gts logger each
 * a size- and date-rolling file appender. It gives the upgrade logger a sifting appender that
 * writes one file per MDC value, then applies the persisted level to all three loggers. The
 * remaining methods turn request headers, bodies and JSON strings into indented JSON text, drop
 * auth and routine headers, and expand string fields that themselves hold JSON objects.
 */
package com.huawei.codeelf.common.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.sift.MDCBasedDiscriminator;
import ch.qos.logback.classic.sift.SiftingAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.utcore.common.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.Strings;
import org.slf4j.LoggerFactory;

/**
 * logback日志配置类，生成日志文件path，生成日志pattern，配置RollingFileAppender和SiftingAppender
 */
public class LogConfigUtil {

    public static final String LOG_FILE_NAME = "mylogs"; // log文件所在文件夹名称
    private static final String X_AUTH_TOKEN = "x-auth-token";
    private static final String X_USER_TOKEN = "x-user-token";
    private static final String HOST = "host";
    private static final String ACCEPT = "accept";
    private static final String CONTENT_TYPE = "Content-Type";

    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%-5level] [%t] %logger{50}.%M:%L - %m%n";

    private static final String ROOT_LOG_NAME = "root";
    private static final String GTS_LOG_NAME = "com.huawei.gts";
    private static final String JAVA21_UPGRADE_LOG_NAME = "com.huawei.javaUpgrade";

    /**
     * Every character except ASCII letters, digits, dot and CJK ideographs is removed, e.g. "Ide
     * 1.0-x" becomes "Ide1.0x", so names are safe to use as folder and file names.
     */
    public static final String PATH_REGEX = "[^a-zA-Z0-9.\u4e00-\u9fa5]";

    public static void initLogger() {
        // When logging is disabled, no appender is attached and LogUtil is switched off.
        if (!VersionUtil.isLogEnabled()) {
            LogUtil.setEnabled(false);
            return;
        }
        LogUtil.setEnabled(true);
        // Any failure is only printed to stderr, so loggers set up before the failing step keep
        // their appenders.
        try {
            Path path = LogConfigUtil.getLogFilePath(".log", false);
            // %d and %i are logback tokens that expand when a file rolls: the day, and an index
            // counting the files within that day.
            Path rollingPath = LogConfigUtil.getLogFilePath("-%d{yyyy-MM-dd}.%i.log", false);
            Path gtsPath = LogConfigUtil.getLogFilePath("-gts.log", true);
            Path gtsRollingPath = LogConfigUtil.getLogFilePath("-gts-%d{yyyy-MM-dd}.%i.log", true);
            setAppender(ROOT_LOG_NAME, path.toString(), rollingPath.toString(), "rootAppender");
            setAppender(GTS_LOG_NAME, gtsPath.toString(), gtsRollingPath.toString(), "gstAppender");
            setSiftingAppender(JAVA21_UPGRADE_LOG_NAME, "java21UpgradeAppender");
            // The level is applied last, to the three loggers configured above.
            setLoggerLevel(LogLevel.getByName(CodeElfPersistentState.getInstance().logLevel));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * 获取日志文件path
     * @param logFileName 日志文件名称
     * @param isGts 是否为gts日志
     * @return 日志文件的path
     */
    public static Path getLogFilePath(String logFileName, boolean isGts) {
        String pluginName = PluginInfoUtils.getPluginName().replaceAll(PATH_REGEX, "");
        String ideNameVersion = PluginInfoUtils.getIdeNameVersion().replaceAll(PATH_REGEX, "");
        String userHome = System.getProperty("user.home");
        if (isGts) {
            // With plugin "Elf" and IDE "Ide1.0", gts files go to ~/mylogs/Ide1.0/gts/Elf-gts.log
            // and the others to ~/mylogs/Ide1.0/Elf.log.
            return Paths.get(userHome, LOG_FILE_NAME, ideNameVersion, "gts", pluginName + logFileName);
        } else {
            return Paths.get(userHome, LOG_FILE_NAME, ideNameVersion, pluginName + logFileName);
        }
    }

    /**
     * 配置log
     * @param logName log配置名称
     * @param filePath log文件path
     * @param rollingPath 滚动备份日志文件path
     * @param appenderName appender名称
     */
    private static void setAppender(String logName, String filePath, String rollingPath, String appenderName) {
        // The cast assumes SLF4J is bound to logback; context.getLogger returns the same logger
        // object for a given name.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger logger = context.getLogger(logName);

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setFile(filePath);
        int logStorageDay;
        try {
            // A missing or non-numeric bundle value falls back to 14 days of history.
            logStorageDay = Integer.parseInt(CommonBundle.message("logStorageDays"));
        } catch (Exception e) {
            logStorageDay = 14;
        }
        SizeAndTimeBasedRollingPolicy rootRollingPolicy = new SizeAndTimeBasedRollingPolicy();
        rootRollingPolicy.setMaxFileSize(FileSize.valueOf("10MB"));
        rootRollingPolicy.setMaxHistory(logStorageDay);
        // This value has no fallback, so a non-numeric value makes FileSize.valueOf throw, and
        // initLogger's catch handles the exception.
        rootRollingPolicy.setTotalSizeCap(FileSize.valueOf(CommonBundle.message("logStorageSize") + "MB"));
        // Archives beyond the history or size limits are deleted when the policy starts, not only
        // at the next roll.
        rootRollingPolicy.setCleanHistoryOnStart(true);
        rootRollingPolicy.setFileNamePattern(rollingPath);
        // The policy needs its parent appender and context set before start(), and it must be
        // started before the appender is.
        rootRollingPolicy.setParent(appender);
        rootRollingPolicy.setContext(context);
        rootRollingPolicy.start();
        appender.setRollingPolicy(rootRollingPolicy);
        appender.setAppend(true);

        // 配置日志pattern
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setCharset(StandardCharsets.UTF_8);
        encoder.setPattern(PATTERN);
        encoder.setContext(context);
        encoder.start();
        appender.setEncoder(encoder);

        appender.setName(appenderName);
        // The appender starts only after its policy and encoder are set. Turning additivity off
        // keeps gts events out of the root logger's file.
        appender.start();
        logger.addAppender(appender);
        logger.setAdditive(false);
    }

    /**
     * 配置sisting，不同内容的日志输入到不同文件
     * 用于java21迁移的子agent sisting log配置
     * @param logName log配置名称
     * @param appenderName appender名称
     */
    private static void setSiftingAppender(String logName, String appenderName) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger logger = context.getLogger(logName);

        // 使用 MDC 来区分日志输出，具体选择由MDC中的一个 key 进行过滤
        MDCBasedDiscriminator discriminator = new MDCBasedDiscriminator();
        // 筛选key
        discriminator.setKey("logKey");
        // key在筛选中的默认值
        discriminator.setDefaultValue("default");
        // Events logged without a logKey entry in the MDC go to default.log.
        discriminator.start();

        // 使用sf4j的对象（基于 logback-classic）
        SiftingAppender siftingAppender = new SiftingAppender();
        siftingAppender.setContext(context);
        siftingAppender.setName(appenderName);
        siftingAppender.setDiscriminator(discriminator);
        // getLogFilePath("") ends in the plugin-name file, so its parent is the IDE folder:
        // ~/mylogs/<ide>/Java21_Upgrade.
        Path upgradeLogDir = getLogFilePath("", false).getParent().resolve("Java21_Upgrade");
        // 配置动态构建写入日志文件的logback对象（基于 logback-core）
        siftingAppender.setAppenderFactory((ctx, discriminatingValue) -> {
            PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
            fileEncoder.setContext(ctx);
            fileEncoder.setCharset(StandardCharsets.UTF_8);
            fileEncoder.setPattern(PATTERN);
            fileEncoder.start();

            RollingFileAppender fileAppender = new RollingFileAppender();
            fileAppender.setContext(ctx);
            fileAppender.setName("File-" + discriminatingValue);
            fileAppender.setFile(upgradeLogDir.resolve(discriminatingValue + ".log").toString());
            fileAppender.setAppend(true);

            SizeAndTimeBasedRollingPolicy rollingPolicy = new SizeAndTimeBasedRollingPolicy();
            rollingPolicy.setContext(ctx);
            rollingPolicy.setParent(fileAppender);
            // The .gz suffix makes logback compress rolled files. Unlike setAppender, the limits
            // here are fixed rather than read from the bundle, and old files are not cleaned at
            // start.
            rollingPolicy.setFileNamePattern(upgradeLogDir.resolve(discriminatingValue + "-%d{yyyy-MM-dd}-%i.log.gz").toString());
            rollingPolicy.setMaxFileSize(FileSize.valueOf("10MB"));
            rollingPolicy.setMaxHistory(14); // log存储14天
            rollingPolicy.setTotalSizeCap(FileSize.valueOf("200MB")); // 超过200M清除最老的
            rollingPolicy.start();
            fileAppender.setRollingPolicy(rollingPolicy);

            fileAppender.setEncoder(fileEncoder);
            fileAppender.start();

            return fileAppender;
        });
        siftingAppender.start();

        logger.addAppender(siftingAppender);
        // With additivity off, upgrade events reach only their per-key files.
        logger.setAdditive(false);
    }

    /**
     * 设置日志级别
     * @param level 日志级别 {@link LogLevel}
     */
    public static void setLoggerLevel(LogLevel level) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // In logback, Level.valueOf returns DEBUG for a name it does not recognise.
        context.getLogger(ROOT_LOG_NAME).setLevel(Level.valueOf(level.getLevel()));
        context.getLogger(GTS_LOG_NAME).setLevel(Level.valueOf(level.getLevel()));
        context.getLogger(JAVA21_UPGRADE_LOG_NAME).setLevel(Level.valueOf(level.getLevel()));
    }

    /**
     * 从Map中取出log并格式化
     * @param map 包含log的map
     * @return 格式化后的log
     */
    public static String getPrettyStrFromMap(Map<String, String> map) {
        // A null or empty map is logged as the literal text "null".
        if (ObjectUtils.isEmpty(map)) {
            return "null";
        }
        Map<String, String> copy = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Header names are compared case-insensitively, so "X-Auth-Token" and "HOST" are
            // dropped too.
            if (StringUtils.equalsAnyIgnoreCase(entry.getKey(), X_AUTH_TOKEN, X_USER_TOKEN, HOST, ACCEPT, CONTENT_TYPE)) {
                continue;
            }
            copy.put(entry.getKey(), entry.getValue());
        }
        // The second argument makes fastjson pretty-print the output with line breaks and
        // indentation.
        return JSON.toJSONString(copy, true);
    }

    /**
     * 从请求体中取出重要信息打印日志
     * @param method 请求方法
     * @param url 请求URL
     * @param header 请求头
     * @param body 请求体
     * @return 日志字符串
     */
    public static String getRequestInfo(String method, String url, Map<String, String> header, Object body) {
        String prettyBody;
        try {
            // A string body that parses as a JSON object is re-serialised with nested JSON strings
            // expanded. Any other string stays as it is, and non-string bodies are serialised
            // directly.
            if (body instanceof String) {
                JSONObject parsedBody = parseObject((String) body);
                prettyBody = parsedBody == null ? body.toString() : JSONObject.toJSONString(parsedBody, true);
            } else {
                prettyBody = JSON.toJSONString(body, true);
            }
        } catch (Exception e) {
            // If serialisation throws, the body's own toString is used instead.
            prettyBody = body.toString();
        }
        // Method "post" and URL "/a" give "[POST] request to /a", followed by header= and body=
        // lines.
        return "[" + Strings.toUpperCase(method) + "] request to " + url + System.lineSeparator() + "header= "
                + getPrettyStrFromMap(header) + System.lineSeparator() + "body= " + prettyBody;
    }

    /**
     * Returns null whenever the text does not parse as a JSON object, so callers use null to mean
     * "keep the original string".
     */
    private static JSONObject parseObject(String json) {
        try {
            JSONObject jsonObject = JSON.parseObject(json);
            if (jsonObject == null) {
                return null;
            }
            // This recurses into each string value: {"d":"{\"x\":1}"} becomes {"d":{"x":1}}.
            // Values that fail to parse return null and keep the original string.
            for (Map.Entry<String, Object> entry : jsonObject.getInnerMap().entrySet()) {
                if (entry.getValue() instanceof String) {
                    // Calling setValue on an entry during iteration replaces only the value,
                    // leaving the map's structure unchanged.
                    Optional.ofNullable(parseObject((String) entry.getValue())).ifPresent(jObj -> entry.setValue(jObj));
                }
            }
            return jsonObject;
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * 处理返回的JSON信息，打印日志
     * @param val 包含JSON的字符串
     * @return JSON字符串
     */
    public static String getPrettyStrFromStr(String val) {
        // If parsing yields nothing, the input is returned unchanged, null included.
        String prettyStr = val;
        try {
            JSONObject parsed = parseObject(val);
            if (parsed != null) {
                prettyStr = JSONObject.toJSONString(parsed, true);
            }
        } catch (Exception ignore) {
        }
        return prettyStr;
    }
}
