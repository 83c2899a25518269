#!/usr/bin/env python3
# Stand-in for the customised streaming pylint (python -m pylint.fix.stream.streamer) of the
# pylint engine package. It runs as one long-lived process: it reads one file path per line from
# standard input and, for each, checks the file with Debian's pylint (package pylint; the command
# can be named in the environment variable PYLINT) and prints the result as one line of SARIF
# 2.1.0 JSON followed by a line holding the separator (or, on failure, the error text and the
# error separator). Options, as the engine passes them:
#   -d all -e IDS           message ids (or names) to check
#   --separator S --err_separator E
#   --fix                   attach fixes to the results this stand-in knows how to mend
import json
import os
import shlex
import subprocess
import sys
import urllib.request


def parse_args(argv):
    options = {"enable": "", "disable": "", "separator": "FIX_BOT_SEPARATOR",
               "err_separator": "FIX_BOT_ERROR_SEPARATOR", "fix": False}
    i = 0
    while i < len(argv):
        arg = argv[i]
        if arg == "-e":
            options["enable"] = argv[i + 1]
            i += 2
        elif arg == "-d":
            options["disable"] = argv[i + 1]
            i += 2
        elif arg in ("--separator", "--err_separator"):
            options[arg[2:]] = argv[i + 1]
            i += 2
        elif arg == "--fix":
            options["fix"] = True
            i += 1
        else:
            i += 1
    return options


def pylint_command():
    if os.environ.get("PYLINT"):
        return shlex.split(os.environ["PYLINT"])
    for candidate in ("/usr/bin/pylint", "/usr/bin/pylint3"):
        if os.access(candidate, os.X_OK):
            return [candidate]
    return [sys.executable, "-m", "pylint"]


def region(line, start, end=None):
    return {"startLine": line, "startColumn": start + 1, "endLine": line,
            "endColumn": (start if end is None else end) + 1}


def fix_for(message, lines):
    """Replacements (region, new text) for the messages this stand-in can mend, else None."""
    number = message["line"]
    text = lines[number - 1] if 0 < number <= len(lines) else ""
    msg_id = message["message-id"]
    if msg_id == "C0303":  # trailing-whitespace
        stripped = text.rstrip()
        return region(number, len(stripped), len(text)), ""
    if msg_id == "W0301" and text.rstrip().endswith(";"):  # unnecessary-semicolon
        end = len(text.rstrip())
        return region(number, end - 1, end), ""
    if msg_id == "C0304":  # missing-final-newline
        return region(number, len(text)), "\n"
    if msg_id == "C0121":  # singleton-comparison
        for old, new in (("!= None", "is not None"), ("== None", "is None"),
                         ("!= True", "is not True"), ("== True", "is True"),
                         ("!= False", "is not False"), ("== False", "is False")):
            column = text.find(old, message["column"])
            if column >= 0:
                return region(number, column, column + len(old)), new
        return None
    if msg_id == "W0611":  # unused-import of a line importing that one name only
        stripped = text.strip()
        if "," not in stripped and (stripped.startswith("import ") or " import " in stripped):
            return {"startLine": number, "startColumn": 1, "endLine": number + 1, "endColumn": 1}, ""
    return None


def check(path, options):
    command = pylint_command() + ["--output-format=json", "--score=n", "--persistent=n"]
    if options["disable"]:
        command += ["-d", options["disable"]]
    if options["enable"]:
        command += ["-e", options["enable"]]
    completed = subprocess.run(command + [path], capture_output=True, text=True)
    if completed.returncode & 32 or not completed.stdout.strip():  # usage error or crash
        raise RuntimeError(completed.stderr.strip() or "pylint gave no output")
    with open(path, encoding="utf-8", errors="replace") as f:
        lines = f.read().split("\n")
    uri = "file://" + urllib.request.pathname2url(os.path.abspath(path))
    results = []
    for message in json.loads(completed.stdout):
        start = region(message["line"], message["column"])
        if message.get("endLine") and message.get("endColumn") is not None:
            start.update({"endLine": message["endLine"], "endColumn": message["endColumn"] + 1})
        else:
            del start["endLine"], start["endColumn"]
        result = {"ruleId": message["message-id"],
                  "message": {"text": message["message"]},
                  "locations": [{"physicalLocation": {"artifactLocation": {"uri": uri}, "region": start}}]}
        fix = fix_for(message, lines) if options["fix"] else None
        if fix:
            result["fixes"] = [{"description": {"text": "Fix " + message["symbol"]},
                                "artifactChanges": [{"artifactLocation": {"uri": uri},
                                                     "replacements": [{"deletedRegion": fix[0],
                                                                       "insertedContent": {"text": fix[1]}}]}]}]
        results.append(result)
    return {"version": "2.1.0", "runs": [{"tool": {"driver": {"name": "pylint"}}, "results": results}]}


def main(argv):
    options = parse_args(argv)
    for line in sys.stdin:
        path = line.strip()
        if not path:
            continue
        try:
            print(json.dumps(check(path, options)))
            print(options["separator"])
        except Exception as error:  # the engine reads the error text up to the error separator
            print(str(error).replace("\n", " "))
            print(options["err_separator"])
        sys.stdout.flush()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
