/*
 * Holds what is parsed from one C or C++ source file: includes, classes, structs, free functions,
 * variables, extern variables and macros, together with its text, lines and CDT translation unit.
 * buildLineFuncDefinitionMaps spreads each function and each class or struct method over its line
 * range, and getLineFuncCalleeMaps(int) reads that map to find the function around a line, then
 * groups and caches that function's callees by line. setFileContent builds a per-line offset table
 * that getColumnNumber uses to turn CDT node offsets into columns, while the other column helpers
 * read fileLines. Getters return the stored collections themselves, so callers' changes alter the
 * model.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.codeparsing.GenericClass;
import com.huawei.codebot.codeparsing.GenericFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CxxFileModel {
    private static final Logger logger = LoggerFactory.getLogger(CxxFileModel.class);
    public String filePath;

    /**
     * A set, so adding the same include twice keeps one entry.
     */
    private Set<String> includes = new HashSet<String>();

    private String fileName;

    private List<CppClass> classes = new ArrayList<CppClass>();

    private List<CxxStruct> structs = new ArrayList<CxxStruct>();

    private List<CxxFunction> functions = new ArrayList<CxxFunction>();

    private String namespaceName;

    // <lineNumber, function> from beginLine to endLine
    private HashMap<Integer, GenericFunction> lineFuncDefinitionMaps = new HashMap<>();

    /**
     * Static and shared by every instance; each of the five symbols maps to an empty string, and
     * getDefinedSymbols returns this same mutable map.
     */
    private static Map<String, String> definedSymbols = new HashMap<>();
    static {
        definedSymbols.put("IN", "");
        definedSymbols.put("OUT", "");
        definedSymbols.put("INOUT", "");
        definedSymbols.put("OPTIONAL", "");
        definedSymbols.put("CONST", "");
    }

    /**
     * Get structs.
     */
    public List<CxxStruct> getStructs() {
        return structs;
    }

    /**
     * Set structs.
     */
    public void setStructs(List<CxxStruct> structs) {
        this.structs = structs;
    }

    private List<CxxVariableDeclaration> variables = new ArrayList<CxxVariableDeclaration>();

    private List<CxxVariableDeclaration> externVariables = new ArrayList<CxxVariableDeclaration>();

    private List<CxxVariableDeclaration> macros = new ArrayList<CxxVariableDeclaration>();

    /**
     * Get list of Macro declarations.
     */
    public List<CxxVariableDeclaration> getMacros() {
        return macros;
    }

    /**
     * Set list of Macro declaration.
     */
    public void setMacros(List<CxxVariableDeclaration> macros) {
        this.macros = macros;
    }

    /**
     * Add macro to list of macros.
     */
    public void addMacros(String macroName, String macroValue) {
        // Only the name and value are set; the macro flag and the raw declaration keep their
        // defaults.
        CxxVariableDeclaration varDec = new CxxVariableDeclaration();
        varDec.setName(macroName);
        varDec.setValue(macroValue);
        macros.add(varDec);
    }

    /**
     * Get map of lineNumber --> function definition from beginLineNumber to endLineNumber.
     */
    public HashMap<Integer, GenericFunction> getLineFuncDefinitionMaps() {
        return lineFuncDefinitionMaps;
    }

    /**
     * Set map of lineNumber --> function definition from beginLineNumber to endLineNumber.
     */
    public void setLineFuncDefinitionMaps(HashMap<Integer, GenericFunction> lineFuncDefinitionMaps) {
        this.lineFuncDefinitionMaps = lineFuncDefinitionMaps;
    }

    //  <line, <line, <cxxFunction>>>: <callerDefFunctionBeginLine, <lineNumberOfCallee, <CalleeList>>>
    private HashMap<Integer, HashMap<Integer, ArrayList<CxxFunction>>> lineFuncCalleeMaps = new HashMap<>();

    private HashMap<String, GenericClass> genericClassMaps = null;

    private HashMap<String, CppClass> cppClassMaps = null;

    /**
     *  Get map of <line, <line, <cxxFunction>>>: <callerDefFunctionBeginLine, <lineNumberOfCallee, <CalleeList>>>.
     */
    public HashMap<Integer, HashMap<Integer, ArrayList<CxxFunction>>> getLineFuncCalleeMaps() {
        return lineFuncCalleeMaps;
    }

    /**
     *  Set map of <line, <line, <cxxFunction>>>: <callerDefFunctionBeginLine, <lineNumberOfCallee, <CalleeList>>>.
     */
    public void setLineFuncCalleeMaps(HashMap<Integer, HashMap<Integer, ArrayList<CxxFunction>>> lineFuncCalleeMaps) {
        this.lineFuncCalleeMaps = lineFuncCalleeMaps;
    }

    /**
     *  Lazy initialization Get line function callee by any line number.
     *  @param anyLineNumber any line number of a function's line number in definition
     *  @return HashMap<Integer, ArrayList<CxxFunction>> map of <calleeLineNumber, <cxxFunction>>
     *  */
    public HashMap<Integer, ArrayList<CxxFunction>> getLineFuncCalleeMaps(int anyLineNumber) {
        // Reads the map filled by buildLineFuncDefinitionMaps, so that must run first; before it
        // does, every lookup misses and an empty map comes back.
        GenericFunction function = this.lineFuncDefinitionMaps.get(anyLineNumber);
        if (function == null || !(function instanceof CxxFunction)) {
            // A fresh map on each miss, never cached, so anything written into it is lost.
            return new  HashMap<>();
        }
        CxxFunction funcDef = (CxxFunction)function;
        // Keyed by the function's begin line, so any line inside it, e.g. 10 or 15 of a function
        // spanning 10 to 20, reaches the same entry, built on the first request only; callees
        // added after that are not picked up.
        if (!lineFuncCalleeMaps.containsKey(funcDef.getBeginLineNumber())) {
            HashMap<Integer, ArrayList<CxxFunction>> lineFuncCalleeMap = buildLineFuncCalleeMap(funcDef);
            lineFuncCalleeMaps.put(funcDef.getBeginLineNumber(), lineFuncCalleeMap);
        }
        return lineFuncCalleeMaps.get(funcDef.getBeginLineNumber());
    }

    /**
     * Groups callees by each callee's begin line, keeping list order: callees f at 12, g at 12 and
     * h at 15 give {12: [f, g], 15: [h]}. An empty callee list gives an empty map.
     */
    private HashMap<Integer, ArrayList<CxxFunction>> buildLineFuncCalleeMap(CxxFunction funcDef) {
        HashMap<Integer, ArrayList<CxxFunction>> lineFuncCalleeMap = new HashMap<>();
        for (CxxFunction cxxFunction : funcDef.getCxxFunctionCallees()) {
            // the line number of calling function which is in the funcDef.
            if (lineFuncCalleeMap.get(cxxFunction.getBeginLineNumber()) == null) {
                ArrayList<CxxFunction> funcCallees = new ArrayList<>();
                lineFuncCalleeMap.put(cxxFunction.getBeginLineNumber(), funcCallees);
            }
            lineFuncCalleeMap.get(cxxFunction.getBeginLineNumber()).add(cxxFunction);
        }
        return lineFuncCalleeMap;
    }


    /**
     * Build map of <lineNumber, function definition> from given func begin line to end line.
     */
    public void buildLineFuncDefinitionMaps() {
        // A non-empty map means the maps were built already, so repeat calls do nothing and
        // functions added later are not mapped.
        if (lineFuncDefinitionMaps.keySet().size() > 0) {
            return;
        }
        for (CxxFunction func : functions) {
            getStartingLineFuncDefinitionMaps().put(func.getBeginLineNumber(), func);
            // The range is inclusive: a function from 5 to 7 fills keys 5, 6 and 7.
            for (int i = func.getBeginLineNumber(); i <= func.getEndLineNumber(); i++) {
                lineFuncDefinitionMaps.put(i, func);
            }
        }
        for (CppClass cppClass : classes) {
            for (GenericFunction method : cppClass.getMethods()) {
                getStartingLineFuncDefinitionMaps().put(method.getBeginLineNumber(), method);
                for (int i = method.getBeginLineNumber(); i <= method.getEndLineNumber(); i++) {
                    lineFuncDefinitionMaps.put(i, method);
                }
            }
        }
        for (CxxStruct cxxStruct : structs) {
            for (GenericFunction method : cxxStruct.getMethods()) {
                getStartingLineFuncDefinitionMaps().put(method.getBeginLineNumber(), method);
                for (int i = method.getBeginLineNumber(); i <= method.getEndLineNumber(); i++) {
                    lineFuncDefinitionMaps.put(i, method);
                }
            }
        }
    }

    /**
     * Get namespace name.
     */
    public String getNamespaceName() {
        return namespaceName;
    }

    /**
     * Set namespace name.
     */
    public void setNamespaceName(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    /**
     * Get list of c++ classes.
     */
    public List<CppClass> getClasses() {
        return classes;
    }

    /**
     * Set list of classes.
     */
    public void setClasses(List<CppClass> classes) {
        this.classes = classes;
    }

    /**
     * Get list of cxx structs.
     */
    public List<CxxStruct> getCxxStructs() {
        // Same list as getStructs; setStructs and setCxxStructs both replace this one field.
        return structs;
    }

    /**
     * Add cxx struct.
     */
    public void addCxxStruct(CxxStruct struct) {
        structs.add(struct);
    }

    /**
     * Set list of cxx structs.
     */
    public void setCxxStructs(List<CxxStruct> structs) {
        this.structs = structs;
    }

    /**
     * Set list of functions.
     */
    public void setFunctions(List<CxxFunction> functions) {
        this.functions = functions;
    }

    /**
     * Clear all field list items.
     */
    public void clearFileModel() {
        // Empties the contents of classes and functions but keeps the class and function objects
        // in their lists; any null list is skipped.
        if (includes != null) {
            includes.clear();
        }
        if (classes != null) {
            for (CppClass cppClass : classes) {
                if (cppClass.getMethods() != null) {
                    cppClass.getMethods().clear();
                }
                if (cppClass.getFields() != null) {
                    cppClass.getFields().clear();
                }
            }
        }
        if (functions != null) {
            for (CxxFunction func : functions) {
                if (func.getInputParams() != null) {
                    func.getInputParams().clear();
                }
                if (func.getDeclaredVariables() != null) {
                    func.getDeclaredVariables().clear();
                }
                if (func.getUsedVariables() != null) {
                    func.getUsedVariables().clear();
                }
                if (func.getCxxFunctionCallees() != null) {
                    func.getCxxFunctionCallees().clear();
                }
                if (func.getCppMethodCallees() != null) {
                    func.getCppMethodCallees().clear();
                }
            }
        }
        if (variables != null) {
            variables.clear();
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Get include files list.
     *
     * @return include file.
     */
    public Set<String> getIncludes() {
        return includes;
    }

    /**
     * Set include files list.
     */
    public void setIncludes(Set<String> includes) {
        this.includes = includes;
    }

    /**
     * Add single include file.
     */
    public void addInclude(String include) {
        this.includes.add(include);
    }

    /**
     * Get classes list.
     */
    public List<CppClass> getCppClasses() {
        return classes;
    }

    /**
     * Set classes list.
     */
    public List<CppClass> setCppClasses(List<CppClass> cppClasses) {
        // Stores the given list itself and returns it.
        this.classes = cppClasses;
        return cppClasses;
    }

    /**
     * Set classes list.
     */
    public void setCppClasses(HashMap<String, CppClass> cppClasses) {
        // Clears the current list in place, so a list obtained earlier from getClasses or passed
        // to setCppClasses(List) is emptied too; the new order follows HashMap iteration.
        this.classes.clear();
        for (Map.Entry<String, CppClass> entry : cppClasses.entrySet()) {
            this.classes.add(entry.getValue());
        }
    }

    /**
     * Add one class to class list.
     */
    public void addCppClasses(CppClass cppClass) {
        this.classes.add(cppClass);
    }

    /**
     * Get functions.
     */
    public List<CxxFunction> getFunctions() {
        return functions;
    }

    /**
     * Add a single function.
     */
    public void addCxxFunction(CxxFunction cxxFunction) {
        functions.add(cxxFunction);
    }

    /**
     * Get variables.
     */
    public List<CxxVariableDeclaration> getVariables() {
        return variables;
    }

    /**
     *  Set variables.
     */
    public void setVariables(List<CxxVariableDeclaration> vars) {
        variables = vars;
    }

    /**
     *  Add variable.
     */
    public void addVariable(CxxVariableDeclaration var) {
        variables.add(var);
    }

    public void addVariables(List<CxxVariableDeclaration> vars) {
        variables.addAll(vars);
    }

    /**
     * Get file name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set file name.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String lineBreak;
    private IASTTranslationUnit astTranlationUnit;
    private String fileContent;

    /**
     * Kept apart from fileContent; only fileContent feeds the offset table.
     */
    private String originalFileContent;

    private List<String> originalFileLines;

    public String getLineBreak() {
        return  lineBreak;
    }

    public IASTTranslationUnit getAstTranlationUnit() {
        return astTranlationUnit;
    }

    /**
     * Get extern variable.
     */
    public List<CxxVariableDeclaration> getExternVariables() {
        return externVariables;
    }

    /**
     * Set extern variable.
     */
    public void setExternVariables(List<CxxVariableDeclaration> externVariables) {
        this.externVariables = externVariables;
    }

    /**
     * This function sets the line breaker.
     *
     * @param lineBreak  line breaker.
     */
    public void setLineBreak(String lineBreak) {
        this.lineBreak = lineBreak;
    }

    /**
     * This function gets the src code as a string.
     *
     * @return The src code.
     */
    public String getFileContent() {
        return fileContent;
    }

    /**
     * Independent of fileContent; the keyword and column helpers read only this list and return 0
     * until it is set.
     */
    private List<String> fileLines;

    /**
     * Count lines for given file content.
     */
    private int countLines(String fileContent) {
        // Counts '\n' characters plus one, so "" gives 1 and "a\n" gives 2.
        int num = 0;
        for (int i = 0; i < fileContent.length(); i++) {
            if (fileContent.charAt(i) == '\n') {
                num++;
            }
        }
        return num + 1;
    }

    /**
     * This function sets the src code and builds the line offset map once.
     *
     * @param fileContent  The pre-processed src code file.
     */
    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;

        // Offsets come only from the first content set; later calls replace the text but keep the
        // first table.
        if (offsetMap != null) {
            return;
        }

        this.numberLines = countLines(fileContent);
        // One row per line: {start offset, end offset}.
        this.offsetMap = new int[this.numberLines][2];

        int line = 0;
        offsetMap[line][0] = 0;

        for (int i = 0; i < fileContent.length(); i++) {
            char ch = fileContent.charAt(i);

            // For "\r\n" the index steps onto the '\n', so the recorded line end is the '\n'
            // offset: "ab\r\ncd" gives rows {0,3} and {4,6}.
            if (ch == '\r') {
                i++;
                if (i < fileContent.length()) {
                    ch = fileContent.charAt(i);
                }
            }

            if (ch == '\n') {
                offsetMap[line][1] = i;

                line++;

                if (line < this.numberLines) {
                    offsetMap[line][0] = i + 1;
                }
            }
        }

        // The last line ends at the content length: "ab\ncd" gives rows {0,2} and {3,5}.
        if (line < this.numberLines) {
            offsetMap[line][1] = fileContent.length();
        }
    }

    public List<String> getFileLines() {
        return fileLines;
    }

    public void setFileLines(List<String> fileLines) {
        this.fileLines = fileLines;
    }

    public void setAstTranlationUnit(IASTTranslationUnit astTranlationUnit) {
        this.astTranlationUnit = astTranlationUnit;
    }



    private HashMap<Integer, GenericFunction> startingLineFuncDefinitionMaps = new HashMap<>();

    /**
     * Get map of <beginLineNumber, function definition>.
     */
    public HashMap<Integer, GenericFunction> getStartingLineFuncDefinitionMaps() {
        return startingLineFuncDefinitionMaps;
    }

    public void setStartingLineFuncDefinitionMaps(HashMap<Integer, GenericFunction> startingLineFuncDefinitionMaps) {
        this.startingLineFuncDefinitionMaps = startingLineFuncDefinitionMaps;
    }

    public String getOriginalFileContent() {
        return originalFileContent;
    }

    public void setOriginalFileContent(String originalFileContent) {
        this.originalFileContent = originalFileContent;
    }

    public List<String> getOriginalFileLines() {
        return originalFileLines;
    }

    public void setOriginalFileLines(List<String> originalFileLines) {
        this.originalFileLines = originalFileLines;
    }

    public static Map<String, String> getDefinedSymbols() {
        return definedSymbols;
    }

    // per line: {start offset, offset of the line's '\n', or the content length for the last line}
    private int[][] offsetMap = null;
    /**
     * Set together with offsetMap and bounds the line index in getColumnNumber.
     */
    private int numberLines = 0;

    public int getColumnNumber(IASTFileLocation fileLocation) {
        if (this.offsetMap == null || fileLocation == null) {
            return 0;
        }

        int currentLineId = fileLocation.getStartingLineNumber() - 1;
        if (currentLineId < 0 || currentLineId >= this.numberLines) {
            return 0;
        }

        int currentOffset = fileLocation.getNodeOffset();
        if (currentOffset < offsetMap[currentLineId][0] || currentOffset > offsetMap[currentLineId][1]) {
            return 0;
        }

        return currentOffset - offsetMap[currentLineId][0] + 1;
    }

    /**
     * Line is 1-based and so is the result: in "  int x", "int" gives 3. Returns 0 when the
     * keyword is missing, the line is out of range or no lines are set.
     */
    public int getColumnOfKeyWord(int line, String keyWord) {
        if (this.fileLines == null) {
            return 0;
        }

        if (line <= 0 || line >  this.fileLines.size()) {
            return 0;
        }

        int column = this.fileLines.get(line - 1).indexOf(keyWord);
        if (column >= 0) {
            return column + 1;
        }

        return 0;
    }

    /**
     * Like getColumnOfKeyWord but finds the last occurrence: in "a = a", "a" gives 5.
     */
    public int getRColumnOfKeyWord(int line, String keyWord) {
        if (this.fileLines == null) {
            return 0;
        }

        if (line <= 0 || line >  this.fileLines.size()) {
            return 0;
        }

        int column = this.fileLines.get(line - 1).lastIndexOf(keyWord);
        if (column >= 0) {
            return column + 1;
        }

        return 0;
    }

    /**
     * Length minus one: "abc" gives 2 and an empty line gives -1, so 0 comes both from a
     * one-character line and from an out-of-range line.
     */
    public int getLastColumn(int line) {
        if (this.fileLines == null) {
            return 0;
        }

        if (line <= 0 || line >  this.fileLines.size()) {
            return 0;
        }

        return this.fileLines.get(line - 1).length() - 1;
    }

    /**
     * First character that is neither space nor tab, 1-based: "\t  x" gives 4; a blank or empty
     * line gives 0, as does an out-of-range line.
     */
    public int getNonSpaceStartColumn(int line) {
        if (this.fileLines == null) {
            return 0;
        }

        if (line <= 0 || line >  this.fileLines.size()) {
            return 0;
        }

        String lineCode = this.fileLines.get(line - 1);

        for (int id = 0; id < lineCode.length(); id++) {
            char ch = lineCode.charAt(id);
            if (ch != ' ' && ch != '\t') {
                return id + 1;
            }
        }

        return 0;
    }
}
