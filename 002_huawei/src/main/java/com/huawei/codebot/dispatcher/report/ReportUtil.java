/*
 * Builds a stable key that identifies a reported defect, so that equal findings can be merged.
 * generateMergeKey joins the rule id, file name, function name, extra message and main buggy code
 * from a MergeKeyInfo, removes all whitespace from the code through delBlank, and hashes the
 * result with md5 into lowercase hex.
 */
package com.huawei.codebot.dispatcher.report;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 *  report util
 */
public class ReportUtil {
  /**
   * Input holder for generateMergeKey. Its fields start as empty strings, so any field left unset
   * adds nothing to the key.
   */
  public static class MergeKeyInfo {
    private String ruleId = "";
    private String fileName = "";
    private String functionName = "";
    private String extraMsg = "";
    private String mainBuggyCode = "";

    public String getRuleId() {
      return ruleId;
    }

    public String getFileName() {
      return fileName;
    }

    public String getFunctionName() {
      return functionName;
    }

    public String getExtraMsg() {
      return extraMsg;
    }

    public String getMainBuggyCode() {
      return mainBuggyCode;
    }

    public void setRuleId(String ruleId) {
      this.ruleId = ruleId;
    }

    public void setFileName(String fileName) {
      this.fileName = fileName;
    }

    public void setFunctionName(String functionName) {
      this.functionName = functionName;
    }

    public void setExtraMsg(String extraMsg) {
      this.extraMsg = extraMsg;
    }

    public void setMainBuggyCode(String mainBuggyCode) {
      this.mainBuggyCode = mainBuggyCode;
    }
  }

  /**
   * Used by delBlank through replaceAll, which removes every whitespace character, including
   * spaces, tabs and line breaks.
   */
  private static final Pattern BLANK_PATTERN = Pattern.compile("\\s*|\t|\r|\n");

  /**
   * generate merge key
   */
  public static String generateMergeKey(MergeKeyInfo info) {
    // The parts are concatenated with no separator in between. Because whitespace is removed only
    // from the code, code that differs only in formatting still gives the same key.
    StringBuffer sb = new StringBuffer();
    String curMainBuggyCode = delBlank(info.getMainBuggyCode());
    sb.append(info.getRuleId()).append(info.getFileName()).append(info.getFunctionName())
        .append(info.getExtraMsg()).append(curMainBuggyCode);
    return md5(sb.toString());
  }


  /**
   * generate md5 string
   */
  public static String md5(String plainText) {
    try {
      MessageDigest result = MessageDigest.getInstance("MD5");
      result.update(plainText.getBytes("UTF-8"));
      byte[] byteString = result.digest();
      StringBuffer buf = new StringBuffer("");
      // Turns each digest byte into two hex digits. A negative byte is shifted into 0–255: for
      // example -1 becomes 255, giving "ff". A value below 16 gets a leading zero: 10 becomes
      // "0a". The 16-byte MD5 digest therefore always yields 32 characters.
      for (int b : byteString) {
        int size = b;
        if (size < 0) {
          size += 256;
        }
        if (size < 16) {
          buf.append("0");
        }
        buf.append(Integer.toHexString(size));
      }
      return buf.toString();
    } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
      // Returns null if the MD5 algorithm or the UTF-8 encoding is unavailable, so
      // generateMergeKey would then also return null.
      return null;
    }
  }

  /**
   * remove blank character
   */
  public static String delBlank(String str) {
    // A null or empty input returns an empty string rather than null.
    String res = "";
    if (!StringUtils.isEmpty(str)) {
      Matcher matcher = BLANK_PATTERN.matcher(str);
      res = matcher.replaceAll("");
    }
    return res;
  }
}
