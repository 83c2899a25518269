package com.huawei.snap.codebasecore.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.codebasecore.model.CodeBaseSettingPageInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;

/**
 * 代码底座接口，codebaseCore项目暴露双向接口，
 * 其他项目可以获取使用服务或者注册后被调用，编写业务代码时可以用到isCodeBaseEnabled判断使用情况。
 */
public interface CodeBaseService {
    /**
     * codeBase服务获取
     *
     * @return CodeBaseService
     */
    static CodeBaseService getInstance() {
        // Application-level service: one instance is shared by all open projects, which is why
        // every method takes the project.
        return ApplicationManager.getApplication().getService(CodeBaseService.class);
    }

    /**
     * 获取codebaseid
     *
     * @param project project
     * @return List<String>
     */
    List<String> getCodebaseIdList(Project project);

    /**
     * 判断当前工程是否开启代码底座
     *
     * @param project  项目
     * @param params params
     * @return 是否
     */
    int checkIsCodebase(Project project, Map<String, Object> params);

    /**
     * 设置避免某个线程重复
     *
     * @param project 项目
     * @param isScheduler isScheduler
     */
    void executeIndexManagement(Project project, boolean isScheduler);

    /**
     * 过滤检索返回结果
     *
     * @param project project
     * @param object  object
     * @return List<JsonObject>
     */
    List<JSONObject> filterSearchResult(Project project, List<Object> object);

    /**
     * 过滤具体的检索内容
     *
     * @param project project
     * @param object object
     * @return List<JSONObject>
     */
    List<JSONObject> filterPersonalSearchResult(Project project, List<Object> object);

    /**
     * 过滤具体的检索内容
     *
     * @param project project
     * @param baseLineObject baseLineObject
     * @param personalObject personalObject
     * @return List<List<JSONObject>>
     */
    List<List<JSONObject>> filterBaselineAndPersonalSearchResult(Project project, List<Object> baseLineObject, List<Object> personalObject);

    /**
     * localcoreRelatedFunctions
     *
     * @param project project
     * @param params  params
     * @return JSONArray
     */
    JSONArray localcoreRelatedFunctions(Project project, JSONArray params);

    /**
     * 校验codebase关联状态
     *
     * @param project 项目
     * @param url     url
     * @param branch  branch
     * @return CodeBaseSettingPageInfo
     */
    CodeBaseSettingPageInfo checkRemoteVectorStoreStatus(Project project, String url, String branch);

    /**
     * 批量获取给AIAgent的上下文
     *
     * @param project project
     * @return JSONObject
     */
    JSONObject codebaseSearchContext(Project project);

    /**
     * checkCodebaseSearchEnable
     *
     * @param project project
     * @return boolean
     */
    boolean checkCodebaseSearchEnable(Project project);



    /**
     * filterChainsResult
     *
     * @param project   project
     * @param object    object
     * @return List<JSONObject>
     */
    List<JSONObject> filterChainsResult(Project project, List<Object> object);


    /**
     * The index manager calls this on every scheduled run, right after checkOverLimit, and skips
     * that run's index upload when it returns false.
     */
    boolean isCodeBaseEnabled(Project project);
    /**
     * 开启任务
     * @param project 项目
     */
    void prepareCodebaseInit(Project project);

    /**
     * 每次更新提交的时候，判断是否超限
     *
     * @param project project
     */
    void checkOverLimit(Project project);

    /**
     * 获取索引的信息，包括当前索引历史
     *
     * @param project project
     */
    void getIndexingStatus(Project project);

    /**
     * 暂停的时候调用
     *
     * @param project project
     */
    void codebasePushTaskPause(Project project);

    /**
     * 重启的时候调用
     *
     * @param project project
     */
    void codebasePushTaskReStart(Project project);

    /**
     * 取消的时候调用
     *
     * @param project project
     */
    void codebasePushTaskCancel(Project project);

    /**
     * 获取当前文件的代码块
     *
     * @param project 项目
     * @return 代码块
     */
    String codebaseIndexFile(Project project);
}
