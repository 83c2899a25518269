/*
 * Request body written with fastjson; each @JSONField name gives the snake_case key sent to the
 * service. Three fields are marked neither serialized nor deserialized: the map from batch
 * parameters to methods, the collected paths and the function. They carry PSI and path data for
 * local batch work and never appear in the JSON. That map is keyed by maps whose hash follows
 * their content, so a parameter map must not change after being added. Lombok adds a builder and
 * both constructors. attempt defaults to 0, and the Boolean fields stay null until set.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.utcore.cxx.bean.CollectPathReturn;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * 问答请求体：发往对话服务的问题、会话与任务参数
 */
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class QuestionBodyData {
    /**
     * 会话id
     */
    @JSONField(name = "chat_id")
    private String chatId;

    /**
     * 上一条消息id
     */
    @JSONField(name = "parent_message_id")
    private String parentMessageId;

    /**
     * 客户端
     */
    @JSONField(name = "client")
    private String client;

    /**
     * 用户类型
     */
    @JSONField(name = "user_type")
    private String userType;

    /**
     * 菜单任务类型
     */
    @JSONField(name = "task")
    private String task;

    /**
     * 重试次数
     */
    @JSONField(name = "attempt")
    private int attempt;

    /**
     * 用户id
     */
    @JSONField(name = "user_id")
    private String userId;

    /**
     * 触发方式
     */
    @JSONField(name = "trigger_mode")
    private String triggerMode;

    /**
     * 是否密态（KIA仓）
     */
    @JSONField(name = "is_confidential")
    private Boolean confidential;

    /**
     * 任务参数
     */
    @JSONField(name = "task_parameters")
    private Map<String, Object> taskParameters;

    /**
     * 批量任务参数
     */
    @JSONField(name = "batch_task_parameters")
    private List<Map<String, Object>> batchTaskParameters;

    /**
     * 批量任务参数对应的方法，仅本地使用
     */
    @JSONField(serialize = false, deserialize = false)
    private Map<Map<String, Object>, PsiMethod> taskParameterToPsiMethod;

    /**
     * 智能体id
     */
    @JSONField(name = "agent_id")
    private String agentId;

    /**
     * 模型id
     */
    @JSONField(name = "model_id")
    private String modelId;

    /**
     * 消息数组
     */
    @JSONField(name = "messages")
    private JSONArray messages;

    /**
     * 问题
     */
    @JSONField(name = "question")
    private String question;

    /**
     * 主体扩展参数
     */
    @JSONField(name = "master_body")
    private Map<String, Object> masterBody;

    /**
     * 是否开发者模式
     */
    @JSONField(name = "is_developer_mode")
    private Boolean developerMode;

    /**
     * 提示词
     */
    @JSONField(name = "prompt")
    private String prompt;

    /**
     * 是否增量返回
     */
    @JSONField(name = "is_delta_response")
    private Boolean isDeltaResponse;

    /**
     * 断言列表
     */
    @JSONField(name = "assert_list")
    private List<String> assertList;

    /**
     * C/C++批量单测：各执行路径与其分支名，仅本地使用
     */
    @JSONField(serialize = false, deserialize = false)
    private List<CollectPathReturn> collectPathReturns;

    /**
     * C/C++批量单测：被测函数，仅本地使用
     */
    @JSONField(serialize = false, deserialize = false)
    private PsiElement function;

    /**
     * 是否密态；未设置时为否
     *
     * @return 是否密态
     */
    @JSONField(serialize = false)
    public boolean isConfidential() {
        // Both null and FALSE give false. The method is excluded from serialization, so it adds no
        // key beside is_confidential.
        return Boolean.TRUE.equals(confidential);
    }
}
