package com.huawei.fixbot.common.lsp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * WorkspaceService shared by the language servers. Settings and rule sets reach the servers through
 * their own requests, so workspace notifications are only logged.
 */
public class BaseWorkspaceService implements WorkspaceService {
    private static final Logger LOGGER = LogManager.getLogger(BaseWorkspaceService.class);

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        LOGGER.info(">> workspace/didChangeConfiguration");
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        LOGGER.info(">> workspace/didChangeWatchedFiles");
    }
}
