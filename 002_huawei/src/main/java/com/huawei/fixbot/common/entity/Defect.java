/*
 * Extends the base defect record with rule and criterion metadata, which callers fill in through
 * setters, and serialises itself to JSON for toString. The constructor copies only the base fields
 * from another defect, so the added fields start unset. The exception is buggyId, which each new
 * instance gets as a fresh random identifier.
 */
package com.huawei.fixbot.common.entity;

import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.util.Locale;
import java.util.UUID;

import lombok.Getter;

@Getter
public class Defect extends BaseDefectInfo {

  private String defectLevel;
  private String criterionName;
  private String criterionType;
  private String recommend;
  private String linkUrl;
  private String ruleId;
  private String criterionId;
  private boolean canFixed;
  /**
   * A random UUID with its hyphens stripped, giving 32 hexadecimal characters, so two defects
   * built from the same base info still differ.
   */
  private String buggyId = UUID.randomUUID().toString().replace("-", "");

  /**
   * Defect
   *
   * @param baseDefectInfo baseDefect
   */
  public Defect(BaseDefectInfo baseDefectInfo) {
    // The language is upper-cased with Locale.ROOT so the result does not vary with the default
    // locale; a null language throws NullPointerException.
    super(baseDefectInfo.getBuggyFilePath(),
        baseDefectInfo.getDefectType(),
        baseDefectInfo.getAnalyzerName(),
        baseDefectInfo.getDescription(),
        baseDefectInfo.getStartRowNumber(),
        baseDefectInfo.getEndRowNumber(),
        baseDefectInfo.getStartColumnNumber(),
        baseDefectInfo.getEndColumnNumber(),
        baseDefectInfo.getMainBuggyCode(),
        baseDefectInfo.getMergeKey(),
        baseDefectInfo.getExtra(),
        baseDefectInfo.getLanguage().toUpperCase(Locale.ROOT),
        baseDefectInfo.getFixCode());
  }

  @Override
  public String toString() {
    return GsonUtil.getGson().toJson(this);
  }

  public void setDefectLevel(String defectLevel) {
    this.defectLevel = defectLevel;
  }

  public void setCriterionName(String criterionName) {
    this.criterionName = criterionName;
  }

  public void setCriterionType(String criterionType) {
    this.criterionType = criterionType;
  }

  public void setRecommend(String recommend) {
    this.recommend = recommend;
  }

  public void setLinkUrl(String linkUrl) {
    this.linkUrl = linkUrl;
  }

  public void setRuleId(String ruleId) {
    this.ruleId = ruleId;
  }

  public void setCriterionId(String criterionId) {
    this.criterionId = criterionId;
  }

  public void setCanFixed(boolean canFixed) {
    this.canFixed = canFixed;
  }

  public void setBuggyId(String buggyId) {
    this.buggyId = buggyId;
  }
}
