package com.huawei.fixbot.common.interceptor;

/**
 * Returns true when the file at this URI should be skipped.
 */
public interface Interceptor {

  /**
   * determine if ignored
   *
   * @param uri file uri
   * @return if ignored, return true
   */
  boolean isIntercept(String uri);
}
