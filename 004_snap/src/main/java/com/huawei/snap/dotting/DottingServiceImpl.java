/*
 * Concrete DottingService whose request reporting does nothing and whose headers come from
 * LoginService.handleHeaders for the chat or code agent type.
 */
package com.huawei.snap.dotting;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DottingServiceImpl extends DottingService {
    private static final Logger log = LoggerFactory.getLogger(DottingServiceImpl.class);

    DottingServiceImpl(Project project) {
        super(project);
    }

    @NotNull
    public static DottingService getInstance(@NotNull Project project) {
        return project.getService(DottingService.class);
    }

    @Override
    public void dotRequest(@NotNull RequestInfo requestInfo, boolean isChatRequest, boolean shouldDotRender) {
    }

    @Override
    public Map<String, String> getHeaders(boolean isChatRequest) {
        // The flag maps to AGENT_CHAT or AGENT_CODE, the same mapping dotToAgent uses when it
        // picks the URL.
        return LoginService.handleHeaders(null, isChatRequest ? AgentType.AGENT_CHAT : AgentType.AGENT_CODE);
    }
}
