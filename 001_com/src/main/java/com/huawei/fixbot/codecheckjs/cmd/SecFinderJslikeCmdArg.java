/*
 * Bean for the SecFinder command-line options. Lombok @Data generates the accessors, and each
 * field is tagged with its flag name. The runner calls toCmdArgs on it to get the argument list.
 * Only fileList is marked optional; the other five flags are required.
 */
package com.huawei.fixbot.codecheckjs.cmd;

import com.huawei.fixbot.common.utils.cmd.CmdArg;
import com.huawei.fixbot.common.utils.cmd.CmdArgAnnotation;

import lombok.Data;

@Data
public class SecFinderJslikeCmdArg implements CmdArg {
    @CmdArgAnnotation(isRequired = false, name = "--file-list")
    private String fileList;

    @CmdArgAnnotation(isRequired = true, name = "--checker")
    private String ruleSet;

    @CmdArgAnnotation(isRequired = true, name = "--report-dir")
    private String reportDir;

    @CmdArgAnnotation(isRequired = true, name = "--report-file")
    private String reportFile;

    @CmdArgAnnotation(isRequired = true, name = "--language")
    private String language;

    @CmdArgAnnotation(isRequired = true, name = "--format")
    private String format;
}
