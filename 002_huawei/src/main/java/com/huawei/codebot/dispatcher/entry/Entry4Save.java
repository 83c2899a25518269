/*
 * Command-line wrapper that turns two positional arguments, a rule set and the files to check,
 * into an IDE-style argument list, runs CodeCheckIDE4Java.doCheck and prints each defect on its
 * own line.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Entry4Save {
    private final static Logger logger = LoggerFactory.getLogger(CodeCheckIDE4Java.class);

    /**
     * args must hold at least two elements or indexing throws; the output path is always the same
     * fixed name.
     */
    public static void main(String[] args) {
        List<String> argList = new ArrayList<>();
        argList.add("-caller");
        argList.add("ide");

        argList.add("-outputpath");
        argList.add("placeholder.json");

        argList.add("-ruleset");
        argList.add(args[0]);

        argList.add("-filestocheck");
        argList.add(args[1]);

        String[] newArgs = argList.toArray(new String[0]);
        try {
            List<BaseDefectInfo> defects = CodeCheckIDE4Java.doCheck(newArgs);
            for (BaseDefectInfo defect : defects) {
                // Each line reads path:row:column:description[type], for example
                // A.java:12:5:message[TYPE].
                System.out.println(defect.getBuggyFilePath() + ":" + defect.getStartRowNumber() + ":" + defect.getStartColumnNumber() + ":"
                    + defect.getDescription() + "[" + defect.getDefectType() + "]");
            }
        } catch (CodeBotException e) {
            logger.error("CodeCheckIDE4Java doCheck error", e);
            // A check failure is logged and ends the process with status 1.
            System.exit(1);
        }
    }
}
