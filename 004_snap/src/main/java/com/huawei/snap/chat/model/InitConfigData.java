/*
 * Holds the start-up settings that are sent as JSON, with each key fixed by its @JSONField name
 * rather than derived from the accessor names. The no-argument constructor fills ten of the link
 * fields once, at construction time, from environment properties and TsBotServiceUtil. Every other
 * field starts as null or false and must be set through the Lombok-generated setters before
 * serialising. Because the values are read when the object is built, a later change to the
 * environment properties does not reach an instance that already exists.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString for every field below.
 */
@Data
public class InitConfigData {
    /**
     * 语言
     */
    @JSONField(name = "locale")
    private String locale;

    /**
     * 版本号
     */
    @JSONField(name = "pluginVersion")
    private String pluginVersion;

    /**
     * 现网环境类型
     */
    @JSONField(name = "env")
    private String env;

    /**
     * 版本类型
     */
    @JSONField(name = "versionType")
    private String versionType;

    /**
     * 白色Logo的PNG
     */
    @JSONField(name = "initLogoPng")
    private String initLogoPng;

    /**
     * 黑色Logo的PNG
     */
    @JSONField(name = "tagLogoPng")
    private String tagLogoPng;

    /**
     * 主题
     */
    @JSONField(name = "colorTheme")
    private String colorTheme;

    /**
     * 对内 咨询 Url
     */
    @JSONField(name = "innerAdvisorUrl")
    private String innerAdvisorUrl;

    /**
     * 对外 咨询 Url
     */
    @JSONField(name = "publicAdvisorUrl")
    private String publicAdvisorUrl;

    /**
     * The link fields from here down have no setup of their own; the constructor assigns only some
     * of them.
     */
    @JSONField(name = "codemateHomeUrl")
    private String codemateHomeUrl;

    @JSONField(name = "userGuideUrl")
    private String userGuideUrl;

    @JSONField(name = "faqsUrl")
    private String faqsUrl;

    @JSONField(name = "knowledgeRepoManagementUrl")
    private String knowledgeRepoManagementUrl;

    @JSONField(name = "memberManagementUrl")
    private String memberManagementUrl;

    @JSONField(name = "promptTemplateUrl")
    private String promptTemplateUrl;

    @JSONField(name = "codemateReleaseUrl")
    private String codemateReleaseUrl;

    /**
     * Primitive flags are false by default, because the constructor never sets them.
     */
    @JSONField(name = "needCollapseThinkingProcess")
    private boolean needCollapseThinkingProcess;

    @JSONField(name = "needKeepContext")
    private boolean needKeepContext;

    /**
     * The codebase links are not filled by the constructor, so they stay null unless a setter is
     * called.
     */
    @JSONField(name = "codebaseWebUrl")
    private String codebaseWebUrl;

    @JSONField(name = "codebaseGuideUrl")
    private String codebaseGuideUrl;

    /**
     *  规则中心URL
     */
    @JSONField(name = "ruleCenterUrl")
    private String ruleCenterUrl;

    /**
     * 愿景墙URL
     */
    @JSONField(name = "wishWallUrl")
    private String wishWallUrl;

    /**
     *隐私政策URL
     */
    @JSONField(name = "privacyPolicy")
    private String privacyPolicy;


    /**
     * Only the home, guide, FAQ, release-notes, knowledge-repo, prompt-template,
     * member-management, rule-centre, wish-wall and privacy-policy links are assigned here. A
     * missing property yields whatever EnvUtils.getProperty returns for it.
     */
    public InitConfigData() {
        this.codemateHomeUrl = EnvUtils.getProperty(EnvPropertiesKey.CODEMATE_HOME_URL);
        this.userGuideUrl = EnvUtils.getProperty(EnvPropertiesKey.USER_GUIDE_URL);
        this.faqsUrl = EnvUtils.getProperty(EnvPropertiesKey.CODEMATE_FAQS_URL);
        this.codemateReleaseUrl = EnvUtils.getProperty(EnvPropertiesKey.CODEMATE_RELEASE_NOTES_URL);
        // These four links come from TsBotServiceUtil methods instead of from a property key.
        this.knowledgeRepoManagementUrl = TsBotServiceUtil.getKnowledgeRepoManagementUrl();
        this.promptTemplateUrl = TsBotServiceUtil.getPromptCenterUrl();
        this.memberManagementUrl = TsBotServiceUtil.getMemberManagementUrl();
        this.ruleCenterUrl = TsBotServiceUtil.getRuleCenterUrl();
        this.wishWallUrl = EnvUtils.getProperty(EnvPropertiesKey.WISH_WALL_URL);
        this.privacyPolicy = EnvUtils.getProperty(EnvPropertiesKey.PRIVACY_POLICY_URL);
    }
}
