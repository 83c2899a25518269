/*
 * Sends dispatcher results to a remote store through the shared RemoteDao instance, with one
 * static method per kind of record, each serialized as JSON and sent to a fixed endpoint path.
 * Every method except postFixSummaryInfo uses putDataJson; the summary alone goes through
 * postDataJson. A JSON serialization failure is wrapped in CodeBotDBException along with the
 * object that failed, so callers handle a single checked exception type and can see the offending
 * payload.
 */
package com.huawei.codebot.dispatcher.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.codebot.db.RemoteDao;
import com.huawei.codebot.dispatcher.model.DefectFile;
import com.huawei.codebot.dispatcher.model.FixProcessInfo;
import com.huawei.codebot.dispatcher.model.FixSummaryInfo;
import com.huawei.codebot.dispatcher.model.FixerStatisticInfo;
import com.huawei.codebot.dispatcher.model.UIDefectInstance;
import com.huawei.codebot.framework.exception.CodeBotDBException;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for database accessing.
 *
 */
public class DispatcherDBUtil {

  public static void putDefectFile(DefectFile defectFile) throws CodeBotDBException {
    try {
      RemoteDao.getInstance().putDataJson(defectFile, "/v1/defect/file");
    } catch (JsonProcessingException e) {
      throw new CodeBotDBException("error in putDefectFile", defectFile, e);
    }
  }

  public static void putDefectInstance(UIDefectInstance defectInstance) throws CodeBotDBException {
    try {
      RemoteDao.getInstance().putDataJson(defectInstance, "/v1/defect/instances");
    } catch (JsonProcessingException e) {
      throw new CodeBotDBException("error in putDefectInstance", defectInstance, e);
    }
  }

  public static void putFixProcessInfo(FixProcessInfo processInfo) throws CodeBotDBException {
    try {
      RemoteDao.getInstance().putDataJson(processInfo, "/v1/repos/fix/process_info");
    } catch (JsonProcessingException e) {
      throw new CodeBotDBException("error in putFixProcessInfo", processInfo, e);
    }
  }

  public static void putHasDefect(String repoId, String hasDefect) throws CodeBotDBException {
    // No model class is used here: the repository id and the defect flag are sent as a two-key
    // JSON object, "id" and "have_defect", and the same map is attached to the exception if
    // serialization fails.
    Map<String, String> map = new HashMap<>();
    map.put("id", repoId);
    map.put("have_defect", hasDefect);
    try {
      RemoteDao.getInstance().putDataJson(map, "/v1/repos/have_defect");
    } catch (JsonProcessingException e) {
      throw new CodeBotDBException("error in putHasDefect", map, e);
    }
  }

  public static void putFixerInfo(FixerStatisticInfo fixerStatisticInfo) throws CodeBotDBException {
    try {
      RemoteDao.getInstance().putDataJson(fixerStatisticInfo, "/v1/defect/format/type/data");
    } catch (JsonProcessingException e) {
      throw new CodeBotDBException("error in putFixerInfo", fixerStatisticInfo, e);
    }
  }

  public static void postFixSummaryInfo(FixSummaryInfo fixSummaryInfo) throws CodeBotDBException {
    try {
      // Unlike the other methods in this class, this one calls postDataJson instead of
      // putDataJson.
      RemoteDao.getInstance().postDataJson(fixSummaryInfo, "/v1/defect/fix_summary_info");
    } catch (JsonProcessingException e) {
      throw new CodeBotDBException("error in postFixSummaryInfo", fixSummaryInfo, e);
    }
  }

}
