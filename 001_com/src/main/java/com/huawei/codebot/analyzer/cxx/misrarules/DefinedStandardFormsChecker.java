/*
 * Flags preprocessor directives in which the defined operator is used with parentheses around
 * something other than a single identifier. The file is read again from disk and parsed again by
 * CDT, with a fixed set of predefined macros and no include resolution; the file model's own tree
 * is not used. The directives of the new tree are then scanned with two regular expressions. Each
 * hit is saved as a defect at the directive's first line, and the defects collected for the
 * current file are returned.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.FileUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IParserLogService;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefinedStandardFormsChecker extends CxxGenericDefectFixer {

  private static final Logger logger = LoggerFactory.getLogger(DefinedStandardFormsChecker.class);

  /**
   * Macro names passed to the scanner as predefined symbols for every parse; the map is static, so
   * all instances share it, and it is wrapped in a synchronized map.
   */
  private static Map<String, String> definedSymbols = Collections.synchronizedMap(new HashMap<>());

  static {
    definedSymbols.put("IN", "");
    definedSymbols.put("OUT", "");
    definedSymbols.put("OPTIONAL", "");
    definedSymbols.put("CONST", "");
  }

  /**
   * Matches any single non-word character, so one hit inside a parenthesised operand means the
   * operand is not a lone identifier.
   */
  private static Pattern identifierPattern;

  // the pattern defined
  private static Pattern definedPattern;

  static {
    identifierPattern = Pattern.compile("\\W");
    // The match is greedy: it runs from the first defined followed by an opening parenthesis to
    // the last closing parenthesis in the text, so several uses of defined in one directive fall
    // into a single match.
    definedPattern = Pattern.compile("defined\\s*\\(([\\w\\W]*)\\)");
  }

  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
    // If reading fails, the error is only logged and cxxFilePre stays null; createTranslationUnit
    // then returns null and check reports nothing for this file.
    PreprocessedFile cxxFilePre = null;
    try {
      cxxFilePre = readFileToPreFile(fileModel.getFilePath());
    } catch (IOException e) {
      logger.error(e.getMessage());
    }
    IASTTranslationUnit cxxTu = createTranslationUnit(fileModel.getFilePath(), cxxFilePre);
    check(cxxTu);
    return getCurrentFileDefectInstances();
  }

  private void check(IASTTranslationUnit cxxTu) {
    if (cxxTu == null) {
      return;
    }
    // Each directive in the unit is checked on its own, and each hit is recorded at that
    // directive's starting line.
    IASTPreprocessorStatement[] allPreprocessorStatements = cxxTu.getAllPreprocessorStatements();
    for (IASTPreprocessorStatement preprocessorStatement : allPreprocessorStatements) {
      if (checkDefinedForm(preprocessorStatement)) {
        int startLine = preprocessorStatement.getFileLocation().getStartingLineNumber();
        String defectMsg = "The defined preprocessor operator shall only be used in one of the two standard forms";
        saveDefectInstance(startLine, defectMsg);
      }
    }
  }

  /**
   * parse the node and return true if an operand of defined is not a plain identifier
   */
  private boolean checkDefinedForm(IASTPreprocessorStatement preprocessorStatement) {
    String preString = preprocessorStatement.getRawSignature();
    Matcher matcher = definedPattern.matcher(preString);
    if (!matcher.find()) {
      return false;
    }

    // Example: for #if defined(A) && defined(B+1) the match is defined(A) && defined(B+1).
    // Splitting on the whole word defined gives an empty piece, then (A) &&, then (B+1). These
    // yield the operands A, which passes, and B+1, which is flagged because of the plus sign.
    String str = matcher.group().trim();
    // split by defined and get content in ()
    String[] strings = str.split("\\bdefined\\b");
    for (String ele : strings) {
      if (StringUtils.isBlank(ele)) {
        continue;
      }
      ele = ele.trim();
      // The bare form "defined X" takes a single identifier token as its operand.
      if (!ele.startsWith("(")) {
        continue;
      }
      // Keeps the text between the opening parenthesis and the first closing one; for defined((A))
      // the piece ((A)) gives (A, and the next line removes the leftover bracket to leave A.
      ele = ele.trim().substring(1, ele.indexOf(")"));
      // delete double bracket ()
      ele = ele.replace("(", "").replace(")", "");
      if (identifierPattern.matcher(ele).find()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the file's text with carriage returns and byte-order-mark characters removed and each
   * line ended by a newline, plus a flag for a line that starts with extern "C" or extern "c"; a
   * blank path gives empty text and false.
   */
  public static PreprocessedFile readFileToPreFile(String filePath) throws IOException {
    boolean hasExternC = false;
    if (StringUtils.isBlank(filePath)) {
      return new PreprocessedFile(hasExternC, "");
    }

    // Decodes the bytes with the charset that FileUtils detects for the file, not with a fixed
    // charset.
    Charset charset = FileUtils.detectCharset(filePath);
    StringBuilder fileData = new StringBuilder(1000);

    byte[] bytes = Files.readAllBytes(Paths.get(filePath));
    String con = new String(bytes, charset);
    con = con.replace("\r", ""); // delete all carriage returns
    String[] list = con.split("\n");

    String lineContentTrim = "";
    for (String lineContent : list) {
      if (lineContent.startsWith("\uFEFF")) {
        lineContent = lineContent.replace("\uFEFF", "");
      }
      lineContentTrim = lineContent.trim();
      if (!hasExternC && lineContentTrim.startsWith("extern \"C\"")
          || lineContent.trim().startsWith("extern \"c\"")) {
        hasExternC = true;
      }
      fileData.append(lineContent + "\n");
    }
    return new PreprocessedFile(hasExternC, fileData.toString());
  }

  /**
   * Builds a tree from the text read again from disk. Null input gives null, and a CoreException
   * is logged and also gives null; check treats null as nothing to report.
   */
  private IASTTranslationUnit createTranslationUnit(String filePath, PreprocessedFile headerFilePre) {
    if (headerFilePre == null) {
      return null;
    }
    FileContent fileContent = FileContent.create(filePath, headerFilePre.getFileContent().toCharArray());
    // With no include paths and an empty-files provider, included headers are not read, so only
    // the file's own directives are seen.
    String[] includePaths = new String[0];
    IScannerInfo info = new ScannerInfo(definedSymbols, includePaths);
    IParserLogService log = new DefaultLogService();
    IncludeFileContentProvider emptyIncludes = IncludeFileContentProvider.getEmptyFilesProvider();
    int opts = 8;

    IASTTranslationUnit translationUnit = null;

    try {
      // A file with the extension .c, in any case, goes to the C parser unless it contains the
      // extern "C" marker; every other file, and any .c file with that marker, goes to the C++
      // parser.
      if (FilenameUtils.getExtension(filePath).equalsIgnoreCase("c") && !headerFilePre.getHasExternC()) {
        translationUnit = GCCLanguage.getDefault()
          .getASTTranslationUnit(fileContent, info, emptyIncludes, null, opts, log);
      } else {
        translationUnit = GPPLanguage.getDefault()
          .getASTTranslationUnit(fileContent, info, emptyIncludes, null, opts, log);
      }
    } catch (CoreException e) {
      logger.error("CoreException: " + e.getMessage());
    }
    return translationUnit;
  }

  @Override
  public FixerInfo getFixerInfo() {
    // Built on the first call and then cached in the inherited fixerInfo field.
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.MISRA_DEFINED_STANDARD_FORMS;
      info.description = "The defined preprocessor operator shall only be used in one of the two standard forms";
      fixerInfo = info;
    }
    return fixerInfo;
  }
}
