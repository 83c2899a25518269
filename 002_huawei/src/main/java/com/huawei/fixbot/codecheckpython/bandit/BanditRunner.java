/*
 * Runs hwbandit as a child process on the file named by a URI and parses its standard output as
 * JSON into a linter response. BanditCommand supplies the command text; standard error is drained
 * before standard output is read, and the process is awaited after that.
 */
package com.huawei.fixbot.codecheckpython.bandit;

import com.google.gson.Gson;
import com.huawei.fixbot.common.Linter.LinterResponse;
import com.huawei.fixbot.common.Runner;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * bandit runner
 */
public class BanditRunner extends Runner<LinterResponse> {
    private static final Logger LOGGER = LogManager.getLogger(BanditRunner.class);

    @Nonnull
    private final String uri;

    public BanditRunner(String uri) {
        this.uri = uri;
    }

    @Override
    public LinterResponse run() {
        // Stays empty if the process cannot start or is interrupted, and that empty text still
        // goes to Gson below.
        String banditResult = "";
        try {
            String path = URI.create(uri).getPath();
            String filePath = new File(path).getPath();
            String banditRun = new BanditCommand(filePath).generate();
            Process banditProcess = Runtime.getRuntime().exec(banditRun);
            drainErrorStream(banditProcess);
            banditResult = read(banditProcess.getInputStream());
            banditProcess.waitFor();
        } catch (IOException | InterruptedException e) {
            LOGGER.error("error occurred while execute bandit");
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        Gson gson = GsonUtil.getGson();
        return gson.fromJson(banditResult, LinterResponse.class);
    }

    @Override
    public void setConfiguration(JsonConfiguration jsonConfiguration) {
        // No Need to set.
    }
}
