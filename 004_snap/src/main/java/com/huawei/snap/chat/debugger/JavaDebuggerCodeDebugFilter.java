/*
 * Recognises Java exceptions in console output and attaches a debug icon inlay to each one;
 * clicking the icon collects the stack trace and the failing method's code into a CodeDebugModel.
 * applyFilter returns a CreateExceptionBreakpointResult for each exception the platform reports,
 * and that result's createInlayRenderer passes the start offset to a DebuggerRender. On a click,
 * DebuggerRender calls createCodeDebugModel. It copies recognised trace lines up to a length cap,
 * then walks the frames to the first one whose class maps to a project file, and extracts the
 * enclosing method, cut down to the send limit. Each file lookup runs as a read action on a pooled
 * thread, and the calling thread waits up to SEARCH_TIMEOUT for it, once per frame tried.
 */
package com.huawei.snap.chat.debugger;

import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.execution.filters.ExceptionInfo;
import com.intellij.execution.filters.ExceptionWorker;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.JvmExceptionOccurrenceFilter;
import com.intellij.execution.impl.InlayProvider;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在JAVA错误日志预览区域增加"debug"小图标.鼠标点击小图标同时发送本次debug已复制日志信息.
 */
public class JavaDebuggerCodeDebugFilter implements JvmExceptionOccurrenceFilter {
    private static final Logger log = LoggerFactory.getLogger(JavaDebuggerCodeDebugFilter.class);
    private static final String NEW_LINE = "\n";
    /**
     * Milliseconds to wait for one file-name index search; each frame line tried can cost up to
     * this long.
     */
    private static final int SEARCH_TIMEOUT = 5000;

    /**
     * 增加小图标在遇到JAVA错误日志中.
     */
    @Override
    public Filter.@Nullable ResultItem applyFilter(@NotNull String exceptionClassName,
                                                   @NotNull List<PsiClass> classes,
                                                   int exceptionStartOffset) {
        // The highlight covers just the exception class name, and the project comes from the first
        // resolved class, so classes must not be empty here.
        return new CreateExceptionBreakpointResult(exceptionStartOffset,
                exceptionStartOffset + exceptionClassName.length(),
                classes.get(0).getProject());
    }

    /**
     * 创建要在控制台中显示的自定义元素渲染器.
     * 当前显示"debug"小图标
     */
    protected static class CreateExceptionBreakpointResult extends Filter.ResultItem implements InlayProvider {
        private final Project project;
        private final int startOffset;

        /**
         * CreateExceptionBreakpointResult.
         *
         * @param highlightStartOffset 高亮开始位置
         * @param highlightEndOffset   高亮结束位置
         * @param project              project对象
         */
        CreateExceptionBreakpointResult(int highlightStartOffset, int highlightEndOffset, Project project) {
            // Passing no hyperlink info means the highlighted range itself does nothing when
            // clicked; the action lives in the inlay instead.
            super(highlightStartOffset, highlightEndOffset, null);
            this.project = project;
            // The highlight start doubles as the exception start that the renderer later passes
            // back into createCodeDebugModel.
            this.startOffset = highlightStartOffset;
        }

        /**
         * 创建显示"debug"小图标的内嵌渲染器.
         *
         * @param editor 代码编辑器
         * @return 内嵌渲染器
         */
        public EditorCustomElementRenderer createInlayRenderer(Editor editor) {
            return new DebuggerRender(editor, project, startOffset);
        }

        /**
         * 设置发送错误堆栈信息及错误方法的CodeDebugModel对象信息.
         *
         * @param editor 代码编辑器
         * @param startOffset 异常类开始offset位置
         * @return the codeDebugModel对象
         */
        public static CodeDebugModel createCodeDebugModel(Editor editor, int startOffset) {
            // debug日志行索引为发现错误第一行的索引
            int startLineNumber = editor.getDocument().getLineNumber(startOffset);
            // The model starts with empty text fields. The log is filled first, then file path,
            // language and method code; those stay unset when no frame resolves to a project file.
            CodeDebugModel codeDebugModel = new CodeDebugModel("", "", "",
                    true, null, null, null, null);
            codeDebugModel.setDebugLog(getDebugLogInfo(editor.getDocument(), startLineNumber));
            setDebugCodeInfo(editor.getProject(), editor.getDocument(), startLineNumber, codeDebugModel);
            return codeDebugModel;
        }

        // 设置错误日志信息.
        // 从错误第一行开始向下收集可识别的堆栈信息，直到遇到无法识别的行或超过长度限制
        private static String getDebugLogInfo(Document doc, int line) {
            // Seeds the log with the exception line itself, so the result is never shorter than
            // that line.
            StringBuilder sb = new StringBuilder(getLineText(doc, line));
            // Stops at the end of the document or as soon as the log has reached
            // MAX_DEBUG_LOG_LENGTH.
            for (int i = line + 1;
                 i < doc.getLineCount() && sb.length() < ConstantUtil.MAX_DEBUG_LOG_LENGTH; i++) {
                // 需要发送的错误日志
                String lineContent = getLineText(doc, i);
                ExceptionWorker.ParsedLine parsedLine = null;
                // 解析异常信息行
                ExceptionInfo exceptionInfo = ExceptionInfo.parseMessage(lineContent, doc.getLineEndOffset(i));
                if (exceptionInfo == null) {
                    // 解析堆栈行
                    parsedLine = ExceptionWorker.parseExceptionLine(lineContent);
                }
                // A line is kept if it is a message line, a frame line, or an elision line such as
                // "    ... 12 more" or "... 5 common frames omitted", and if it still fits with
                // its newline. The first line that fails either test ends the log, so unrelated
                // console output after the trace is left out.
                if ((parsedLine != null || exceptionInfo != null
                        || Pattern.matches("\\s*\\.\\.\\.\\s+(\\d+)\\s+(common frames omitted|more)\\s*", lineContent))
                        && sb.length() + NEW_LINE.length() + lineContent.length()
                        <= ConstantUtil.MAX_DEBUG_LOG_LENGTH) {
                    sb.append(NEW_LINE).append(lineContent);
                } else {
                    break;
                }
            }
            return sb.toString();
        }

        // 设置错误方法代码信息.
        private static void setDebugCodeInfo(Project project, Document doc,
                                             int startLineNumber, CodeDebugModel codeDebugModel) {
            String errorInfoLine;
            // Scans downward from the exception line until one frame resolves to a project file
            // and method, or the document ends.
            while (startLineNumber < doc.getLineCount()) {
                errorInfoLine = getLineText(doc, startLineNumber);
                ExceptionWorker.ParsedLine parsedLine = ExceptionWorker.parseExceptionLine(errorInfoLine);
                // Lines that are not frames, or frames without a source file name, are skipped.
                if (parsedLine != null && parsedLine.fileName != null) {
                    List<VirtualFile> vfList = new ArrayList<>();
                    // 在后台线程中以读操作按文件名搜索项目文件
                    Future<Collection<VirtualFile>> future = ApplicationManager.getApplication().executeOnPooledThread(() ->
                            ApplicationManager.getApplication().runReadAction(
                                    (Computable<Collection<VirtualFile>>) () -> FilenameIndex.getVirtualFilesByName(
                                            parsedLine.fileName,
                                            GlobalSearchScope.projectScope(project)))
                    );
                    // On timeout or failure the list stays empty and the scan moves on to the next
                    // frame; only an interrupt ends the whole search, after restoring the thread's
                    // interrupt flag.
                    try {
                        //等待异步任务完成
                        vfList.addAll(future.get(SEARCH_TIMEOUT, TimeUnit.MILLISECONDS));
                    } catch (InterruptedException e) {
                        log.error("Search files InterruptedException:", e);
                        Thread.currentThread().interrupt();
                        return;
                    } catch (ExecutionException e) {
                        log.error("Search files ExecutionException:", e);
                    } catch (TimeoutException e) {
                        log.warn("Search files TimeoutException:", e);
                    }
                    if (CollectionUtils.isEmpty(vfList)) {
                        startLineNumber++;
                    } else {
                        // Takes the class name from the frame; an inner class is cut to its outer
                        // class, e.g. com.a.Outer$Inner becomes com.a.Outer, because the source
                        // file is named after the outer class.
                        String className = parsedLine.classFqnRange.substring(errorInfoLine).trim();
                        className = className.contains("$") ? className.substring(0, className.indexOf('$')) : className;
                        // Several files may share a name, so the match is chosen by package path
                        // as well.
                        VirtualFile vf = getVirtualFileByClass(vfList, className);
                        if (vf == null) {
                            startLineNumber++;
                        } else {
                            codeDebugModel.setFilePath(FileUtil.getRelativeFilePath(vf.getPath(), project));
                            codeDebugModel.setAbsolutePath(vf.getUrl());
                            log.debug("[JavaDebugger] Get VirtualFile by ClassName[{}] success", className);
                            Language fileLanguage = LanguageUtil.getFileLanguage(vf);
                            String language = null;
                            if (fileLanguage != null) {
                                language = fileLanguage.getDisplayName().toLowerCase(Locale.ROOT);
                            }
                            codeDebugModel.setLanguage(language);
                            log.debug("[JavaDebugger] Get file Language: [{}]", language);
                            Optional<PsiMethod> methodOptional = ChatAvaliableUtil.getJavaErrorMethod(
                                    project, vf, parsedLine.lineNumber - 1);
                            if (methodOptional.isEmpty()) {
                                // File, path and language are already set at this point; with no
                                // enclosing method the scan stops without code instead of trying
                                // later frames.
                                return;
                            }
                            String errorMethodCode = getMethodCodeWithLimitLength(methodOptional.get(),
                                    FileDocumentManager.getInstance().getDocument(vf), parsedLine.lineNumber - 1);
                            codeDebugModel.setDebugCode(errorMethodCode);
                            log.debug("[JavaDebugger] Get error Method Code success");
                            return;
                        }
                    }
                } else {
                    startLineNumber++;
                }
            }
        }

        // 获取文档对象某行的文本.
        @NotNull
        private static String getLineText(Document doc, int startLineNumber) {
            // Out-of-range lines, including negative ones reached while widening a window, give
            // null instead of throwing.
            if (doc == null || startLineNumber < 0 || startLineNumber >= doc.getLineCount()) {
                return null;
            }
            return doc.getText(new TextRange(doc.getLineStartOffset(startLineNumber),
                    doc.getLineEndOffset(startLineNumber)));
        }

        // 获取错误方法中长度控制在发送限制长度内的方法体代码.
        private static String getMethodCodeWithLimitLength(PsiMethod method, Document doc, int lineNumber) {
            // 若长度不超过限制值，直接返回整个方法
            String errorMethodCode = method.getText();
            // When the whole method fits within MAX_SENDMESSAGE_LENGTH it is sent as is.
            if (!ChatMessageUtil.isInValidTextLength(errorMethodCode, ConstantUtil.MAX_SENDMESSAGE_LENGTH)) {
                return errorMethodCode;
            }
            // 超过长度，需要以当前错误行上下延长至限制长度内的方法体代码
            TextRange methodRange = method.getTextRange();
            // 错误方法所在的行范围
            int startLine = doc.getLineNumber(methodRange.getStartOffset());
            int endLine = doc.getLineNumber(methodRange.getEndOffset());
            // Starts a window on the error line and widens it one line above and one below on each
            // pass, limited to the method's own lines.
            int upLine = lineNumber - 1;
            int downLine = lineNumber + 1;
            // lineNumber为当前错误行
            StringBuilder sb = new StringBuilder(getLineText(doc, lineNumber));
            while (upLine >= startLine || downLine <= endLine) {
                // Also catches an error line that on its own is already longer than the limit.
                if (sb.length() > ConstantUtil.MAX_SENDMESSAGE_LENGTH) {
                    break;
                }
                int lastLength = sb.length();
                // 当前行上方代码
                String upLineText = getLineText(doc, upLine) + NEW_LINE;
                // A line is added only if it lies inside the method and the result stays within
                // the limit. When one side has reached the method boundary, the other side can
                // keep growing.
                if (upLine >= startLine && sb.length() + upLineText.length() <= ConstantUtil.MAX_SENDMESSAGE_LENGTH) {
                    sb.insert(0, upLineText);
                    upLine--;
                }
                // 当前行下方代码
                String downLineText = NEW_LINE + getLineText(doc, downLine);
                if (downLine <= endLine && sb.length() + downLineText.length() <= ConstantUtil.MAX_SENDMESSAGE_LENGTH) {
                    sb.append(downLineText);
                    downLine++;
                }
                // 防止死循环
                if (sb.length() == lastLength) {
                    break;
                }
            }
            return sb.toString();
        }

        // 获取所在文件VirtualFile对象.
        private static VirtualFile getVirtualFileByClass(List<VirtualFile> list, String str) {
            if (CollectionUtils.isEmpty(list) || str == null) {
                return null;
            }
            for (VirtualFile virtualFile : list) {
                String path = virtualFile.getPath();
                // Drops the extension so the path can be compared with a class name; a dot at
                // index 0 is left in place.
                int lastIndexOf = path.lastIndexOf(".");
                if (lastIndexOf > 0) {
                    path = path.substring(0, lastIndexOf);
                }
                if (path.replace("/", ".").endsWith(str)) {
                    return virtualFile;
                }
            }
            return null;
        }
    }
}
