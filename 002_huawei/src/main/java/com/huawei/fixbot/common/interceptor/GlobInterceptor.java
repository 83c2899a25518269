/*
 * Decides whether a file URI is excluded by testing it against a list of glob patterns held by one
 * lazily created instance. Every method that reads or changes the list is synchronized on that
 * instance, so checks and rule updates never interleave.
 */
package com.huawei.fixbot.common.interceptor;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GlobInterceptor implements Interceptor {
  private static final String GLOB_PRE = "glob:";
  private static volatile GlobInterceptor instance = null;

  private final List<PathMatcher> pathMatcherList = new ArrayList<>();

  private GlobInterceptor() {
  }

  /**
   * get instance
   *
   * @return instance
   */
  public static synchronized GlobInterceptor getInstance() {
    if (instance == null) {
      instance = new GlobInterceptor();
    }
    return instance;
  }

  @Override
  public synchronized boolean isIntercept(String uri) {
    for (PathMatcher pathMatcher : this.pathMatcherList) {
      // The string must be an absolute URI whose scheme has an installed file system provider,
      // such as file:, or URI.create or Paths.get throws. An empty rule list returns false.
      if (pathMatcher.matches(Paths.get(URI.create(uri)))) {
        return true;
      }
    }
    return false;
  }

  /**
   * add a rule
   *
   * @param globStr glob string
   */
  public synchronized void addRule(String globStr) {
    this.pathMatcherList.add(createPathMatcher(globStr));
  }

  /**
   * update the rules
   *
   * @param globStrList new rules
   */
  public synchronized void updateRule(List<String> globStrList) {
    // Passing null removes every rule.
    List<PathMatcher> newMatchers = new ArrayList<>();
    // Matchers are built before the old list is cleared, so a bad pattern leaves the existing
    // rules in place.
    if (globStrList != null) {
      for (String globStr : globStrList) {
        newMatchers.add(createPathMatcher(globStr));
      }
    }
    this.pathMatcherList.clear();
    this.pathMatcherList.addAll(newMatchers);
  }

  private PathMatcher createPathMatcher(String globStr) {
    // An invalid pattern throws here.
    return FileSystems.getDefault().getPathMatcher(GLOB_PRE + globStr);
  }
}
