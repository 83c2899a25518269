package com.huawei.codebot.dispatcher.report.entity;

/**
 * A piece of source code quoted by a report (BaseInfo.codeSnippets). No caller fills it yet, so
 * reports carry an empty list.
 */
public class CodeSnippet {
}
