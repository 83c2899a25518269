/*
 * Lists the property names under which service addresses and related settings are read from
 * env_common.properties. Each constant carries its property name in value, and
 * EnvUtils.getProperty passes that name to the properties it loaded. Callers pick a constant and
 * never handle the raw property name themselves.
 */
package com.huawei.codeelf.common.util;

public enum EnvPropertiesKey {
    /**
     * Property names do not follow the constant names: HC_MARKETPLACE_PLUGINS_URL reads
     * hc.plugin.marketplace.url and CODEMATE_RELEASE_NOTES_URL reads codemate.release.notes.url. A
     * new key must therefore be given its exact property name and cannot be derived from the
     * constant.
     */
    DOTTING_REQUEST_URL("dotting.request.url"),
    DOTTING_ACCEPT_URL("dotting.accept.url"),
    HC_MARKETPLACE_PLUGINS_URL("hc.plugin.marketplace.url"),
    HC_KNOWLEDGE_REPO_LIST_URL("hc.get.knowledge.repo.list.url"),
    HC_ASSET_LIST_URL("hc.get.asset.list.url"),
    HC_USER_CONTENT_USAGE_URL("hc.get.user.content.usage.url"),
    HC_USER_PROJECT("hc.get.user.projects"),
    HC_CREATE_USER_PROJECT("hc.create.user.projects"),
    HC_GET_EXTERNAL_ANSWER_URL("hc.code.get.answer.url"),
    HC_CHAT_VOTE_ANSWER_URL("hc.chat.vote.answer.url"),
    HC_CODE_ACCEPT_ANSWER_URL("hc.function.acceptance_url"),
    HC_GET_CHAT_SESSION_URL("hc.chat.create.session.url"),
    HC_GET_CHAT_ANSWER_URL("hc.chat.get.answer.url"),
    G_PING_HOST("g.region.ping.host"),
    Y_PING_HOST("y.region.ping.host"),
    CHAT_FEEDBACK("hc.chat.feedback.url"),
    CHAT_FEEDBACK_IMAGE_URL("hc.chat.upload.image.url"),
    HC_GET_EMBEDDINGS_RETRIEVAL_URL("hc.chat.embeddings.retrieval.url"),
    UX_CV_MODEL_URL("ux.cv.model.url"),
    AGENT_DETAIL_QUERY_URL("hc.get.agent.detail.url"),
    GET_USER_AGENT_URL("hc.get.user.agents.url"),
    CODEMATE_HOME_URL("hc.codemate.home.url"),
    USER_GUIDE_URL("hc.user.guide.url"),
    CODEMATE_FAQS_URL("hc.codemate.faqs.url"),
    PRIVACY_POLICY_URL("hc.privacy.policy.url"),
    HC_KNOWLEDGE_REPO_MANAGEMENT_URL("hc.knowledge.repo.management.url"),
    HC_POLICY_BUNDLE_URL("hc.promptcenter.policy.bundle.url"),
    CODEMATE_RELEASE_NOTES_URL("codemate.release.notes.url"),
    RELEASE_NOTES_DETAIL_URL("release.notes.detail.url"),
    CASE_LIST_URL(""),
    CASE_DETAIL_URL(""),
    WISH_WALL_URL(""),
    /**
     * The marketplace keys all share the mcp.marketplace prefix, and each one is resolved as its
     * own property.
     */
    MCP_MARKETPLACE_QUERY_URL("mcp.marketplace.query"),
    MCP_MARKETPLACE_SERVER_DETAIL_URL("mcp.marketplace.server.detail"),
    MCP_MARKETPLACE_CATEGORIES_URL("mcp.marketplace.categories"),
    MCP_MARKETPLACE_TAGS_URL("mcp.marketplace.tags"),
    MCP_MARKETPLACE_PUBLISHERS_URL("mcp.marketplace.publishers"),
    MCP_MARKETPLACE_RANKLIST_INDEX_URL("mcp.marketplace.ranklist.index"),
    MCP_MARKETPLACE_RANKLIST_MORE_URL("mcp.marketplace.ranklist.more"),
    MCP_MARKETPLACE_SERVER_DETAIL_PAGE_URL("mcp.marketplace.server.detail.page"),
    MCP_MARKETPLACE_SERVER_DOWNLOAD_COMPLETE("mcp.marketplace.server.download.complete"),
    MCP_MARKETPLACE_SERVER_CALL_COMPLETE("mcp.marketplace.server.call.complete"),
    HC_RAG_URL("hc.rag.search.url"),
    CODEBASE_SEARCH_URL("codebase.search.url"),
    CODE_REVIEW_URL("code.review.url"),
    CODE_REVIEW_FEEDBACK_URL("code.review.feedback.url");

    /**
     * The property name looked up by EnvUtils.getProperty; a name absent from the file resolves
     * there to an empty string, not null.
     */
    public final String value;

    EnvPropertiesKey(String value) {
        this.value = value;
    }
}
