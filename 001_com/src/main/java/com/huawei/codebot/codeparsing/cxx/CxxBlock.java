/*
 * Value object for a source region: its first and last line, plus whether it is a record,
 * namespace, function or enum block.
 */
package com.huawei.codebot.codeparsing.cxx;

import java.util.Objects;

public class CxxBlock {
  private int startLine;
  private int endLine;
  private BlockType type;

  public enum BlockType {
    RECORD, NAMESPACE, FUNCTION, ENUM
  }

  public CxxBlock(int startLine, int endLine, BlockType type) {
    this.startLine = startLine;
    this.endLine = endLine;
    this.type = type;
  }

  public int getStartLine() {
    return startLine;
  }

  public int getEndLine() {
    return endLine;
  }

  public BlockType getType() {
    return type;
  }

  @Override
  public boolean equals(Object rhs) {
    if (this == rhs) return true;
    if (rhs == null || getClass() != rhs.getClass()) return false;
    CxxBlock cxxBlock = (CxxBlock) rhs;
    return startLine == cxxBlock.startLine &&
      endLine == cxxBlock.endLine &&
      type == cxxBlock.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(startLine, endLine, type);
  }
}
