package com.huawei.codemate.codecore.preprocessing.xl;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Extractors of cross-file (definition) context by language.
 */
public final class XlExtractorFactory {
    private static final XlExtractorFactory INSTANCE = new XlExtractorFactory();

    private XlExtractorFactory() {
    }

    public static XlExtractorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The extractor of a language; languages without one get an extractor that finds nothing.
     *
     * @param language language id, e.g. "java"
     * @return extractor
     */
    public XlExtractor getExtractor(String language) {
        return new XlExtractor(StringUtils.defaultString(language).toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Finds the definitions that a range of lines of a file uses.
     */
    public static final class XlExtractor {
        private final String language;

        private XlExtractor(String language) {
            this.language = language;
        }

        /**
         * Context of lines startLine..endLine (0-based): for Java, the methods of the file that the
         * enclosing method calls and that call it, one step each way, as JSON.
         *
         * @param project project
         * @param psiFile file
         * @param startLine first line
         * @param endLine last line
         * @param withCallers include callers
         * @param withCallees include callees
         * @param withFields unused by the line-based extraction
         * @param withTypes unused by the line-based extraction
         * @return JSON text {"language","relatedMethods"}; relatedMethods is "" when none are found
         */
        public String getDefinitionContext(Project project, PsiFile psiFile, int startLine, int endLine,
                                           boolean withCallers, boolean withCallees, boolean withFields,
                                           boolean withTypes) {
            JSONObject context = new JSONObject();
            context.put("language", language);
            String related = "";
            VirtualFile file = psiFile == null ? null : psiFile.getVirtualFile();
            if ("java".equals(language) && file != null) {
                related = RelatedMethodExtractToolJava.getRelatedFunctions(project, file.getPath(), startLine + 1,
                        withCallers ? 1 : 0, withCallees ? 1 : 0);
            }
            context.put("relatedMethods", related);
            return context.toJSONString();
        }
    }
}
