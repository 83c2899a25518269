/*
 * Measures, for each multi-line C/C++ function definition in the AST, the ratio of all operator
 * and operand occurrences to the number of distinct ones, and reports the function's starting line
 * when that ratio exceeds 4. The counting has two steps. A text scan of the function's source,
 * with comments and string literals removed, counts punctuation signs and then corrects the counts
 * so a long sign is not also counted as its shorter parts. An AST walk then adds keywords, names,
 * qualified-name pieces and macro text. The five count maps are shared instance state: the text
 * scan clears them, the walk adds to them, and resultAndClear reads and clears them, so this order
 * must hold for each function.
 */
package com.huawei.codebot.analyzer.cxx.his;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCompoundStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeleteExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTNewExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTQualifiedName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionVocabularFrequencyChecker extends CxxGenericDefectFixer {

  /**
   * Logger of this class.
   */
  private final static Logger logger = LoggerFactory.getLogger(FunctionVocabularFrequencyChecker.class);
  
  /**
   * Limit for the average count per distinct token. A ratio equal to 4 passes; only a larger one
   * is reported.
   */
  private final static int VOCABULAR_FREQUENCY = 4;
  private final static String EXTRA_MESSAGE = "The vocabular frequency is %.2f.And top3 are: %s";

  /**
   * Signs found by plain text search, so each single-character sign is also matched inside the
   * longer binary and ternary signs; correctOperators takes those matches back out.
   */
  private Set<String> unarySign = new HashSet<String>(Arrays.asList("throw ", "sizeof", "!", "~", "&", "+", "-", "/",
      "%", "=", "<", ">", "*", "(", "[", ".", "^", "|", ",", "?", "{"));
  
  private Set<String> binarySign = new HashSet<String>(Arrays.asList("++", "--", "->", "&&", "||", "<=", "<<", ">>", ">=",
      "==", "!=", "+=", "-=", "*=", "/=", "%=", ".*", "&=", "|=", "^="));
  
  private Set<String> ternarySign = new HashSet<String>(Arrays.asList("<<=", ">>=", "->*"));
  
  /**
   * Per-function counts keyed by sign or token text. The text scan only creates entries for signs
   * found at least once.
   */
  private Map<String, Integer> unaryOperators = new HashMap<>();
  private Map<String, Integer> binaryOperators = new HashMap<>();
  private Map<String, Integer> ternaryOperator = new HashMap<>();
  /**
   * Keywords, type names, function names and "::" found by the AST walk and in macro text, as
   * opposed to the text-scanned punctuation.
   */
  private Map<String, Integer> fucOperators = new HashMap<>();
  private Map<String, Integer> operands = new HashMap<>();
  
  private void getAllDefinitionFunction(IASTNode Node) {
    IASTNode[] children = Node.getChildren();

    for (IASTNode node : children) {
      // Only definitions with a body, non-empty declaration-specifier text, and a start line
      // different from the end line are measured, so one-line functions are never reported.
      if (node instanceof IASTFunctionDefinition && ((IASTFunctionDefinition) node).getBody() != null
          && !((IASTFunctionDefinition) node).getDeclSpecifier().toString().isEmpty()
          && node.getFileLocation().getStartingLineNumber() != node.getFileLocation().getEndingLineNumber()) {
        // The three calls must run in this order: the text scan clears every map before the walk
        // fills fucOperators and operands, and resultAndClear consumes all five maps.
        defectOperatorsByCodes(node.getRawSignature());
        calculateOperatorsAndOperands(node);
        resultAndClear(node.getFileLocation().getStartingLineNumber());
      } else if (!(node instanceof IASTFunctionDefinition)) {
        getAllDefinitionFunction(node);
      }
    }
  }
  
  private void defectOperatorsByCodes(String codes) {
    String codesWithoutComments = CxxCodeUtils.removeCommentAndStrLiteral(codes);
    // Clears counts left from an earlier function, which makes this the first step for each
    // function.
    initializeCount();

    int unary = 0;
    for (String u : unarySign) {
      unary = CxxCodeUtils.subStringNumbers(codesWithoutComments, u);
      // Zero counts get no entry, so later code adjusts only signs present in the function.
      if (unary > 0) {
        unaryOperators.put(u, unary);
      }
    }

    int binary = 0;
    for (String b : binarySign) {
      binary = CxxCodeUtils.subStringNumbers(codesWithoutComments, b);
      if (binary > 0) {
        binaryOperators.put(b, binary);
      }
    }

    int ternary = 0;
    for (String t : ternarySign) {
      ternary = CxxCodeUtils.subStringNumbers(codesWithoutComments, t);
      if (ternary > 0) {
        ternaryOperator.put(t, ternary);
      }
    }

    correctOperators();

  }
  
  /**
   * Subtracts the counts of longer signs from the shorter signs they contain. For example, if
   * "<<=" has count 1 and "<<" has count 3, then "<<" drops to 2. Updating existing keys during
   * iteration is not a structural change to a HashMap, so the loops do not fail.
   */
  private void correctOperators() {
    for (Map.Entry<String, Integer> ternaryMap : ternaryOperator.entrySet()) {
      String ternaryMapKey = ternaryMap.getKey();
      for (Map.Entry<String, Integer> binaryMap : binaryOperators.entrySet()) {
        String binaryMapKey = binaryMap.getKey();
        if (ternaryMapKey.contains(binaryMapKey)) {
          binaryOperators.put(binaryMapKey,
              binaryOperators.get(binaryMapKey) - ternaryOperator.get(ternaryMapKey));
        }
      }
    }

    // Each character of a ternary sign is matched against single-character unary keys separately,
    // so "<<=" subtracts its count from "<" twice and from "=" once. Multi-character unary keys
    // such as "sizeof" are never adjusted.
    for (Map.Entry<String, Integer> ternaryMap : ternaryOperator.entrySet()) {
      String ternaryMapKey = ternaryMap.getKey();
      for (int i = 0; i < ternaryMapKey.length(); i++) {
        for (Map.Entry<String, Integer> unaryMap : unaryOperators.entrySet()) {
          String unaryMapKey = unaryMap.getKey();
          if (unaryMapKey.length() == 1 && ternaryMapKey.charAt(i) == unaryMapKey.charAt(0)) {
            unaryOperators.put(unaryMapKey,
                unaryOperators.get(unaryMapKey) - ternaryOperator.get(ternaryMapKey));
          }
        }
      }
    }
    
    // Runs after the binary counts were already reduced by the ternary ones, so characters of a
    // ternary sign are not subtracted from the unary counts a second time through its binary
    // parts.
    for (Map.Entry<String, Integer> binaryMap : binaryOperators.entrySet()) {
      String binaryMapKey = binaryMap.getKey();
      for (int i = 0; i < binaryMapKey.length(); i++) {
        for (Map.Entry<String, Integer> unaryMap : unaryOperators.entrySet()) {
          String unaryMapKey = unaryMap.getKey();
          if (unaryMapKey.length() == 1 && binaryMapKey.charAt(i) == unaryMapKey.charAt(0)) {
            unaryOperators.put(unaryMapKey,
                unaryOperators.get(unaryMapKey) - binaryOperators.get(binaryMapKey));
          }
        }
      }
    }
  }
  
  private void calculateOperatorsAndOperands(IASTNode node) {
    // isStatement records the keyword as a side effect. Statement nodes skip leaf classification
    // but still have their children walked below.
    if(!isStatement(node)) {
      if (node instanceof CPPASTQualifiedName) {
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
          operateMap(operands, child.getRawSignature(), 1);
        }
        // A name like a::b::c has three children, giving three operands and two "::" counts. The
        // early return keeps its pieces from being counted again as leaves.
        operateMap(fucOperators, "::", children.length - 1);
        return;
      } else if (node.getNodeLocations().length == 1 
          && node.getNodeLocations()[0] instanceof IASTMacroExpansionLocation) {
        dealMacroNode(node.getRawSignature().trim());
        return;
      } else if (node.getChildren().length == 0) {
        if (isUnChecked(node)) {
          return;
        }
        // Leaves that name types or functions count as operators; every other leaf, such as a
        // variable or literal, counts as an operand.
        if(needCheck(node)){
          operateMap(fucOperators, node.getRawSignature(), 1);
        } else {
          operateMap(operands, node.getRawSignature(), 1);
        }
      }
    }
    
    if (node.getChildren().length != 0) {
      IASTNode[] children = node.getChildren();
      for (IASTNode child : children) {
        calculateOperatorsAndOperands(child);
      }
    }
  }
  
  /**
   * True for a simple type keyword, a declarator name, a named type, or a leaf whose text equals
   * the name expression of the call two levels up.
   */
  private boolean needCheck(IASTNode node) {
    return node instanceof IASTSimpleDeclSpecifier
        || ( node.getParent() instanceof IASTFunctionDeclarator
        || (node.getParent() instanceof IASTNamedTypeSpecifier
        || (node.getParent().getParent() instanceof IASTFunctionCallExpression
        && ((IASTFunctionCallExpression)node.getParent().getParent()).getFunctionNameExpression()
        .toString().equals(node.getRawSignature()))));
  }
  
  /**
   * Leaves whose text is a bare "*", "&", "()" or "[]" are skipped; their characters are in
   * unarySign and were already counted by the text scan.
   */
  private boolean isUnChecked(IASTNode node) {
    return node.getRawSignature().isEmpty()
        || (node.getRawSignature().equals("*")
        || (node.getRawSignature().equals("()")
        || (node.getRawSignature().equals("&")
        || node.getRawSignature().equals("[]"))));
  }
    
  /**
   * Counts the statement keyword for node in fucOperators and returns whether one was recognised.
   * Any other node returns false with no change.
   */
  private boolean isStatement(IASTNode node) {
    boolean isStatement = true;
    if (node instanceof IASTSwitchStatement) {
      operateMap(fucOperators, "switch", 1);
    } else if (node instanceof IASTWhileStatement) {
      operateMap(fucOperators, "while", 1);
    } else if (node instanceof IASTForStatement) {
      operateMap(fucOperators, "for", 1);
    } else if (node instanceof IASTContinueStatement) {
      operateMap(fucOperators, "continue", 1);
    } else if (node instanceof IASTCaseStatement) {
      operateMap(fucOperators, "case", 1);
    } else if (node instanceof IASTBreakStatement) {
      operateMap(fucOperators, "break", 1);
    } else if (node instanceof IASTReturnStatement) {
      operateMap(fucOperators, "return", 1);
    } else if (node instanceof CPPASTCompoundStatement && node.getParent() instanceof IASTIfStatement) {
      operateMap(fucOperators, "else", 1);
      operateMap(fucOperators, "if", 1);
    } else if (node instanceof IASTIfStatement) {
      operateMap(fucOperators, "if", 1);
    } else if (node instanceof IASTDoStatement) {
      operateMap(fucOperators, "do", 1);
    } else if (node instanceof CPPASTDeleteExpression) {
      operateMap(fucOperators, "delete", 1);
    } else if (node instanceof CPPASTNewExpression) {
      operateMap(fucOperators, "new", 1);
    } else {
      isStatement = false;
    }
    return isStatement;
  }
  
  /**
   * Strips newlines, ")", "*", spaces and backslashes, then splits on double quotes so that quoted
   * parts become operands. For example, FOO(bar(a), b) becomes FOO(bar(a,b, which gives operators
   * FOO and bar and operands a and b.
   */
  private void dealMacroNode(String Node) {
    String node = Node;
    node = node.replaceAll("\\r?\\n", "");
    node = node.replaceAll("\\)", "");
    node = node.replaceAll("\\*", "");
    node = node.replaceAll(" ", "");
    node = node.replaceAll("\\\\", "");
    String[] allNode = node.split("\"");

    if (allNode.length > 1) {
      for (int i = 0; i < allNode.length; i++) {
        // With text split on quotes, odd indices are the text inside a pair of quotes.
        if (i % 2 == 1) {
          operateMap(operands, "\"" + allNode[i] + "\"", 1);
        } else {
          dealString(allNode[i].trim());
        }
      }
    } else {
      dealString(node.trim());
    }
  }

  /**
   * Each comma-separated piece is read as nested calls. Every part before the last "(" is a
   * function name, and the last part is the argument.
   */
  private void dealString(String str) {
    if (str.isEmpty()) {
      return;
    }
    
    String[] allNode = str.split(",");
    for (String s : allNode) {
      if (!s.isEmpty()) {
        String[] fucName = s.split("\\(");
        if (fucName.length > 1) {
          for (int j = 0; j < fucName.length - 1; j++) {
            // A name of one character or less before "(" is not counted.
            if (fucName[j].trim().length() > 1) {
              operateMap(fucOperators, fucName[j].trim(), 1);
            }
          }
        }

        String param = fucName[fucName.length - 1].trim();
        if (!param.isEmpty()) {
          // Spaces were already removed by dealMacroNode, so in practice this splits on "->". The
          // first part is counted as an operator and the last as an operand.
          String[] splitDefects = param.split(" |->");
          if (splitDefects.length > 1) {
            operateMap(fucOperators, splitDefects[0].trim(), 1);
          }
          operateMap(operands, splitDefects[splitDefects.length - 1].trim(), 1);
        }
      }
    }
  }
  
  /**
   * Adds value to the key's count, or starts the count at value for a new key.
   */
  private void operateMap(Map<String, Integer> operate, String key, int value) {
    if (operate.containsKey(key)) {
      operate.put(key, operate.get(key) + value);
    } else {
      operate.put(key, value);
    }
  }
  
  private void initializeCount() {
    if (unaryOperators.size() > 0) {
      unaryOperators.clear();
    }
    if (binaryOperators.size() > 0) {
      binaryOperators.clear();
    }
    if (ternaryOperator.size() > 0) {
      ternaryOperator.clear();
    }
    if (fucOperators.size() > 0) {
      fucOperators.clear();
    }
    if (operands.size() > 0) {
      operands.clear();
    }
  }
  
  /**
   * Computes the ratio for one function, records a defect at startLine if it is too high, and
   * resets every map for the next function.
   */
  private void resultAndClear(int startLine) {
    Map<String, Integer> allOperates = new HashMap<>();
    // putAll replaces the value on a duplicate key, so a key present in two operator maps keeps
    // the later map's count. Operand counts, by contrast, are added to a matching operator's count
    // below.
    allOperates.putAll(unaryOperators);
    allOperates.putAll(binaryOperators);
    allOperates.putAll(ternaryOperator);
    allOperates.putAll(fucOperators);
    operands.forEach((key, value) -> {
      if (allOperates.containsKey(key)) {
        allOperates.put(key, allOperates.get(key) + value);
      } else {
        allOperates.put(key, value);
      }
    });

    List<Map.Entry<String, Integer>> list = new ArrayList<>(allOperates.entrySet());
    // Sorts by descending count, so the first entries are the most frequent tokens. Entries with
    // equal counts have no fixed order, because the list comes from a HashMap.
    Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
      @Override
      public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
        return o2.getValue().compareTo(o1.getValue());
      }
    });

    int sumOperators = 0;
    for(Map.Entry<String, Integer> operator : allOperates.entrySet()){
      sumOperators += operator.getValue();
    }

    if(allOperates.size() > 0){
      // For example, 30 occurrences over 6 distinct tokens gives 5.0, which is above 4 and is
      // reported.
      float vocf = (float)sumOperators/(float)allOperates.size();
      if( vocf > VOCABULAR_FREQUENCY){
        List<Map.Entry<String, Integer>> list3 = list.subList(0, 3);
        String top3 = "[";
        for (Map.Entry<String, Integer> l : list3) {
          top3 += l.getKey() + " : " + l.getValue()+",  ";
        }

        // Removes the last three characters, which are the comma and two spaces after the final
        // entry, giving for example "[if : 9,  a : 7,  return : 5]".
        top3 = top3.substring(0, top3.length() - 3) + "]";
        // Locale.ENGLISH keeps a period as the decimal separator in the %.2f value whatever the
        // default locale.
        String defectMsg = getFixerInfo().getDescription()+ String.format(Locale.ENGLISH,
            EXTRA_MESSAGE, vocf, top3);
        saveDefectInstance(startLine, defectMsg);
      }
    }

    initializeCount();
  }
    
  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
      throws CodeBotRuntimeException {
    // Defects found while walking are stored through saveDefectInstance and then returned through
    // the base class's current-file list.
    getAllDefinitionFunction(fileModel.getAstTranlationUnit());
    return getCurrentFileDefectInstances();
  }

  @Override
  public FixerInfo getFixerInfo() {
    // Built on first use and cached in the inherited fixerInfo field, so later calls return the
    // same object.
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.C_RULE_ID_VOCABULAR_FREQUENCY;
      info.description = "The vocabular frequency must be smaller or equal than "+ VOCABULAR_FREQUENCY + ".";
      fixerInfo = info;
    }
    return fixerInfo;
  }
}
