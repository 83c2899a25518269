#!/usr/bin/env python3
# Stand-in for SecFinder, the security checker of JavaScript, TypeScript and ArkTS files that the
# engine runs as <fixbotEnvDir>/SecFinder-JS/Run_SecFinder_JS.sh and
# <fixbotEnvDir>/SecFinder-ArkTS/Run_SecFinder_ArkTS.sh. No package serves SecFinder, so this is
# a plain line-based check of a few well-known insecure patterns, taking the same arguments:
#   --file-list FILE    text file, one source path per line
#   --checker A,B       ids of the checks to run (CHECKS below); empty runs them all
#   --report-dir DIR --report-file NAME   where the report goes
#   --language js|ts|ets --format sarif
# and writing the SARIF 2.1.0 report the engine reads.
import json
import os
import re
import sys
import urllib.request

CHECKS = {
    "no-eval": (re.compile(r"\beval\s*\("),
                "eval() runs arbitrary code; parse data with JSON.parse or avoid dynamic code."),
    "no-implied-eval": (re.compile(r"\b(?:setTimeout|setInterval)\s*\(\s*['\"`]|\bnew\s+Function\s*\("),
                        "A string passed as code is evaluated like eval(); pass a function instead."),
    "no-document-write": (re.compile(r"\bdocument\.write(?:ln)?\s*\("),
                          "document.write() can inject unescaped markup into the page."),
    "no-inner-html": (re.compile(r"\.(?:innerHTML|outerHTML)\s*\+?=(?!=)"),
                      "Assigning HTML text can inject script; use textContent or build DOM nodes."),
    "insecure-random": (re.compile(r"\bMath\.random\s*\("),
                        "Math.random() is not a secure random source; use crypto.getRandomValues()."),
    "hardcoded-credential": (re.compile(r"\b(?:password|passwd|pwd|secret|token|api_?key)\w*\s*[:=]\s*['\"][^'\"]+['\"]",
                                        re.IGNORECASE),
                             "A credential is written in the source; read it from protected configuration."),
}


def parse_args(argv):
    options = {}
    i = 0
    while i < len(argv):
        if argv[i].startswith("--"):
            has_value = i + 1 < len(argv) and not argv[i + 1].startswith("--")
            options[argv[i][2:]] = argv[i + 1] if has_value else ""
            i += 2 if has_value else 1
        else:
            i += 1
    return options


def strip_comments(line, in_block):
    """Blanks out comment text (keeping columns) so that patterns in comments are not reported."""
    out = []
    i = 0
    quote = None
    while i < len(line):
        two = line[i:i + 2]
        if in_block:
            if two == "*/":
                in_block = False
                out.append("  ")
                i += 2
            else:
                out.append(" ")
                i += 1
            continue
        c = line[i]
        if quote:
            out.append(c)
            if c == "\\" and i + 1 < len(line):
                out.append(line[i + 1])
                i += 2
                continue
            if c == quote:
                quote = None
        elif c in "'\"`":
            quote = c
            out.append(c)
        elif two == "//":
            out.append(" " * (len(line) - i))
            break
        elif two == "/*":
            in_block = True
            out.append("  ")
            i += 2
            continue
        else:
            out.append(c)
        i += 1
    return "".join(out), in_block


def check_file(path, checks):
    results = []
    with open(path, encoding="utf-8", errors="replace") as f:
        lines = f.read().split("\n")
    uri = "file://" + urllib.request.pathname2url(os.path.abspath(path))
    in_block = False
    for number, line in enumerate(lines, start=1):
        code, in_block = strip_comments(line, in_block)
        for check_id in checks:
            pattern, text = CHECKS[check_id]
            for match in pattern.finditer(code):
                results.append({
                    "ruleId": check_id,
                    "message": {"text": text},
                    "locations": [{"physicalLocation": {
                        "artifactLocation": {"uri": uri},
                        "region": {"startLine": number, "startColumn": match.start() + 1,
                                   "endLine": number, "endColumn": match.end() + 1}}}],
                })
    return results


def main(argv):
    options = parse_args(argv)
    requested = [c for c in options.get("checker", "").split(",") if c]
    checks = [c for c in requested if c in CHECKS] if requested else list(CHECKS)
    paths = []
    if options.get("file-list"):
        with open(options["file-list"], encoding="utf-8") as f:
            paths = [p.strip() for p in f if p.strip()]
    results = []
    for path in paths:
        if os.path.isfile(path):
            results += check_file(path, checks)
    report = {
        "version": "2.1.0",
        "runs": [{"tool": {"driver": {"name": "SecFinder", "rules": [{"id": c} for c in checks]}},
                  "results": results}],
    }
    with open(os.path.join(options.get("report-dir", "."), options.get("report-file", "report.sarif")), "w",
              encoding="utf-8") as f:
        json.dump(report, f, indent=2)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
