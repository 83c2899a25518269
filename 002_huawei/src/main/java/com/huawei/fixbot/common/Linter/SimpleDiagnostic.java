/*
 * Reduced diagnostic with range, severity, code, source and message. Only severity has a setter
 * here, and toDiagnostic builds an lsp4j Diagnostic from all five fields.
 */
package com.huawei.fixbot.common.Linter;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.validation.NonNull;

public class SimpleDiagnostic {
  @NonNull
  private Range range;
  private DiagnosticSeverity severity;
  private String code;
  private String source;
  @NonNull
  private String message;

  public void setSeverity(DiagnosticSeverity severity) {
    this.severity = severity;
  }

  public Diagnostic toDiagnostic() {
    return new Diagnostic(range, message, severity, source, code);
  }
}
