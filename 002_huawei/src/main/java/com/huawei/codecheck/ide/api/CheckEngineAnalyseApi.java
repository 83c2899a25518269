package com.huawei.codecheck.ide.api;

import com.huawei.codecheck.ide.api.model.param.ToolParameterInfo;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.util.List;

/**
 *
 * 工具扫描调用的实现接口
 */
public interface CheckEngineAnalyseApi {
    /**
     * 执行扫描接口
     *
     * @param paramInfo 扫描参数信息
     * @return 扫描结果信息
     */
    List<BaseDefectInfo> analyseCodes(ToolParameterInfo paramInfo);
}
