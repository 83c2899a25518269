package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.Stage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * 回写消息
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ChatMessage {

    /**
     * 上次任务的参数
     */
    @JSONField(name = "lastTaskParameters")
    private Map<String, Object> lastTaskParameters;

    /**
     * 是否展示在input气泡下方
     */
    @JSONField(name = "inline")
    private boolean inline;

    /**
     * 动画类型，目前只支持：stage-阶段
     */
    @JSONField(name = "type")
    private String type;

    /**
     * 阶段列表
     */
    @JSONField(name = "stage")
    private List<Stage> stages;

    /**
     * 检索的结果
     */
    @JSONField(name = "references")
    private JSONArray ragReferences;

    /**
     * 相关问题回答
     */
    @JSONField(name = "relatedQuestionAnswer")
    private List<String> relatedQuestionAnswer;

    /**
     * 压缩消息描述
     */
    @JSONField(name = "compressMessage")
    private String compressMessage;

    /**
     * 上一轮是否使用了RAG chat
     */
    @JSONField(name = "isRagChat")
    private Boolean isRagChat;

    /**
     * 模型信息
     */
    @JSONField(name = "moduleInfo")
    private Map<String, Object> moduleInfo;

    /**
     * 是否展示画面中部的动画，true-展示
     */
    @JSONField(name = "ifShow")
    private Boolean ifShow;

    /**
     * 消息内容， markdown .
     */
    @JSONField(name = "value")
    private String value;

    /**
     * 错误信息
     */
    @JSONField(name = "errorInfo")
    private JSONObject errorInfo;

    /**
     * 响应消息ID
     */
    @JSONField(name = "id")
    private String answerId;

    /**
     * 会话ID
     */
    @JSONField(name = "chatId")
    private String chatId;

    /**
     * 智能体ID
     */
    @JSONField(name = "agentId")
    private String agentId;

    /**
     * 是否为快捷指令
     */
    @JSONField(name = "isSlash")
    private boolean isSlash;

    /**
     * 自定义扩展信息(JSON格式)
     */
    @JSONField(name = "custom_extra_info")
    private JSONObject customExtraInfo;

    /**
     * 动作类型
     */
    @JSONField(name = "action")
    private Integer action;

    /**
     * 输入框中的问题
     */
    @JSONField(name = "question")
    private Object question;

    /**
     * 重写回答
     */
    @JSONField(name = "reAnswer")
    private Boolean reAnswer;

    /**
     * 代码片段
     */
    @JSONField(name = "code")
    private String code;

    /**
     * 调试代码
     */
    @JSONField(name = "debug_code")
    private String debugCode;

    /**
     * 代码片段的目录
     */
    @JSONField(name = "sourceFilePath")
    private String sourceFilePath;

    /**
     * 如果不为true需要关闭打字动画
     */
    @JSONField(name = "success")
    private boolean success;

    /**
     * 是否隐藏推荐引导项
     */
    @JSONField(name = "hideOpts", defaultValue = "false")
    private boolean hideOpts;

    /**
     * 菜单任务
     */
    @JSONField(name = "menuTask", defaultValue = "chat")
    private String menuTask;

    /**
     * 语言
     */
    @JSONField(name = "language")
    private String language;

    /**
     * 用户输入的内容
     */
    @JSONField(name = "message")
    private String message;

    /**
     * 问题条件
     */
    @JSONField(name = "taskParameters")
    private Map<String, Object> taskParameters;

    /**
     * 主体信息
     */
    @JSONField(name = "masterBody")
    private Map<String, Object> masterBody;

    /**
     * 扩展id
     */
    @JSONField(name = "extension_id")
    private String extensionId;

    /**
     * 扩展版本号
     */
    @JSONField(name = "extension_version")
    private String extensionVersion;

    /**
     * 前置参数(JSON格式)
     */
    @JSONField(name = "pre_params")
    public String preParams;

    /**
     * 后置参数(JSON格式)
     */
    @JSONField(name = "post_params")
    public String postParams;

    /**
     * 操作类型
     */
    @JSONField(name = "opType")
    private String opType;

    /**
     * 隐藏回答消息(true:隐藏 false:不隐藏)
     */
    @JSONField(name = "hideAnswerBtn")
    private boolean hideAnswerBtn;

    /**
     * 隐藏拷贝
     */
    @JSONField(name = "hideCopy")
    private boolean hideCopy;

    /**
     * 隐藏分享
     */
    @JSONField(name = "hideShare")
    private boolean hideShare;

    /**
     * 类名
     */
    @JSONField(name = "cls")
    private String className;

    /**
     * 尝试次数
     */
    @JSONField(name = "attempt")
    private int attempt;

    /**
     * 任务来源流程id
     */
    @JSONField(name = "taskSource")
    private Object taskSource;

    /**
     * 单测框架
     */
    @JSONField(name = "mock_framework")
    private String utMockFramework;

    /**
     * 是否一键生成
     */
    private boolean utSingleClick;

    /**
     * 单测存储的目录
     */
    @JSONField(name = "test_FilePath")
    private String utTestFilePath;

    /**
     * 测试的源代码
     */
    @JSONField(name = "test_code")
    private String testCode;

    /**
     * 源文件代码
     */
    @JSONField(name = "source_file_code")
    private String sourceFileCode;

    /**
     * 单测生成状态
     */
    @JSONField(name = "status")
    private String status;

    /**
     * 打点数据
     */
    private DottingEntity collectionData;

    /**
     * 是否是企业定制版
     */
    @JSONField(name = "is_confidential")
    private boolean confidential;

    /**
     * 工作空间上下文
     */
    @JSONField(name = "workspace_context")
    private String workspaceContext;

    /**
     * xts生成性能测试
     */
    @JSONField(name = "xtsGenerate")
    private boolean xtsGenerate;

    /**
     *  判断是否是开发者模式
     */
    @JSONField(name = "is_developer_mode")
    private boolean isDeveloperMode;

    /**
     * 编辑行内续写的提示词
     */
    @JSONField(name = "prompt")
    private String prompt;

    /**
     * 光标上文
     */
    @JSONField(name = "above_text")
    private String aboveText;

    /**
     * 光标下文
     */
    @JSONField(name = "below_text")
    private String belowText;

    /**
     * 历史修改提醒-编辑行内续写
     */
    @JSONField(name = "changePromptVector")
    private String changePromptVector;

    /**
     * 参数定义
     */
    @JSONField(name = "parametersDefinition")
    private String parametersDefinition;

    /**
     * xts用例生成文件名称
     */
    @JSONField(name = "fileName")
    private String fileName;

    /**
     * xts用例生成类名
     */
    @JSONField(name = "className")
    private String xtsClassName;

    /**
     * xts用例生成相对文件路径
     */
    @JSONField(name = "filePath")
    private String filePath;

    /**
     * xts用例生成绝对文件路径
     */
    @JSONField(name = "absolutePath")
    private String absolutePath;

    /**
     * xts用例生成用例生成开始行号
     */
    @JSONField(name = "startLine")
    private Integer startLine;

    /**
     * xts用例生成用例生成结束行号
     */
    @JSONField(name = "endLine")
    private Integer endLine;

    /**
     * 模型自动切换
     */
    @JSONField(name = "isModelAutoSwitched")
    private boolean isModelAutoSwitched;

    /**
     * 模型名称
     */
    @JSONField(name = "modelName")
    private String modelName;

    /**
     * 模型ID
     */
    @JSONField(name = "modelId")
    private String modelId;

    /**
     * 模型token 消化情况
     */
    @JSONField(name = "output")
    private List<ModelOutPut> output;

    /**
     * 消息Token数
     */
    @JSONField(name = "total_tokens")
    private Integer totalTokens;

    /**
     * 是否出现压缩消息
     */
    @JSONField(name = "isCompress")
    private boolean isCompress;

    /**
     * 响应消息ID
     */
    @JSONField(name = "responseMessageId")
    private String responseMessageId;
}
