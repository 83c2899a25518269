package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.krstylefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.krstylefixer.KRStyleDefectConditionalFixer.DefectType;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.formatutil.CommentProcessUtil;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTNode;

/**
 * Rewrites lines for K&R brace-style defects in the current file. Each fix is recorded on its
 * DefectInstance through CxxCodeUtils.updateLine or deleteLines, and the file lines themselves are
 * never edited here.
 */
public class KRStyleFixCodeGenerator {
  private CxxGenericDefectFixer conditionalFixer;

  public KRStyleFixCodeGenerator(CxxGenericDefectFixer conditionalFixer) {
    this.conditionalFixer = conditionalFixer;
  }

  public List<DefectInstance> generateFixedDefectInstances() {
    List<DefectInstance> fixedDefectInstances = new ArrayList<>();
    List<Integer> finishedDefectLines = new ArrayList<>();

    for (DefectInstance defectInstance : conditionalFixer.getCurrentFileDefectInstances()) {
      Integer defectLineNumber = defectInstance.getMainBuggyLineNumber();

      // Lines already rewritten by an earlier fix in this pass are skipped.
      if (finishedDefectLines.contains(defectLineNumber)) {
        continue;
      }

      // A null return means the defect could not be fixed, and it is left out of the result.
      defectInstance = fixOneDefectInstance(defectInstance, finishedDefectLines);

      if (defectInstance == null) {
        continue;
      }
      fixedDefectInstances.add(defectInstance);

      if (defectInstance.getFixes() == null) {
        continue;
      }
      for (FixOption fix : defectInstance.getFixes()) {
        if (fix.getActions() == null) {
          continue;
        }
        for (FixAction action : fix.getActions()) {
          FixRange range = action.getRange();
          // Every line a fix range covers is marked done, so a later defect on one of those lines
          // is skipped and cannot overwrite the earlier rewrite.
          for (Integer i = range.getStartLine(); i < range.getEndLine(); i++) {
            finishedDefectLines.add(i);
          }
          // A range that ends at column 0 does not touch its end line, so that line stays open for
          // its own defect.
          if (range.getEndColumn() != null && range.getEndColumn() == 0) {
            continue;
          }
          finishedDefectLines.add(range.getEndLine());
        }
      }
    }
    return fixedDefectInstances;
  }

  /**
   * update line in defect instance.
   *
   * @param defectInstance defectInstance
   * @param finishedDefectLines finishedDefectLines
   * @return defectInstance
   */
  private DefectInstance fixOneDefectInstance(DefectInstance defectInstance,
      List<Integer> finishedDefectLines) {
    Integer defectLineNumber = defectInstance.getMainBuggyLineNumber();
    IASTNode parentNode = null;
    if (defectInstance.getContext().get("parentNode") != null
        && defectInstance.getContext().get("parentNode").get(0) instanceof IASTNode) {
      parentNode = (IASTNode) defectInstance.getContext().get("parentNode").get(0);
    }
    CxxFileModel fileModel = conditionalFixer.getCurrentFileModel();
    List<String> fileLines = fileModel.getFileLines();
    // Buggy line numbers are 1-based, while fileLines is 0-based.
    int defectLineIndex = defectLineNumber - 1;
    String defectLine = fileLines.get(defectLineIndex);
    String lineBreak = fileModel.getLineBreak();
    int indentLen = 0;
    if (parentNode != null) {
      // this code line of parent Node will be formatted, for the reference of indent
      indentLen = CxxCodeUtils.calcIndent(fileLines.get(
          parentNode.getFileLocation().getStartingLineNumber() - 1));
    }
    // valueOf throws IllegalArgumentException if the stored name is not a DefectType constant.
    DefectType defectType = DefectType
        .valueOf(defectInstance.getContext().get("defectType").get(0).toString());

    // Types not listed here return the instance with no line updates.
    if (defectType == DefectType.FUNCTION_LEFT_BRACE_NOT_NEWLINE) {
      fixFuncLeftBrace(defectLine, lineBreak, indentLen, defectInstance);
    } else if (defectType == DefectType.NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE) {
      // Without a parent node there is no statement line to join the brace to.
      if (parentNode == null) {
        return null;
      }
      fixNonfuncLeftBrace(defectLine, fileModel, indentLen, defectInstance, finishedDefectLines);
    } else if (defectType == DefectType.CODE_FOLLOW_LEFT_BRACE) {
      fixCodeFollowLeftBrace(defectLine, lineBreak, indentLen, defectInstance);
    } else if (defectType == DefectType.ELSE_NOT_FOLLOW_RIGHT_BRACE) {
      fixElse(defectLine, fileModel, defectInstance);
    } else if (defectType == DefectType.LACK_SPACE_BEFORE_LEFT_BRACE) {
      fixSpace(defectLine, defectInstance);
    } else if (defectType == DefectType.RIGHT_BRACE_NOT_ONE_LINE) {
      fixRightBrace(defectLine, lineBreak, indentLen, defectInstance);
    }
    return defectInstance;
  }

  /**
   * Fix defect @{link DefectType#FUNCTION_LEFT_BRACE_NOT_NEWLINE}.
   *
   * @param defectLine defectLine
   * @param lineBreak lineBreak
   * @param indentLen indentLen
   * @param defectInstance defectInstance
   */
  private void fixFuncLeftBrace(String defectLine, String lineBreak, int indentLen,
      DefectInstance defectInstance) {
    // move '{' to a line of its own; code following it goes to the next line, indented.
    // example: void test(){int a=0; =>
    // void test()
    // {
    //     int a=0;
    int defectLineNumber = defectInstance.getMainBuggyLineNumber();
    Context context = defectInstance.getContext();
    int leftBracePos = (Integer) context.get("leftBracePos").get(0);
    int correspondRbracePos = (Integer) context.get("correspondingRbraceInSameLine").get(0);
    // Context positions are 1-based columns, so leftBracePos 9 means index 8. The check below
    // skips the fix if the line no longer has '{' there.
    int leftBraceIndex = leftBracePos - 1;
    if (defectLine.charAt(leftBraceIndex) != '{') {
      return;
    }
    String codeBefore = defectLine.substring(0, leftBraceIndex).replaceAll("\\s*$", "");
    String codeAfter = defectLine.substring(leftBraceIndex + 1).trim();
    // if has correspondRbrace in same line
    if (correspondRbracePos != -1 && correspondRbracePos > leftBracePos) {
      String subCodeBefore = "";
      // Adjacent braces ("{}") leave the body empty.
      if (correspondRbracePos > leftBracePos + 1) { //not { }
        subCodeBefore = defectLine.substring(leftBracePos, correspondRbracePos - 1);
      }
      String subCodeAfter = defectLine.substring(correspondRbracePos);
      codeAfter = generateFixedCodeOfRightBrace(subCodeBefore, subCodeAfter, lineBreak, indentLen);
    }
    StringBuffer formattedLine = new StringBuffer();
    if (codeAfter.matches("\\s*")) { //nothing follows '{'
      // A line holding only '{' already follows the rule, so it is left unchanged.
      if (codeBefore.trim().equals("")) {
        return;
      }
      formattedLine.append(codeBefore);
      formattedLine.append(lineBreak);
      formattedLine.append(getIndentString(indentLen));
      formattedLine.append("{");
    } else if (regexSearch("^\\s*\\/(\\*|\\/)", codeAfter.trim())) {
      formattedLine.append(codeBefore);
      formattedLine.append(" ");
      formattedLine.append(codeAfter.trim());
      formattedLine.append(lineBreak);
      formattedLine.append(getIndentString(indentLen));
      formattedLine.append("{");
    } else {
      formattedLine.append(codeBefore);
      formattedLine.append(lineBreak);
      formattedLine.append(getIndentString(indentLen));
      formattedLine.append("{");
      formattedLine.append(lineBreak);
      // plus 4 spaces for the code inside the braces
      formattedLine.append(getIndentString(indentLen + 4));
      formattedLine.append(codeAfter.trim());
    }
    // formatSpace trims trailing whitespace only at the end of the whole multi-line string.
    CxxCodeUtils.updateLine(defectInstance, defectLineNumber, formatSpace(formattedLine.toString()));
  }

  /**
   * Fix defect @{@link DefectType#NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE}
   *
   * @param defectLine     defectLine
   * @param fileModel      fileModel
   * @param indentLen      indentLen
   * @param defectInstance defectInstance
   */
  private void fixNonfuncLeftBrace(String defectLine, CxxFileModel fileModel, int indentLen,
      DefectInstance defectInstance, List<Integer> finishedDefectLines) {
    // The current defect line is '{'
    // start to get preCodeLineIndex(code line index)
    int defectLineNumber = defectInstance.getMainBuggyLineNumber();
    List<String> fileLines = fileModel.getFileLines();

    // get corresponding preCodeLine index before this defect,
    // remove all the line breaks occurs between code and error '{' position
    int leftBracePos = (Integer) defectInstance.getContext().get("leftBracePos").get(0);
    int correspondRbracePos = (Integer) defectInstance.getContext()
        .get("correspondingRbraceInSameLine").get(0);
    if (defectLine.charAt(leftBracePos - 1) != '{') {
      return;
    }
    String codeAfter = defectLine.substring(leftBracePos).trim();
    if (correspondRbracePos != -1 && correspondRbracePos > leftBracePos) {
      String subCodeBefore = correspondRbracePos > (leftBracePos + 1) ? defectLine
          .substring(leftBracePos, correspondRbracePos - 1) : "";
      codeAfter = generateFixedCodeOfRightBrace(subCodeBefore,
          defectLine.substring(correspondRbracePos), fileModel.getLineBreak(), indentLen);
    }
    // This is the 0-based index of the line above the brace. The loop walks up over blank lines
    // and re-stores each one unchanged.
    int index = defectLineNumber - 2;
    while (fileLines.get(index).matches("^\\s*$")) {
      //save the line content, prevent multi line format overwritten
      CxxCodeUtils.updateLine(defectInstance, index + 1, fileLines.get(index));
      index--;
    }
    Integer startIndexToFormat = CxxCodeUtils
        .getPreCodeLineIndex(index, fileLines, fileModel.getLineBreak());
    if (finishedDefectLines.contains(startIndexToFormat + 1)
        && fileLines.get(startIndexToFormat).matches("\\s*else\\s*if.*")) {
      return;
    }
    //save the line content, prevent multi line format overwritten
    CxxCodeUtils.updateLine(defectInstance, startIndexToFormat + 1,
        fileLines.get(startIndexToFormat));
    //get complete code line which is order to format, some statements are not complete
    String preCodeLine = CodeUtils.restoreConditionPreCompileStmt(fileLines.get(startIndexToFormat));
    // if preCodeLine starts with #, don't process
    if (preCodeLine.trim().startsWith("#")) {
      return;
    }
    List<String> result = CommentProcessUtil.getPreCommentPart(preCodeLine);
    String codePart = result.get(0);
    // Leading spaces are dropped so the joined line reads "code { // comment".
    String commentPart = result.get(1).replaceAll("^ *", "");
    // A lone '{' is appended to the statement line, ahead of its trailing comment, and the brace
    // line is deleted. For example, "if (a) // c" plus "{" becomes "if (a) { // c".
    if (regexSearch("^\\s*\\{\\s*$", defectLine)){
      String fixedLine=codePart.replaceAll("\\s*$", "")+" { "+commentPart;
      fixedLine = fixedLine.replaceAll("\\s*$", "");
      CxxCodeUtils.updateLine(defectInstance,startIndexToFormat+1, formatSpace(fixedLine));
      CxxCodeUtils.deleteLines(defectInstance,defectLineNumber, defectLineNumber);
    } else if (regexSearch("^\\s*\\{\\s*\\S+", defectLine)) {
      String fixedLine=codePart.replaceAll(" *$","") + " { "+commentPart;
      String defectLineFormatted=getIndentString(indentLen + 4) + codeAfter;
      if(regexSearch("^\\s*\\\\\\s*$",codeAfter)){// code begin with macro like '\ '
        //with three case: # define a(xxx) \
        //                 { \
        //                 }
        defectLineFormatted=null;
      }
      CxxCodeUtils.updateLine(defectInstance,startIndexToFormat+1,formatSpace(fixedLine));
      CxxCodeUtils.updateLine(defectInstance,defectLineNumber, formatSpace(defectLineFormatted));
    }
  }

  /**
   * Fix defect @{link DefectType#ELSE_NOT_FOLLOW_RIGHT_BRACE}.
   *
   * @param defectLine defectLine
   * @param fileModel fileModel
   * @param defectInstance defectInstance
   */
  private void fixElse(String defectLine, CxxFileModel fileModel, DefectInstance defectInstance) {
    // if current line is '}' only precode begin(please note that else if statement)
    // next if checks if next line is starting with else
    // next line update code and check next if repeat the above steps..
    // until exit the else statement
    List<String> fileLines = fileModel.getFileLines();
    int defectLineNumber = defectInstance.getMainBuggyLineNumber();
    int defectLineIndex = defectLineNumber - 1;
    // if current line starts with '}' and not match '} else' ='} else if('
    if (!(regexSearch("^\\s*\\}", defectLine)) || (regexSearch("\\} *else", defectLine))
        || (regexSearch("^\\s*\\}\\s*/(/|\\*)", defectLine))) {
      return;
    }
    // join the following lines up to the else clause
    int index = defectLineIndex + 1;
    String formattedLine = defectLine;
    boolean flag = false;
    // Following lines are joined until "else {", "else if", or a '{' line after a bare else. If
    // none is found, the join runs to the end of the file.
    for (; index <= fileLines.size() - 1; index++) {
      formattedLine = formattedLine + fileModel.getLineBreak() + fileLines.get(index);
      if (regexSearch("^\\s*else\\s*(if.*)?\\s*\\{", fileLines.get(index))
          || (regexSearch("^\\s*else\\s*if\\s*", fileLines.get(index)))) {
        break;
      } else if ((regexSearch("^\\s*else", fileLines.get(index)))) {
        flag = true;
      }
      if (flag && (regexSearch("^\\s*\\{", fileLines.get(index)))) {
        break;
      }
    }
    // Code between '}' and else cannot be pulled onto one line, so the fix is skipped. [\s\S] lets
    // the match cross line breaks.
    if (regexSearch("^\\s*\\}\\s*\\S[\\s\\S]*?else", formattedLine)) {//e.g. } some_code else {
      return;
    }
    // Each replace collapses whitespace, including line breaks, between '}' and else. The greedy
    // \) stretches to the last ')' before '{'.
    formattedLine = formattedLine.replaceAll("\\}\\s*else\\s*\\{", "} else {");
    formattedLine = formattedLine.replaceAll("\\}\\s*else", "} else");
    formattedLine = formattedLine.replaceAll("\\}\\s*else\\s*(if\\s*\\([\\S\\s]*\\))\\s*\\{",
        "} else $1 {");
    // Each absorbed line is deleted, as its text is joined into the defect line. The bound on i
    // stops at the file end when no else was found.
    for (int i = defectLineIndex + 1; i <= index && i < fileLines.size(); i++) {
      CxxCodeUtils.deleteLines(defectInstance, i + 1, i + 1);
    }
    CxxCodeUtils.updateLine(defectInstance, defectLineNumber, formatSpace(formattedLine));
  }

  /**
   * format space in a string.
   *
   * @param defectLine defectLine
   * @return the string has been formatted
   */
  private String formatSpace(String defectLine) {
    if (defectLine == null) {
      return null;
    }
    // The else spacing is normalized first. Then one space is added before every '{' that follows
    // a non-space character anywhere in the string. A null input returns null.
    String formattedLine = defectLine.replaceAll("\\}\\s*else\\s*\\{", "} else {");
    formattedLine = formattedLine.replaceAll("\\}\\s*else\\s*if\\s*\\(", "} else if (");
    formattedLine = formattedLine.replaceAll("(\\S)\\{", "$1 {");
    formattedLine = formattedLine.replaceAll("\\s*$", "");
    return formattedLine;
  }

  /**
   * Fix defect @{link DefectType#LACK_SPACE_BEFORE_LEFT_BRACE}.
   *
   * @param defectLine     defectLine
   * @param defectInstance defectInstance
   */
  private void fixSpace(String defectLine, DefectInstance defectInstance) {
    String formattedLine = formatSpace(defectLine);
    CxxCodeUtils.updateLine(defectInstance, defectInstance.getMainBuggyLineNumber(),
        formattedLine);
  }

  /**
   * Fix defect @{link DefectType#CODE_FOLLOW_LEFT_BRACE}.
   *
   * @param defectLine defectLine
   * @param lineBreak lineBreak
   * @param indentLen indentLen
   * @param defectInstance defectInstance
   */
  private void fixCodeFollowLeftBrace(String defectLine, String lineBreak, int indentLen,
      DefectInstance defectInstance) {
    int leftBracePos = (Integer) defectInstance.getContext().get("leftBracePos").get(0);
    int leftBraceIndex = leftBracePos - 1;

    if (defectLine.charAt(leftBraceIndex) != '{') {
      return;
    }
    String codeBefore = defectLine.substring(0, leftBraceIndex);
    String codeAfter = defectLine.substring(leftBraceIndex + 1).trim();
    StringBuffer formattedLine = new StringBuffer();

    if (!(codeBefore.matches("\\s*"))) {
      codeBefore = codeBefore.replaceAll("\\s*$", "");
      formattedLine.append(codeBefore);
      formattedLine.append(" {");
    } else {
      formattedLine.append(codeBefore);
      formattedLine.append("{");
    }
    formattedLine.append(lineBreak);
    formattedLine.append(getIndentString(indentLen + 4));
    formattedLine.append(codeAfter);
    int defectLineNumber = defectInstance.getMainBuggyLineNumber();
    CxxCodeUtils.updateLine(defectInstance, defectLineNumber, formatSpace(formattedLine.toString()));
  }

  /**
   * generate fix code of right brace
   *
   * @param codeBefore codeBefore
   * @param codeAfter  codeAfter
   * @param lineBreak  lineBreak
   * @param indentLen  indentLen
   * @return String fixed code
   */
  private String generateFixedCodeOfRightBrace(String codeBefore, String codeAfter,
      String lineBreak, int indentLen) {
    String indentStr = getIndentString(indentLen);
    StringBuffer formattedLine = new StringBuffer();
    codeAfter = codeAfter.trim();
    // When body code precedes '}', the brace goes on its own line at indentLen: "};" for an empty
    // statement, "}" alone, or "} " plus the trailing code. For example, "x;" and "else {" give
    // "x;", then "} else {".
    if (!(codeBefore.matches("\\s*")) && !(codeBefore.matches(".*\\{\\s*"))) {
      formattedLine.append(codeBefore);
      formattedLine.append(lineBreak);
      formattedLine.append(indentStr);
      if (codeAfter.equals(";")) {//NULL statement
        formattedLine.append("};");
      } else if (codeAfter.equals("")) {
        formattedLine.append("}");
      } else {
        formattedLine.append("} ");
        formattedLine.append(codeAfter);
      }
    } else {//nothing before '}' or it ends with '{'
      formattedLine.append(codeBefore);
      formattedLine.append(" }");
      formattedLine.append(lineBreak);
      formattedLine.append(indentStr);
      formattedLine.append(codeAfter);
    }
    return formattedLine.toString();
  }

  /**
   * Fix defect @{link DefectType#RIGHT_BRACE_NOT_ONE_LINE}.
   *
   * @param defectLine     defectLine
   * @param lineBreak      lineBreak
   * @param indentLen      indentLen
   * @param defectInstance defectInstance
   */
  private void fixRightBrace(String defectLine, String lineBreak, int indentLen,
      DefectInstance defectInstance) {
    Context context = defectInstance.getContext();
    int rightBracePos = (Integer) context.get("rightBracePos").get(0);
    int rightBraceIndex = rightBracePos - 1;
    // A '}' is expected at the 1-based rightBracePos. If it is not there, the line is left
    // unchanged.
    if (defectLine.charAt(rightBraceIndex) != '}') {
      return;
    }
    String codeBefore = defectLine.substring(0, rightBraceIndex).replaceAll("\\s*$", "");
    String codeAfter = defectLine.substring(rightBraceIndex + 1).trim();
    String fixedCode = generateFixedCodeOfRightBrace(codeBefore, codeAfter, lineBreak, indentLen);
    CxxCodeUtils
        .updateLine(defectInstance, defectInstance.getMainBuggyLineNumber(), formatSpace(fixedCode));
  }

  /**
   * regex pattern.
   *
   * @param regex regex to match
   * @param str string to be matched
   * @return whether case matched
   */
  private boolean regexSearch(String regex, String str) {
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(str);
    // find() matches anywhere unless the pattern is anchored with ^.
    return matcher.find();
  }

  private String getIndentString(Integer indentLength) {
    // This builds indentLength spaces by replacing the '\0' chars of a fresh array. A negative
    // length throws NegativeArraySizeException.
    return new String(new char[indentLength]).replace("\0", " ");
  }

}
