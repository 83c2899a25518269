/*
 * Finds code symbols in an IntelliJ project by name and turns each PSI element into a SymbolInfo
 * holding its name, mapped type, paths, 1-based line range and a JSON jump location. Name search
 * walks the Goto Symbol model's names and keeps those that contain the query, ignoring case. It
 * ranks the results and stores the whole sorted list in static fields, so later pages of the same
 * query reuse it. Per-language work goes to Java, Kotlin or Python support, chosen by IDE kind and
 * file extension: symbol type, enclosing method, a file's symbols and content text. Other helpers
 * find an element from a path and offset, list a symbol's references with their surrounding method
 * or line, and open the editor at an offset.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.code.spirit.language.KotlinLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.model.SymbolInfo;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.util.gotoByName.ChooseByNameModel;
import com.intellij.ide.util.gotoByName.GotoSymbolModel2;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jsoup.internal.StringUtil;

public class SymbolsSearchUtil {
    /**
     * Maps raw element-type strings to shared kinds; a type that is not a key passes through
     * unchanged, because getSymbolInfoByPsiElement reads it with getOrDefault.
     */
    static final Map<String, String> SYMBOL_TYPE_MAP =
            Map.of("Py:TARGET_EXPRESSION", "FIELD",
                    "Py:CLASS_DECLARATION", "CLASS",
                    "Py:FUNCTION_DECLARATION", "FUNCTION",
                    "FUN", "FUNCTION",
                    "PROPERTY", "VARIABLE"
            );
    /**
     * Last full sorted result, valid for the query in searchNameCache and the project base path in
     * searchProjectCache; these are static, so one cache is shared by every project and caller.
     */
    static List<SymbolInfo> allInfoListCache = new ArrayList<>();
    static String searchNameCache;
    static String searchProjectCache;

    /**
     * Returns the total match count with one page of the sorted list. For example, pageNum 3 and
     * pageSize 20 give offset 40, so items 41 to 60, or fewer or none when the list is shorter. If
     * either argument is null, the whole list is returned.
     */
    public static Pair<Integer, List<SymbolInfo>> getSymbolInfoByName(Integer pageNum, Integer pageSize,
                                                                      String name, String searchType,
                                                                      @NotNull Project project) {
        // The caller's original pageNum decides cache reuse here, before inputSearch resets it to
        // 1 below.
        List<SymbolInfo> allInfoList = getAllSearchSymbolList(pageNum, name, project);
        if (pageNum != null && pageSize != null) {
            if ("inputSearch".equals(searchType)) {
                pageNum = 1;
            }
            // Pages are 1-based; a pageNum of 0 would give a negative offset, which skip rejects.
            int offset = (pageNum - 1) * pageSize;
            List<SymbolInfo> list = allInfoList.stream().skip(offset).limit(pageSize).collect(Collectors.toList());
            return Pair.create(allInfoList.size(), list);
        }
        return Pair.create(allInfoList.size(), allInfoList);
    }

    public static List<SymbolInfo> getAllSearchSymbolList(Integer pageNum, String name, Project project) {
        ChooseByNameModel model = new GotoSymbolModel2(project);
        String[] symbolNames = model.getNames(false);
        // name must be non-null, since it is lowercased and compared directly.
        String lowerName = name.toLowerCase(Locale.ROOT);

        List<PsiElement> symbolResults = new ArrayList<>();
        List<SymbolInfo> allInfoList = new ArrayList<>();
        // The cache is reused only for the same name and project and a page after the first. Page 1
        // or a null page always rebuilds the cache, so a new search starts from fresh results.
        String projectKey = project.getBasePath();
        if (name.equals(searchNameCache) && Objects.equals(projectKey, searchProjectCache)
                && pageNum != null && pageNum > 1) {
            return allInfoListCache;
        }
        searchNameCache = name;
        searchProjectCache = projectKey;

        for (String symbolName : symbolNames) {
            // Case-insensitive substring match: the query "map" keeps "HashMap", "Mapper" and
            // "map".
            if (symbolName.toLowerCase(Locale.ROOT).contains(lowerName)) {
                // Each matching name can resolve to several elements; items that are not PSI
                // elements are dropped below.
                Object[] items = model.getElementsByName(symbolName, false, name);
                for (Object item : items) {
                    if (item instanceof PsiElement) {
                        symbolResults.add((PsiElement) item);
                    }
                }
            }
        }

        // exact matches first, then case-insensitive and prefix matches, then the rest; ties ordered by name
        Stream<SymbolInfo> allResultStream = symbolResults.stream()
                .map(psiElement -> getSymbolInfoByPsiElement(psiElement, project)).filter(Objects::nonNull)
                .sorted(Comparator.comparing((SymbolInfo item) -> {
                    // Worked example for the query "Map": "Map" ranks 0, "map" 1, "MapUtil" 2,
                    // "mapper" 3, "HashMap" 4. The name is never null here, because blank-named
                    // elements were filtered out earlier.
                    String symbolName = item.getSymbolName();
                    String symbolNameLowerCase = symbolName.toLowerCase(Locale.ROOT);
                    if (name.equals(symbolName)) {
                        return 0;
                    } else if (lowerName.equals(symbolNameLowerCase)) {
                        return 1;
                    } else if (symbolName.startsWith(name)) {
                        return 2;
                    } else if (symbolNameLowerCase.startsWith(lowerName)) {
                        return 3;
                    } else {
                        return 4;
                    }
                }).thenComparing(SymbolInfo::getSymbolName));
        // The list returned is the same object that is stored in the cache, so a caller that
        // changes it also changes later cached pages.
        allInfoList = allResultStream.collect(Collectors.toList());
        allInfoListCache = allInfoList;
        return allInfoList;
    }

    /**
     * Builds a suggestion list with no query. It takes the first 10 opened files from
     * FileContextService and expands each into its symbols through the language support. It stops
     * after 10 elements before converting them, so elements that fail conversion leave the result
     * shorter than 10.
     */
    public static List<SymbolInfo> getDefaultSymbolList(@NotNull Project project) {
        Pair<Integer, List<FileSearchInfo>> openedFiles =
                FileContextService.getInstance(project).getCurrentOpenedFilesByOffset(0, 10, FileSearchType.FILE);
        List<FileSearchInfo> fileInfoList = openedFiles.getSecond();
        List<SymbolInfo> allInfoList =
                fileInfoList.stream().map(info -> getPsiFileByPath(info.getAbsolutePath(), project))
                        .filter(Objects::nonNull).map(SymbolsSearchUtil::getPsiElementListByFile)
                        .flatMap(Collection::stream).limit(10)
                        .map(psiElement -> getSymbolInfoByPsiElement(psiElement, project)).filter(Objects::nonNull)
                        .collect(Collectors.toList());
        return allInfoList;
    }

    /**
     * Returns null for an element that is unnamed, has a blank name, has no AST node on itself or
     * its navigation element, or has no containing file. Otherwise every field is filled, with
     * null paths or -1 lines where they cannot be found.
     */
    public static SymbolInfo getSymbolInfoByPsiElement(PsiElement psiElement, @NotNull Project project) {
        if (!(psiElement instanceof PsiNamedElement)) {
            return null;
        }
        String symbolName = ((PsiNamedElement) psiElement).getName();
        if (StringUtil.isBlank(symbolName)) {
            return null;
        }
        ASTNode node = psiElement.getNode();
        // With no AST node of its own, the element's navigation element supplies one; the name
        // still comes from the original element.
        if (node == null) {
            PsiElement navigationElement = psiElement.getNavigationElement();
            if (navigationElement == null || navigationElement.getNode() == null) {
                return null;
            }
            node = navigationElement.getNode();
        }
        String originType = getSymbolTypeByASTNode(node, psiElement);
        // Example: a Python function with raw type "Py:FUNCTION_DECLARATION" becomes symbolType
        // "FUNCTION", while originType keeps the raw string.
        String symbolType = SYMBOL_TYPE_MAP.getOrDefault(originType, originType);
        String symbolPath = null;
        String absolutePath = null;
        // -1 marks a line that could not be found because there was no document or text range.
        int startLine = -1;
        int endLine = -1;
        JSONObject jumpLocation = new JSONObject();
        PsiFile psiFile = psiElement.getContainingFile();
        if (psiFile == null) {
            return null;
        }
        VirtualFile virtualFile = psiFile.getVirtualFile();
        // A file with no VirtualFile leaves both path fields null.
        if (virtualFile != null) {
            absolutePath = virtualFile.getPath();
            symbolPath = FileUtil.getRelativeFilePath(virtualFile, project);
        }
        Pair<Integer, Integer> lineNumber = getStartAndEndLineNumber(psiElement);
        if (lineNumber.getFirst() != null) {
            startLine = lineNumber.getFirst();
        }
        if (lineNumber.getSecond() != null) {
            endLine = lineNumber.getSecond();
        }
        // The jump offset is the element's text offset, which is the form getPsiElementByOffset
        // and navigateToSymbol take.
        jumpLocation.put("offset", psiElement.getTextOffset());
        jumpLocation.put("symbol_content", getContentByPsiElement(psiElement));
        return SymbolInfo.builder()
                .symbolName(symbolName)
                .symbolType(symbolType)
                .originType(originType)
                .symbolPath(symbolPath)
                .absolutePath(absolutePath)
                .startLine(startLine)
                .endLine(endLine)
                .jumpLocation(jumpLocation)
                .build();
    }

    public static Pair<Integer, Integer> getStartAndEndLineNumber(PsiElement psiElement) {
        Pair<Integer, Integer> emptyResult = new Pair<>(null, null);
        PsiFile file = psiElement.getContainingFile();
        if (file == null) {
            return emptyResult;
        }
        Document document = file.getViewProvider().getDocument();
        TextRange textRange = psiElement.getTextRange();
        if (document == null || textRange == null) {
            return emptyResult;
        }
        return new Pair<>(document.getLineNumber(textRange.getStartOffset()) + 1,
                document.getLineNumber(textRange.getEndOffset()) + 1);
    }

    /**
     * Finds every reference under an EmptyProgressIndicator supplied through runProcess. Each
     * usage records the file name and the line range of the enclosing method, or of the reference
     * itself when no method is found. Its content is the method text, or else the full first line
     * of the reference.
     */
    public static JSONArray getSymbolUsages(PsiElement psiElement) {
        JSONArray list = new JSONArray();
        ProgressIndicator indicator = new EmptyProgressIndicator();
        Collection<PsiReference> references = ProgressManager.getInstance().runProcess(
                () -> ReferencesSearch.search(psiElement).findAll(), indicator);
        for (PsiReference reference : references) {
            JSONObject usage = new JSONObject();
            PsiElement referenceElement = reference.getElement();
            PsiFile file = referenceElement.getContainingFile();
            // References with no file, or with no line range, are skipped rather than reported
            // with partial data.
            if (file == null) {
                continue;
            }
            usage.put("file_name", file.getName());
            PsiElement method = getParentMethod(referenceElement);
            Pair<Integer, Integer> lineNumber = getStartAndEndLineNumber(method == null ? referenceElement : method);
            if (lineNumber.getFirst() == null || lineNumber.getSecond() == null) {
                continue;
            }
            usage.put("start_line", lineNumber.getFirst());
            usage.put("end_line", lineNumber.getSecond());
            if (method != null) {
                usage.put("content", method.getText());
            } else {
                Document document = file.getViewProvider().getDocument();
                // Turns the 1-based line back to the 0-based index that Document expects;
                // start_line 12 reads line index 11.
                int startLineNumber = lineNumber.getFirst() - 1;
                int lineStartOffset = document.getLineStartOffset(startLineNumber);
                int lineEndOffset = document.getLineEndOffset(startLineNumber);
                usage.put("content", document.getText().substring(lineStartOffset, lineEndOffset));
            }
            list.add(usage);
        }
        return list;
    }

    public static PsiFile getPsiFileByPath(String absolutePath, @NotNull Project project) {
        // The string is resolved as a VirtualFileManager URL; null is returned when no file
        // matches or it has no PSI file.
        VirtualFile virtualFile = VirtualFileManager.getInstance().findFileByUrl(absolutePath);
        if (virtualFile == null) {
            return null;
        }
        return PsiManager.getInstance(project).findFile(virtualFile);
    }

    /**
     * Returns the leaf element at the offset in the file at a local path, or null when the file,
     * PSI file or document is missing.
     */
    public static PsiElement getPsiElementByOffset(int offset, String absolutePath, @NotNull Project project) {
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(absolutePath);
        if (virtualFile == null) {
            return null;
        }
        // The PSI lookup runs inside a read action, so this may be called from threads that do not
        // hold the read lock.
        PsiFile psiFile = ApplicationManager.getApplication().runReadAction(
                (Computable<PsiFile>) () -> PsiManager.getInstance(project).findFile(virtualFile));
        if (psiFile == null) {
            return null;
        }
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document == null) {
            return null;
        }
        // Offsets from 0 to the text length inclusive are accepted; at the very end findElementAt
        // can still return null.
        if (offset < 0 || offset > document.getTextLength()) {
            return null;
        }
        return psiFile.findElementAt(offset);
    }

    public static String getContentByPsiElement(PsiElement psiElement) {
        // In PyCharm, Python support builds the content; every other IDE uses the element's full
        // text.
        if (PluginInfoUtils.isPyCharmVersion()) {
            return PythonLanguageSupport.getContentByPsiElement(psiElement);
        }
        return psiElement.getText();
    }

    public static String getSymbolTypeByASTNode(ASTNode node, PsiElement psiElement) {
        PsiFile file = psiElement.getContainingFile();
        // Only .java and .kt files in IDEA get a language-specific type. Everything else,
        // including all PyCharm files, gets the raw element-type string, which SYMBOL_TYPE_MAP
        // then translates.
        if (PluginInfoUtils.isIDEAVersion()) {
            if (file.getName().endsWith(".java")) {
                return JavaLanguageSupport.getSymbolTypeByASTNode(node, psiElement);
            } else if (file.getName().endsWith(".kt")) {
                return KotlinLanguageSupport.getSymbolTypeByASTNode(node, psiElement);
            }
        }
        return node.getElementType().toString();
    }

    public static PsiElement getParentMethod(PsiElement psiElement) {
        PsiFile file = psiElement.getContainingFile();
        if (file == null) {
            return null;
        }
        if (PluginInfoUtils.isIDEAVersion()) {
            if (file.getName().endsWith(".java")) {
                return JavaLanguageSupport.getParentMethod(psiElement);
            } else if (file.getName().endsWith(".kt")) {
                return KotlinLanguageSupport.getParentMethod(psiElement);
            }
        } else if (PluginInfoUtils.isPyCharmVersion()) {
            return PythonLanguageSupport.getParentMethod(psiElement);
        }
        // Null means no supported language matched, and getSymbolUsages then uses the reference
        // element itself.
        return null;
    }

    public static List<PsiElement> getPsiElementListByFile(PsiFile file) {
        if (PluginInfoUtils.isIDEAVersion()) {
            if (file.getName().endsWith(".java")) {
                return JavaLanguageSupport.getPsiElementListByFile(file);
            } else if (file.getName().endsWith(".kt")) {
                return KotlinLanguageSupport.getPsiElementListByFile(file);
            }
        } else if (PluginInfoUtils.isPyCharmVersion()) {
            return PythonLanguageSupport.getPsiElementListByFile(file);
        }
        // Unsupported IDEs or extensions give an empty list, so getDefaultSymbolList skips such
        // files.
        return new ArrayList<>();
    }

    public static void navigateToSymbol(int offset, String absolutePath, @NotNull Project project) {
        PsiElement elementAtOffset = getPsiElementByOffset(offset, absolutePath, project);
        // Nothing opens when the path or offset does not resolve to an element.
        if (elementAtOffset != null) {
            NavigationUtil.openFileWithPsiElement(elementAtOffset, true, true);
        }
    }
}
