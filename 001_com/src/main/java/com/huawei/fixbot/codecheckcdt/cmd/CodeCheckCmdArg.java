/*
 * Collects command-line options, binding each field to its flag name through CmdArgAnnotation,
 * while Lombok's @Data supplies accessors; five flags are marked required and only -configfile is
 * optional.
 */
package com.huawei.fixbot.codecheckcdt.cmd;

import com.huawei.fixbot.common.utils.cmd.CmdArg;
import com.huawei.fixbot.common.utils.cmd.CmdArgAnnotation;

import lombok.Data;

/**
 * 该类用于收录命令行解析得到的参数，包含必要的参数
 *
 */
@Data
public class CodeCheckCmdArg implements CmdArg {
    @CmdArgAnnotation(isRequired = true, name = "-fixbotdir")
    private String fixBotDir;

    @CmdArgAnnotation(isRequired = true, name = "-outputpath")
    private String outputPath;

    @CmdArgAnnotation(isRequired = false, name = "-configfile")
    private String configFile;

    @CmdArgAnnotation(isRequired = true, name = "-ruleset")
    private String ruleSet;

    @CmdArgAnnotation(isRequired = true, name = "-filestocheck")
    private String filesToCheck;

    @CmdArgAnnotation(isRequired = true, name = "-caller")
    private String caller;
}
