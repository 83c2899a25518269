/*
 * C/C++ entry whose only change from BaseEntry4Cxx is reporting every fixer as a one-click fixer;
 * all processing is inherited.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Entry4CxxOneClick extends BaseEntry4Cxx {

  private static final Logger logger = LoggerFactory.getLogger(Entry4CxxOneClick.class);

  public Entry4CxxOneClick(FixBotArguments arguments) throws CodeBotRuntimeException {
    super(arguments);
  }

  @Override
  protected boolean isOneClickFixer(GenericDefectFixer fixer) {
    return true;
  }

}
