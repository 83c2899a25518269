/*
 * Declares an empty interface with no methods, usable only as a common marker type.
 */
package com.huawei.codebot.framework;

public interface IRuleType {
}
