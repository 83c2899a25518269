package com.huawei.codebot.analyzer.cxx.hwconvention.headerfilenouse;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorObjectStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTAliasDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * @Description: collect the items (functions, classes, structs, enums, types, macros) declared in the header files
 * included by a source file and check whether the source file uses any of them.
 */
public class HeaderfileNoUseChecker extends CxxGenericDefectFixer {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(HeaderfileNoUseChecker.class);

    /**
     * regular expression of #if
     */
    private static Pattern preProcessIfPattern = Pattern.compile("^#\\s*if");

    /**
     * regular expression of #elif
     */
    private static Pattern preProcessElifPattern = Pattern.compile("^#\\s*elif");

    /**
     * @Description Check whether there are unnecessary include statements.
     * @Param fileModel the fileModel to be added
     * @Return: void
     */
    private void check(CxxFileModel fileModel) {

        String cxxFilePath = fileModel.getFilePath();
        // Only C and C++ source files are checked. Headers themselves are never the subject of
        // this rule.
        boolean isCppOrC = cxxFilePath.endsWith(".c") || cxxFilePath.endsWith(".cpp") || cxxFilePath.endsWith(".cc");
        if (!isCppOrC) {
            // Not a c / cpp file. Skipped.
            return;
        }

        // The option names a file that lists every project file, one path per line.
        String projectFileList = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_HEARDER_FILE_NO_USE.name(),
            "ProjectFileList", null);

        // Without the list, no header can be resolved, so the file is not checked.
        if (projectFileList == null) {
            logger.error("Please add -DProjectFileList={projectFileList}, the file is : {}", fileModel.getFilePath());
            return;
        }
        // all file path
        List<String> files = null;
        try {
            files = Files.readAllLines(Paths.get(projectFileList));
        } catch (IOException ex) {
            logger.error("get project file list failed:project path is " + projectFileList);
            logger.error(ex.getMessage());
            return;
        }
        // An empty list would resolve no header, so checking stops here.
        if (files.isEmpty()) {
            logger.error("ProjectFiles is null.");
            return;
        }

        List<String> includefile = getIncludeFileFromTu(fileModel.getAstTranlationUnit());
        Map<String, Set<String>> name2headerFilePath = dealHeadFile(files);
        String cxxFileName = getFileNameByPath(cxxFilePath);

        // This must run before useHeaderfile. It removes same-name headers from includefile in
        // place, adds their own includes to it, and returns their text so that uses found there
        // count.
        String sameNameHeaderFileStrAll = getSameHeaderFile(cxxFilePath, cxxFileName, includefile, name2headerFilePath);
        List<String> useHeaderfileLs = useHeaderfile(fileModel, includefile, sameNameHeaderFileStrAll, cxxFilePath,
            name2headerFilePath);
        if (useHeaderfileLs.size() > 0) {
            String headers = StringUtils.join(useHeaderfileLs.toArray(), ",");
            String descriptionBugs = " Declarations and variables and others in " + headers + " are not used in "
                + cxxFileName;
            String defectMsg = getFixerInfo().getDescription() + descriptionBugs;
            // All unused headers of one file are reported as a single defect at line 0.
            this.saveDefectInstance(0, defectMsg);
        }
    }

    /**
     * @Description View the header file in the cxx file.
     * @Param fileModel: the fileModel to be added, includeFile: include file, sameNameHeaderFileStrAll: selected header files, cxxfilePath: cxx file path
     * @Return: List <String> unused header file.
     */
    private List<String> useHeaderfile(CxxFileModel fileModel, List<String> includefile, String sameNameHeaderFileStrAll,
        String cxxFilePath, Map<String, Set<String>> name2include) {

        String cxxContent = fileModel.getFileContent();
        List<String> noUseHeaderFiles = new ArrayList<>();
        if (includefile.size() > 0) {
            // delete the commnts
            IASTTranslationUnit cxxFileTu = fileModel.getAstTranlationUnit();
            IASTComment[] cxxFileComments = cxxFileTu.getComments();
            if (cxxFileComments.length > 0) {
                for (int i = 0; i < cxxFileComments.length; i++) {
                    // Comments are removed first so that a name mentioned only in a comment does
                    // not count as a use.
                    cxxContent = deleteSubString(cxxContent, cxxFileComments[i].toString());
                }
            }
            // The same-name header text is appended after the source comments are deleted, so its
            // kept //flag comments survive. Names used only inside that header count as used.
            cxxContent = cxxContent + sameNameHeaderFileStrAll;
            // detect for each item in header file
            dealEachHeader(includefile, name2include, cxxContent, cxxFilePath, noUseHeaderFiles);
        }
        return noUseHeaderFiles;
    }

    /**
     * @Description detect for each item in header file .
     * @Param includefile: Go to the header file for detection, name2include: Find the header file path through the header file name, cxxContent: content of the cxx file cxxFilePath: cxx file path, noUseHeaderFiles: a list of unused header files
     * @Return: void  no use：noUseHeaderFiles
     */
    private void dealEachHeader(List<String> includefile, Map<String, Set<String>> name2include, String cxxContent,
        String cxxFilePath, List<String> noUseHeaderFiles) {
        for (String headerName : includefile) {
            // Map keys are bare file names, so an include written with a directory part finds no
            // key and is not checked.
            if (!name2include.keySet().contains(headerName)) {
                // Not a header of the project, so skip checking.
                continue;
            }
            // When several project headers share the name, the one whose folder is closest to the
            // source folder is used.
            String headerFilePath = getMostlikelyHeaderFile(cxxFilePath, name2include.get(headerName));

            PreprocessedFile headerFilePre = null;
            try {
                headerFilePre = readFileToPreFile(headerFilePath);
            } catch (IOException e) {
                logger.error("creat preprocessedFile error .FilePath : " + headerFilePath);
            }

            // A read failure leaves headerFilePre null, and such headers are skipped, not
            // reported.
            if (headerFilePath == null || headerFilePre == null) {
                continue;
            }
            IASTTranslationUnit headerTu =
                CxxCodeAnalyzer.createTranslationUnit(headerFilePath, FilenameUtils.getExtension(headerFilePath),
                    headerFilePre.getFileContent(), headerFilePre.getHasExternC());
            // A header that parses to nothing but problem declarations is skipped, since no names
            // can be taken from it.
            if (isALLProblemNode(headerTu)) {
                continue;
            }
            Set<String> headerItems = new HashSet<>();
            headerItems = getNeed(headerTu);
            int containItemsCount = 0;
            for (String items : headerItems) {
                // This is a plain substring test, so a name also counts as used when it appears
                // inside a longer identifier or a string literal.
                if (cxxContent.contains(items)) {
                } else {
                    containItemsCount++;
                }
            }
            // A header is reported only when none of its collected names occurs. A parsed header
            // that yields no names also satisfies this (0 == 0) and is reported.
            if (containItemsCount == headerItems.size()) {
                noUseHeaderFiles.add(headerName);
            }

        }

    }

    /**
     * @Description find out whether the cxxfile is purly comments.
     * @Param tu: ASTtree
     * @Return: boolean
     */
    private boolean isALLProblemNode(IASTTranslationUnit tu) {
        IASTNode[] tuChildren = tu.getChildren();
        int count = 0;
        for (IASTNode node : tuChildren) {
            if (node instanceof IASTProblemDeclaration) {
                count++;
            }
        }
        // A unit with no children also counts as all-problem, so empty headers are skipped rather
        // than reported.
        if (count == tuChildren.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Description File the header file filename and path in the project file list.
     * @Param cxxFileList project file list
     * @Return: Map<String, Set<String>> the filename(header) and its paths
     */
    private Map<String, Set<String>> dealHeadFile(List<String> cxxFileList) {
        Map<String, Set<String>> name2include = new HashMap<>();

        for (String cxxFilePath : cxxFileList) {
            // Only .h, .inc and .ph files count as project headers.
            if (!cxxFilePath.endsWith(".h") && !cxxFilePath.endsWith(".inc") && !cxxFilePath.endsWith(".ph")) {
                continue;
            }
            String headerFileName = getFileNameByPath(cxxFilePath);
            // Headers with the same file name in different folders are grouped under one key.
            // getMostlikelyHeaderFile picks among them later.
            if (name2include.keySet().contains(headerFileName)) {
                name2include.get(headerFileName).add(cxxFilePath);
            } else {
                Set<String> headerFileSet = new HashSet<>();
                headerFileSet.add(cxxFilePath);
                name2include.put(headerFileName, headerFileSet);
            }
        }
        return name2include;
    }

    /**
     * @Description return name when given a file Path.
     * @Param filePath: file path
     * @Return: String
     */
    private static String getFileNameByPath(String filePath) {
        // The separator is quoted because on Windows "\" would be a regex escape. A path using
        // another separator comes back whole.
        String pattern = Pattern.quote(System.getProperty("file.separator"));
        String[] paths = filePath.split(pattern);
        return paths[paths.length - 1];
    }

    /**
     * @Description Find out the header file with the same name as the cxx file name, and remove the header file from the include statement.
     * @Param -cxxFilePath: cxx file path; cxxName: cxx file name; includefile: header file in include statement;name2include: The file path corresponding to the header file name
     * @Return: String: Find out the content of the header file with the same name
     */
    private String getSameHeaderFile(String cxxFilePath, String cxxName, List<String> includefile,
        Map<String, Set<String>> name2include) {

        String sameNameHeaderFileStrAll = "";
        if (includefile.size() > 0) {

            Set<String> sameNameHeaderFile = new HashSet<>();
            for (String headerName : includefile) {
                // cxxName always has an extension here, since check only accepts .c, .cpp and .cc
                // files. "foo.cpp" gives "foo".
                String cxxNameMod = cxxName.substring(0, cxxName.lastIndexOf("."));
                String headerNameMod = "";
                // An include without a dot is compared as a whole, so "foo" matches "foo.c".
                if (headerName.contains(".")) {
                    headerNameMod = headerName.substring(0, headerName.lastIndexOf("."));
                } else {
                    headerNameMod = headerName;
                }
                if (cxxNameMod.equals(headerNameMod)) {
                    sameNameHeaderFile.add(headerName);
                }
            }
            includefile.removeAll(sameNameHeaderFile);
            sameNameHeaderFileStrAll =
                sameNameHeaderFileCheck(sameNameHeaderFile, name2include, cxxFilePath, includefile);
        }
        return sameNameHeaderFileStrAll;

    }

    /**
     * @Description pick up header files with same name in header file of cxx.
     * @Param sameNameHeaderFile: the same header name with cxx; name2include: The file path corresponding to the header file name;
     * cxxFilePath: cxx file path;includefile: the header file in the cxx file
     * @Return: String
     */
    private String sameNameHeaderFileCheck(Set<String> sameNameHeaderFile, Map<String, Set<String>> name2include,
        String cxxFilePath, List<String> includefile) {
        String sameNameHeaderFileStrAll = "";
        for (String sameNameHeaderFileName : sameNameHeaderFile) {

            if (!name2include.containsKey(sameNameHeaderFileName)) {
                continue;
            }
            String headerFilePath = getMostlikelyHeaderFile(cxxFilePath, name2include.get(sameNameHeaderFileName));
            PreprocessedFile sameNameHeaderFilePre = null;
            String sameNameHeaderFileStr = null;
            try {
                sameNameHeaderFilePre = readFileToPreFile(headerFilePath);
                sameNameHeaderFileStr = sameNameHeaderFilePre.getFileContent();
            } catch (IOException e) {
                logger.error("creat preprocessedFile error .FilePath : " + headerFilePath);
            }

            if (sameNameHeaderFilePre == null || sameNameHeaderFileStr == null) {
                continue;
            }
            IASTTranslationUnit headerFileTu =
                CxxCodeAnalyzer.createTranslationUnit(headerFilePath, FilenameUtils.getExtension(headerFilePath),
                    sameNameHeaderFilePre.getFileContent(), sameNameHeaderFilePre.getHasExternC());
            // delete the part in thr same name header file and get the include header
                List<String> sameNameHeaderFileInclude = getIncludeFileFromTu(headerFileTu);
                IASTComment[] headerFileComments = headerFileTu.getComments();
                if (headerFileComments.length > 0) {
                    //delete *all* the comments line int the headerFile except the one start with falg#
                    sameNameHeaderFileStr = dealHeaderFileComments(sameNameHeaderFileStr,headerFileComments);
                }
                sameNameHeaderFileStrAll = sameNameHeaderFileStrAll + sameNameHeaderFileStr ;
                // Headers included by the same-name header are checked as if the source included
                // them directly.
                includefile.addAll(sameNameHeaderFileInclude);
        }
        return sameNameHeaderFileStrAll;
    }



    /**
     * deal the comments in the head file exept the begin with flag#
     * @param sameNameHeaderFileStr the head file content
     * @param headerFileComments all the comments in the head file
     * @return comments deleted header file content
     */
    private String dealHeaderFileComments(String sameNameHeaderFileStr,IASTComment[] headerFileComments) {
        String sameNameHeaderFileStrWithoutComments = sameNameHeaderFileStr;
        for (int i = 0; i < headerFileComments.length; i++) {
            String comments = headerFileComments[i].toString();
            // Comments starting with "//flag#" are the original #if/#elif text saved by
            // readFileToPreFile. Keeping them leaves the macro names in those conditions inside
            // the text searched for uses.
            if (!comments.startsWith("//flag#")) {
                sameNameHeaderFileStrWithoutComments = deleteSubString(sameNameHeaderFileStrWithoutComments, comments);

            }
        }
        return sameNameHeaderFileStrWithoutComments;
    }
    /**
     * @Description delete sub string in a long string
     * @Param str1: long string to delete sub string;  str2: sub string to delete
     * @Return: String: delete sub string long string
     */
    private String deleteSubString(String str1, String str2) {
        StringBuffer sb = new StringBuffer(str1);
        int index;
        // The search restarts from the start after each deletion, so an occurrence formed by
        // joining the text around a removed one is removed too.
        while ((index = sb.indexOf(str2)) !=-1) {
            sb.delete(index,index+str2.length());
        }
        return sb.toString();
    }



    /**
     * @Description The path of the closest header file close to the source file
     * @Param cxxFileName: cxx file path; headerFileNameFilePath: All paths that conform to the original header file name
     * @Return: String: The path of the closest header file close to the source file
     */
    private String getMostlikelyHeaderFile(String CxxPath, Set<String> includeFilePathSet) {
        //If there is only one, return
        if (includeFilePathSet.size() == 1) {
            // With a single candidate there is nothing to rank, so it is returned at once.
            for (String includeFilePath : includeFilePathSet){
                return includeFilePath;
            }
        }
        // Split into path and filename
        String[] cxxFileNameAndFolder = getFileNameAndDirectory(CxxPath);
        String cxxfileFolder = cxxFileNameAndFolder[1];
		// calculate the closest path
        TreeMap<Integer, String> map = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer obj1, Integer obj2) {
                // The comparator is reversed so that firstKey() is the highest similarity score.
                return obj2.compareTo(obj1);
            }
        });

       List <String> all = new ArrayList<>();
        for (String includeFilePath : includeFilePathSet) {
            String[] headerFileNameAndFolder = getFileNameAndDirectory(includeFilePath);
            String headerFileFolder = headerFileNameAndFolder[1];
            // in same folder
            if (cxxfileFolder.equals(headerFileFolder)) {
                // A header in the source's own folder wins outright, without scoring the rest.
                return includeFilePath;
            }
            // Paths with equal scores overwrite each other. Which one is kept depends on the
            // iteration order of the HashSet.
            map.put(filePathSimilarity(cxxfileFolder, headerFileFolder), includeFilePath);
            all.add(includeFilePath);
        }
        return map.get(map.firstKey());
    }

    /**
     * @Description Split a complete path into file path and file name
     * @Param -filePath: file path
     * @Return: String[]: array of file path and file name
     */
    private String[] getFileNameAndDirectory(String filePath) {
        // Normalizing removes "." and ".." segments so folder strings compare equal for the same
        // folder. A path with no parent gets an empty folder.
        Path path = Paths.get(filePath).normalize();
        String fileName = path.getFileName().toString();
        String directory = "";
        if (path.getParent() != null) {
            directory = path.getParent().normalize().toString();
        }

        return new String[] {fileName, directory};
    }

    /**
     * @Description calculate the similarity  of string
     * @Param aStr from cxx path;bStr from header file path;
     * @Return: int: the numble of fileSeparator
     */
    private int filePathSimilarity(String aStr, String bStr) {
        String separator = System.getProperty("file.separator");
        List<String> aLs = strSplitbyIndexof(aStr,separator);
        List<String> bLs = strSplitbyIndexof(bStr,separator);
        int len1=aLs.size(),len2=bLs.size();
        int lim = Math.min(len1,len2);
        int max=Math.max(len1,len2);
        int index=0;
        while(index<lim){
            String c1 = aLs.get(index);
            String c2 = bLs.get(index);
            if(!c1.equals(c2)) {
                return index  ;
            }
            index++;
        }
        // The source folder is a full prefix of the header folder, so the header sits below it.
        // The result is 100 minus the deeper depth, which ranks it above any partial match and
        // shallower folders higher: "src/mod" with "src/mod/inc" gives 97, with "src/mod/inc/x"
        // gives 96, and with "src/other" gives 1.
        if(index >= len1){
            return 100-max;

        }
        return index  ;
    }

    /**
     * @Description Split a complete path into filePath and file name
     * @Param str which to splite;delim splite symbol
     * @Return: List<String>: String of splite complete path
     */
    private List<String> strSplitbyIndexof(String str, String delim) {

        List<String> stringList = new ArrayList<>();
        int len = delim.length();

        while (true) {
            int index = str.indexOf(delim);

            // Only a blank final piece is dropped. Empty pieces before a separator are kept, so
            // "/a/b" splits into "", "a", "b".
            if (index < 0) {
                if (!isEmpty(str)) {
                    stringList.add(str);
                }

                return stringList;
            }
            String substring = str.substring(0, index);
            stringList.add(substring);
            str = str.substring(index + len);
        }

    }

    /**
     * @Description judge whether text is null or blank
     * @Param text:judged data
     * @Return: boolean: text is null or blank or not
     */
    private boolean isEmpty(String text) {
        if (text == null) {
            return true;
        }
        return text.trim().isEmpty();
    }

    /**
     * @Description replace the include file string as header file in project file list
     * @Param tu: tree of cxxFile
     * @Return: List<String>: a list which contain header file in the cxx file
     */
    private List<String> getIncludeFileFromTu(IASTTranslationUnit tu) {
        List<String> includeLs = new ArrayList<>();
        IASTPreprocessorIncludeStatement[] includeStatements = tu.getIncludeDirectives();
        for (IASTPreprocessorIncludeStatement iastPreprocessorIncludeStatement : includeStatements) {
            String includeStatement = iastPreprocessorIncludeStatement.toString();
            String includeStr = null;
            // The include text is stripped of the directive, quotes and angle brackets: #include
            // "foo.h" and #include <foo.h> both give foo.h.
            if (includeStatement.contains("#include")) {
                includeStr = includeStatement.replaceAll("#include", "").replaceAll("\"", "").replaceAll("<", "")
                    .replaceAll(">", "");
            } else if (includeStatement.contains("include")) {
                includeStr = includeStatement.replaceFirst("#?\\s*include", "").replaceAll("\"", "").replaceAll("<", "")
                    .replaceAll(">", "");
            }
            if (includeStr != null) {
                includeStr = includeStr.trim();
                includeLs.add(includeStr);
            }
        }
        return includeLs;
    }

    /**
     * @Description preprocess cxx file
     * @Param filePath: Cxx file path
     * @Return: PreprocessedFile
     * @Throws: IOException
     */
    public static PreprocessedFile readFileToPreFile(String filePath) throws IOException {
        /* to indicate if prefile, cpp file and c file have "extern "C"" */
        boolean hasExternC = false;
        // A blank path returns empty content without touching the file system.
        if (StringUtils.isBlank(filePath)) {
            logger.warn("File path to be read is null");
            return new PreprocessedFile(hasExternC, "");
        }

        StringBuilder fileData = new StringBuilder(1000);
        byte[] bytes = Files.readAllBytes(Paths.get(filePath));
        // Carriage returns are removed so that CRLF files split into the same lines as LF files.
        String con = new String(bytes, FileUtils.detectCharset(filePath)).replace("\r", "");
        String lineContentTrim = "";
        boolean previousMultiLineFlag = false;
        StringBuilder tmp = new StringBuilder(1000);
        for (String lineContent : con.split("\n")) {
            // A byte order mark is removed only when it starts the line.
            if (lineContent.startsWith("\uFEFF")) { // 删除BOM
                lineContent = lineContent.replace("\uFEFF", "");
            }
            lineContentTrim = lineContent.trim();
            // deal with #if
            if (preProcessIfPattern.matcher(lineContentTrim).find()) {
                if (lineContentTrim.endsWith("\\")) {
                    previousMultiLineFlag = true;
                    // Every #if, #ifdef and #ifndef (the pattern only requires "#" plus "if")
                    // becomes "#if 1" so that the parser takes all branches. The original text is
                    // kept as a trailing comment: "#ifdef FOO" turns into "#if 1 //flag#ifdef
                    // FOO".
                    tmp.append("#if 1 //flag" + lineContentTrim);
                    lineContent = "";
                } else {
                    lineContent = "#if 1 //flag" + lineContentTrim;
                }
            }
            // deal with #elif
            if (preProcessElifPattern.matcher(lineContentTrim).find()) {
                if (lineContentTrim.endsWith("\\")) {
                    previousMultiLineFlag = true;
                    tmp.append("#elif 1 //flag" + lineContentTrim);
                    lineContent = "";
                } else {
                    lineContent = "#elif 1 //flag" + lineContentTrim;
                }
            }

            // if the “#if”/"#elif" is a multiline,record by tmp until the line does not end with '\'
            // deal with multiline
            if (previousMultiLineFlag) {
                // After a continued #if/#elif line, each continuation line is added to tmp and
                // replaced by an empty line. The joined text is emitted on the first line without
                // a trailing backslash, so the output keeps one line per input line.
                if (lineContentTrim.endsWith("\\")) {
                    tmp.append(lineContentTrim);
                    lineContent = "";
                } else {
                    previousMultiLineFlag = false;
                    lineContent = tmp.toString();
                    tmp.setLength(0);
                }
            }

            // use to to distinguish C file or CPP file
            if (!hasExternC && lineContentTrim.startsWith("extern \"C\"")
                || lineContent.trim().startsWith("extern \"c\"")) {
                // Once set, the flag stays true for the rest of the file. It is passed on so that
                // the header is parsed in the right language mode.
                hasExternC = true;
            }

            // Exactly one newline is appended per input line, which keeps the line count of the
            // preprocessed text equal to the file's.
            fileData.append(lineContent + "\n");
        }
        return new PreprocessedFile(hasExternC, fileData.toString());
    }

    /**
     * @Description get all the item names declared in the tu ASTTree
     * @Param tu: tree;
     * @Return: Set<String>: the names of the items
     */
    private Set<String> getNeed(IASTTranslationUnit tu) {
        Map<String, Set<IASTNode>> setForTarget = new HashMap<>();
        // All seven kinds are always put in the map, even when their sets are empty.
        visitor(tu.getTranslationUnit(), setForTarget);
        Set<String> needAnalysisSet = new HashSet<>();
        needAnalysisSet.addAll(getMacroDefinitionsFromTu(tu));
        needAnalysisSet.addAll(getStructNameFromTu(setForTarget));
        needAnalysisSet.addAll(getEnumNameFromTu(setForTarget));
        needAnalysisSet.addAll(getFunctionNameFromTu(setForTarget));
        needAnalysisSet.addAll(getClassNameFromTu(setForTarget));
        needAnalysisSet.addAll(getNamespaceFromTu(setForTarget));//namespace
        needAnalysisSet.addAll(getReusingFromTu(setForTarget));//reusing
        needAnalysisSet.addAll(getTypeNameFromTu(setForTarget));//type
        return needAnalysisSet;
    }

    /**
     * @Description get object-style Macro names from the ASTTree
     * @Param tu: ASTTree;
     * @Return: Set<String>: The set of marco name in the ASTTree
     */
    private Set<String> getMacroDefinitionsFromTu(IASTTranslationUnit tu) {
        Set<String> macroDefinitionsLs = new HashSet<>();
        IASTPreprocessorMacroDefinition[] macroDefinitions = tu.getMacroDefinitions();
        for (int i = 0; i < macroDefinitions.length; i++) {

            // Only object-style macros are collected. Function-like macros add no names.
            if (macroDefinitions[i] instanceof IASTPreprocessorObjectStyleMacroDefinition) {

                IASTPreprocessorObjectStyleMacroDefinition macroDef =
                    (IASTPreprocessorObjectStyleMacroDefinition)macroDefinitions[i];
                String macroName = macroDef.getName().toString();
                macroDefinitionsLs.add(macroName);

            }
        }
        return macroDefinitionsLs;
    }

    /**
     * @Description get Struct name from the ASTTree
     * @Param setForTargetstruct: struct name in the ASTTree
     * @Return: Set<String>: The set of struct name in the ASTTree
     */
    private Set<String> getStructNameFromTu(Map<String, Set<IASTNode>> setForTarget) {
        Set<String> needNameLs = new HashSet<>();
        if (setForTarget.get("struct") == null) {
            return needNameLs;
        }
        for (IASTNode targetNode : setForTarget.get("struct")) {
            IASTSimpleDeclaration cppSimpleDec = (IASTSimpleDeclaration)targetNode;
            List<String> structReName = new ArrayList<>();
            // situation one declara variable
            IASTDeclarator[] iastDeclarators = cppSimpleDec.getDeclarators();
            // because the function "getName" is in IASTDeclarator object
            for (IASTDeclarator iastDeclarator : iastDeclarators) {
                IASTDeclarator cppDeclarator = iastDeclarator;
                structReName.add(cppDeclarator.getName().toString());
            }
            // situation two declara struct
            String structNameStrOr = cppSimpleDec.getDeclSpecifier().toString();
            // Only the text after the last space of the specifier's string form is kept as the
            // struct name.
            String structNameStr = structNameStrOr.substring(structNameStrOr.lastIndexOf(" ") + 1,
                structNameStrOr.length());
            structReName.add(structNameStr);

            needNameLs.addAll(structReName);
        }
        return needNameLs;
    }

    /**
     * @Description get the enum name from the ASTTree
     * @Param setForTargetenum: enum name in the ASTTree
     * @Return: Set<String>: The set of enum name in the ASTTree
     */
    private Set<String> getEnumNameFromTu(Map<String, Set<IASTNode>> setForTarget) {
        Set<String> needNameLs = new HashSet<>();
        if (setForTarget.get("enum") == null) {
            return needNameLs;
        }
        for (IASTNode targetNode : setForTarget.get("enum")) {
            IASTSimpleDeclaration cppSimpleDec = (IASTSimpleDeclaration)targetNode;
            Set<String> enumReName = new HashSet<>();
            IASTDeclarator[] iastDeclarators = cppSimpleDec.getDeclarators();
            for (IASTDeclarator iastDeclarator : iastDeclarators) {
                IASTDeclarator cppDeclarator = iastDeclarator;
                enumReName.add(cppDeclarator.getName().toString());
            }
            IASTEnumerationSpecifier cppEnum = (IASTEnumerationSpecifier)cppSimpleDec.getDeclSpecifier();
            Set<String> enumLs = new HashSet<>();
            for (IASTEnumerationSpecifier.IASTEnumerator iastEnum : cppEnum.getEnumerators()) {
                enumLs.add(iastEnum.getName().toString());
            }
            // The enum's own name, every enumerator and every variable declared with it all count
            // as uses of the header.
            if (!cppEnum.getName().toString().isEmpty()) {
                needNameLs.add(cppEnum.getName().toString());
            }
            needNameLs.addAll(enumReName);
            needNameLs.addAll(enumLs);
        }
        return needNameLs;
    }

    /**
     * @Description get function name from the ASTTree
     * @Param setForTargetfunc: function name in the ASTTree
     * @Return: Set<String>: The set of function name in the ASTTree
     */
    private Set<String> getFunctionNameFromTu(Map<String, Set<IASTNode>> setForTarget) {
        Set<String> needNameLs = new HashSet<>();
        if (setForTarget.get("function") == null) {
            return needNameLs;
        }
        for (IASTNode targetNode : setForTarget.get("function")) {
            IASTFunctionDeclarator cppSimpleDec = (IASTFunctionDeclarator)targetNode;
            String functionName = "";
            // the name may be missing, so check for null
            IASTName iastName = cppSimpleDec.getName();
            if (iastName == null) {
                continue;
            }
            // An empty name means the declarator is parenthesized, and the name is held by the
            // nested declarator.
            if (iastName.toCharArray().length == 0) {
                IASTDeclarator declarator = cppSimpleDec.getNestedDeclarator();
                if (declarator == null) {
                    continue;
                }
                functionName = declarator.getName().toString();
            } else {
                functionName = iastName.toString();
            }
            needNameLs.add(functionName);
        }
        return needNameLs;
    }

    /**
     * @Description get class name name from the ASTTree
     * @Param setForTargetClass: class name in the ASTTree
     * @Return: Set<String>: The set of class name in the ASTTree
     */
    private Set<String> getClassNameFromTu(Map<String, Set<IASTNode>> setForTarget) {
        Set<String> needNameLs = new HashSet<>();
        if (setForTarget.get("class") == null) {
            return needNameLs;
        }
        for (IASTNode targetNode : setForTarget.get("class")) {
            IASTCompositeTypeSpecifier cppSimpleDec = (IASTCompositeTypeSpecifier)targetNode;
            needNameLs.add(cppSimpleDec.getName().toString());
        }
        return needNameLs;
    }

    /**
     * @Description get namespace from the ASTTree
     * @Param setForTargetNamespace :namespace name in the ASTTree
     * @Return: Set<String>: The set of namespace name in the ASTTree
     */
    private Set<String> getNamespaceFromTu(Map<String, Set<IASTNode>> setForTarget) {
        Set<String> needNameLs = new HashSet<>();
        if (setForTarget.get("namespace") == null) {
            return needNameLs;
        }
        for (IASTNode targetNode : setForTarget.get("namespace")) {

            ICPPASTNamespaceDefinition cppSimpleDec = (ICPPASTNamespaceDefinition)targetNode;
            needNameLs.add(cppSimpleDec.getName().toString());
        }
        return needNameLs;
    }

    /**
     * @Description get reusing from the ASTTree
     * @Param setForTargetReusing :reusing name in the ASTTree
     * @Return: Set<String>: The set of reusing name in the ASTTree
     */
    private Set<String> getReusingFromTu(Map<String, Set<IASTNode>> setForTarget) {
        Set<String> needNameLs = new HashSet<>();
        if (setForTarget.get("reusing") == null) {
            return needNameLs;
        }
        for (IASTNode targetNode : setForTarget.get("reusing")) {

            ICPPASTAliasDeclaration cppSimpleDec = (ICPPASTAliasDeclaration)targetNode;
            // The alias name (the left side of "using X = ...") is what the source must mention.
            needNameLs.add(cppSimpleDec.getAlias().toString());
        }
        return needNameLs;
    }

    /**
     * @Description get type name from the ASTTree
     * @Param setForTargetType :type name in the ASTTree
     * @Return: Set<String>: The set of type name in the ASTTree
     */
    private Set<String> getTypeNameFromTu(Map<String, Set<IASTNode>> setForTarget) {
        Set<String> needNameLs = new HashSet<>();
        if (setForTarget.get("type") == null) {
            return needNameLs;
        }
        for (IASTNode targetNode : setForTarget.get("type")) {
            // Only simple declarations carry declarators to take names from.
            if (targetNode instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration cppNode = (IASTSimpleDeclaration)targetNode;
                IASTDeclarator[] cppNodeDec = cppNode.getDeclarators();
                for (IASTDeclarator declarator : cppNodeDec) {
                    needNameLs.add(declarator.getName().toString());
                }

            }
        }
        return needNameLs;
    }

    /**
     * @Description find the ASTNode and classification
     * @Param tu: ASTTree;setForTargetenum: enum name in the ASTTree;setForTargetstruct: struct name in the ASTTree
     * @Param setForTargetReusing :Reusing name in the ASTTree;setForTargetClass :Class name in the ASTTree
     * @Param setForTargetType :Type name in the ASTTree;setForTargetfunc :Func name in the ASTTree
     * @Param setForTargetNamespace :Namespace name in the ASTTree
     * @Return: void
     */
    private void visitor(IASTTranslationUnit tu, Map<String, Set<IASTNode>> setForTarget) {
        Set<IASTNode> setForTargetEnum = new HashSet<>();
        Set<IASTNode> setForTargetstruct = new HashSet<>();
        Set<IASTNode> setForTargetReusing = new HashSet<>();
        Set<IASTNode> setForTargetClass = new HashSet<>();
        Set<IASTNode> setForTargetType = new HashSet<>();
        Set<IASTNode> setForTargetfunc = new HashSet<>();
        Set<IASTNode> setForTargetNamespace = new HashSet<>();

        visitDeclaration(tu, setForTargetEnum, setForTargetstruct, setForTargetReusing, setForTargetClass,
            setForTargetType, setForTargetfunc, setForTargetNamespace);

        setForTarget.put("struct", setForTargetstruct);
        setForTarget.put("enum", setForTargetEnum);
        setForTarget.put("class", setForTargetClass);
        setForTarget.put("reusing", setForTargetReusing);
        setForTarget.put("type", setForTargetType);
        setForTarget.put("function", setForTargetfunc);
        setForTarget.put("namespace", setForTargetNamespace);
    }

    /**
     * @Description find the ASTNode and classification
     * @Param tu: ASTTree;setForTargetenum: enum name in the ASTTree;setForTargetstruct: struct name in the ASTTree
     * @Param setForTargetReusing :Reusing name in the ASTTree;setForTargetClass :Class name in the ASTTree
     * @Param setForTargetType :Type name in the ASTTree;setForTargetfunc :Func name in the ASTTree
     * @Param setForTargetNamespace :Namespace name in the ASTTree
     * @Return: void
     */
    private void visitDeclaration(IASTTranslationUnit tu, Set<IASTNode> setForTargetEnum,
        Set<IASTNode> setForTargetstruct, Set<IASTNode> setForTargetReusing, Set<IASTNode> setForTargetClass,
        Set<IASTNode> setForTargetType, Set<IASTNode> setForTargetfunc, Set<IASTNode> setForTargetNamespace) {
        tu.accept(new ASTVisitor() {
            {
                // Declarators must be visited to catch function declarators, and namespaces must
                // be visited to reach the namespace callback.
                shouldVisitDeclarations = true;
                shouldVisitDeclarators = true;
                shouldVisitNamespaces = true;
            }

            @Override
            public int visit(IASTDeclaration node) {
                if (node instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration cppSimpleDec = (IASTSimpleDeclaration)node;
                    // Enum declarations are stored as the whole simple declaration, so
                    // getEnumNameFromTu can read both the specifier and the declarators.
                    if (cppSimpleDec.getDeclSpecifier() instanceof IASTEnumerationSpecifier) {
                        setForTargetEnum.add(node);
                        return PROCESS_CONTINUE;
                    }

                    if (cppSimpleDec.getDeclSpecifier() instanceof IASTCompositeTypeSpecifier) {
                        IASTCompositeTypeSpecifier compositeTypeSpec =
                            (IASTCompositeTypeSpecifier)cppSimpleDec.getDeclSpecifier();
                        // In CDT, key 1 is k_struct. Unions and classes fall through to the C++
                        // composite check below.
                        if (compositeTypeSpec.getKey() == 1) {
                            setForTargetstruct.add(node);
                            return PROCESS_CONTINUE;
                        }
                    }

                    // This must stay after the struct check, because a C++ struct is also an
                    // ICPPASTCompositeTypeSpecifier. The specifier, not the declaration, is stored
                    // here, which is what getClassNameFromTu casts to.
                    if (cppSimpleDec.getDeclSpecifier() instanceof ICPPASTCompositeTypeSpecifier) {
                        setForTargetClass.add(cppSimpleDec.getDeclSpecifier());
                        return PROCESS_CONTINUE;
                    }

                    // Typedefs and variables whose type is named, built in or elaborated land
                    // here. Only their declarator names are collected later.
                    if (cppSimpleDec.getDeclSpecifier() instanceof ICPPASTNamedTypeSpecifier
                        || cppSimpleDec.getDeclSpecifier() instanceof IASTSimpleDeclSpecifier
                        || cppSimpleDec.getDeclSpecifier() instanceof IASTElaboratedTypeSpecifier) {
                        setForTargetType.add(node);

                        return PROCESS_CONTINUE;
                    }
                }
                // An alias is checked after the simple-declaration cases, since it is not a simple
                // declaration.
                if (node instanceof ICPPASTAliasDeclaration) {
                    setForTargetReusing.add(node);
                    return PROCESS_CONTINUE;
                }

                return super.visit(node);
            }

            @Override
            public int visit(IASTDeclarator node) {

                // Every function declarator is collected, whether it is a prototype or a
                // definition.
                if (node instanceof IASTFunctionDeclarator) {
                    setForTargetfunc.add(node);
                    return PROCESS_CONTINUE;
                }
                return super.visit(node);

            }

            @Override
            public int visit(ICPPASTNamespaceDefinition node) {
                // Returning PROCESS_CONTINUE still visits the namespace body, so its declarations
                // are collected too.
                setForTargetNamespace.add(node);
                return PROCESS_CONTINUE;
            }
        });
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {

        // Defects are saved by check and then read back for this file.
        this.check(fileModel);

        return this.getCurrentFileDefectInstances();
    }

    /**
     * @Description To add header file check mode
     * @Param Non
     * @Return: FixerInfo
     */
    @Override
    public FixerInfo getFixerInfo() {
        // set information about the plugin
        if (fixerInfo == null) {
            // Created once and reused. Its description also starts every defect message.
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_HEARDER_FILE_NO_USE;
            info.description = "Do not include unnecessary header files.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
