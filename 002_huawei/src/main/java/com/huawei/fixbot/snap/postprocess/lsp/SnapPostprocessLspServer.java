/*
 * Language server that answers the custom postprocess/fix request for generated code, on top of
 * the LSP behaviour it inherits. The constructor passes the document and workspace services to the
 * base class and then calls init. initCustomizedConf loads the bundled rule-set JSON files into
 * the shared FixBotRuleSetSubject. registerObserver returns the four configurations that observe
 * those settings: the Java engine observer, pylint, C and C++. A postprocess/fix request is parsed
 * into SnapCodePara, and the generated file is batch-fixed within the target snippet's range
 * through the document service. The resulting edit and the reported diagnostics go back in a
 * PostProcessResponse.
 */
package com.huawei.fixbot.snap.postprocess.lsp;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.fixbot.codecheckcdt.conf.CodeCheckCconfig;
import com.huawei.fixbot.codecheckcdt.conf.CodeCheckCppConfig;
import com.huawei.fixbot.codecheckpython.conf.PylintConf;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.batch.BatchUtil;
import com.huawei.fixbot.common.entity.RpcResponse;
import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.lsp.BaseLanguageServer;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.lsp.BaseWorkspaceService;
import com.huawei.fixbot.common.lsp.controller.FixBotRuleSetController;
import com.huawei.fixbot.common.mergekey.CheckResult;
import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetSubject;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.scheduler.task.FileCheckTask;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.Tuple2;
import com.huawei.fixbot.common.utils.gson.GsonUtil;
import com.huawei.fixbot.snap.postprocess.conf.EnvConsts;
import com.huawei.fixbot.snap.postprocess.conf.jdt.FixBotEngineJavaConfig;
import com.huawei.fixbot.snap.postprocess.model.PostProcessResult;
import com.huawei.fixbot.snap.postprocess.model.SnapCodePara;
import com.huawei.fixbot.snap.postprocess.model.rpc.PostProcessResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

/**
 * Snap后处理LSP Server
 */
public class SnapPostprocessLspServer extends BaseLanguageServer implements FixBotRuleSetController {
    /**
     * Passed to BatchUtil.batchFixInRangeWithStat as the line separator for the generated content.
     */
    private static final String LINE_SEPARATOR = "\n";
    private static final Logger LOGGER = LogManager.getLogger(SnapPostprocessLspServer.class);
    /**
     * Set.of gives an immutable set, so callers of supportedLanguages cannot change it.
     */
    private static final Set<Language> SUPPORT_LANGUAGES = Set.of(Language.JAVA, Language.PYTHON, Language.C,
            Language.CPP);

    /**
     * 构造器
     *
     * @param textDocumentService 文件处理实现
     * @param workspaceService    工作区实现
     */
    public SnapPostprocessLspServer(BaseTextDocumentService textDocumentService,
                                    BaseWorkspaceService workspaceService) {
        // The services must be stored by the base class before init runs.
        super(textDocumentService, workspaceService);
        init();
    }

    @Nonnull
    @Override
    public List<Observer<JsonConfiguration>> registerObserver() {
        // The Java engine observer, the pylint configuration and the C/C++ engine configurations, all
        // observing JsonConfiguration.
        List<Observer<JsonConfiguration>> result = new ArrayList<>();
        // This is the same singleton observer the document service reads for its checker-to-rule
        // map, so configurations delivered here affect Java checks.
        result.add(FixBotEngineJavaConfig.getInstance().getObserver());
        result.add(PylintConf.getInstance());
        result.add(CodeCheckCconfig.getInstance());
        result.add(CodeCheckCppConfig.getInstance());
        return result;
    }

    @Override
    public Set<Language> supportedLanguages() {
        return SUPPORT_LANGUAGES;
    }

    @Override
    public void initCustomizedConf(InitializeParams initializeParams) {
        // Each path is read on its own. A resource that yields an empty Optional is skipped, and
        // an IOException is logged before the loop moves on to the next path. Only IOException is
        // caught here.
        for (String path : EnvConsts.RULE_SET_JSON_FILE_PATH_ARRAY) {
            try {
                Optional<String> stringOptional = FileUtil.readFileContentFromResource(path);
                if (!stringOptional.isEmpty()) {
                    String fileContent = stringOptional.get();
                    Gson gson = GsonUtil.getGson();
                    JsonConfiguration jsonConfiguration = gson.fromJson(fileContent, JsonConfiguration.class);
                    // Each parsed configuration goes to the shared FixBotRuleSetSubject singleton
                    // rather than to any observer directly.
                    FixBotRuleSetSubject.getInstance().putJsonConfiguration(jsonConfiguration);
                }
            } catch (IOException e) {
                LOGGER.error("error while inited ", e);
            }
        }
    }

    /**
     * builder for SnapPostprocessLspServer
     */
    public static class Builder {

        /**
         * 构建实例 BaseTextDocumentService和BaseWorkspaceService不能为空
         *
         * @return BaseLanguageServer
         */
        public static BaseLanguageServer build() {
            // Both services are created here and never null, which meets the requirement stated
            // above.
            SnapPostprocessDocumentService documentService = new SnapPostprocessDocumentService();
            BaseWorkspaceService workspaceService = new BaseWorkspaceService();
            return new SnapPostprocessLspServer(documentService, workspaceService);
        }
    }

    /**
     * 生成代码的后处理(扫描+修复) RPC Mapping: "postprocess/fix"
     *
     * @param jsonStr uri 生成文件对应的uri targetSnapshort 生成部分的代码片段
     *                fileAfterGenerate 生成之后的snap文件内容
     *                eg:
     *                {
     *                  "uri": "file:///home/demo.java",
     *                  "targetSnapshort": {
     *                      "range": {
     *                          "start": {
     *                              "line": 1,
     *                              "character": 1
     *                          },
     *                         "end": {
     *                              "line": 8,
     *                              "character": 1
     *                          }
     *                      },
     *                      "code": "\tpublic class Main {\r\n        \tpublic static void main(String[] args)
     *                      {\r\n            \t    Scanner sc=new Scanner(System.in);\r\n
     *                      int a=sc.nextInt();\r\n            \t    if(a>3) {\r\n
     *                      System.out.println(\"hello\");\r\n            \t    }\r\n        \t}\r\n    }"
     *                  },
     *                  "fileAfterGenerate": "//这是生成的一个snap code\r\n
     *                   public class Main {\r\n\r\n
     *                       \tpublic static void main(String[] args) {\r\n                
     *                       \t    Scanner sc=new Scanner(System.in);\r\n            
     *                       \t    int a=sc.nextInt();\r\n            
     *                       \t    if(a>3) {\r\n                
     *                       \t        System.out.println(\"hello\");\r\n            
     *                       \t    }\r\n        \t    \t\r\n        
     *                       \t    String s = \"Hello, World\";\r\n        
     *                       \t}\r\n\r\n        \t//Hello,World!!!!!\r\n    }"
     *                }
     * @return RpcResponse
     */
    @JsonRequest("postprocess/fix")
    public CompletableFuture<PostProcessResponse> postProcess(String jsonStr) {
        LOGGER.info("---------postprocess----------");
        PostProcessResponse rpcResponse = new PostProcessResponse("postprocess/fix");
        // A null or empty payload fails at once without being parsed, and the response carries the
        // message.
        if (jsonStr == null || jsonStr.isEmpty()) {
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData(null);
            final String msg = "The request parameter cannot be empty.";
            rpcResponse.setMsg(msg);
            LOGGER.warn(msg);
            // The response is already built; supplyAsync only wraps it in a future that completes
            // on the common pool.
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }

        Gson gson = GsonUtil.getGson();
        try {
            SnapCodePara snapCodePara = gson.fromJson(jsonStr, SnapCodePara.class);
            // Parsing and the scan-and-fix step share one try, so a malformed request and a failed
            // scan both end in the same FAILED response.
            PostProcessResult postProcessResult = scanAndFixSnapCode(snapCodePara);

            rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
            rpcResponse.setData(postProcessResult);
        } catch (JsonSyntaxException | IOException | FixBotException e) {
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData(null);
            // The message quotes the whole raw request, even when the failure came from scanning
            // rather than from parsing.
            final String msg = "json conf file received from client but in wrong format:" + jsonStr;
            rpcResponse.setMsg(msg);
            LOGGER.error(msg);
        }
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }


    /**
     * Runs the batch fix on the full generated file but keeps to the target snippet's range. It
     * returns the combined TextEdit together with every diagnostic carried by the code actions the
     * batch reports.
     */
    public PostProcessResult scanAndFixSnapCode(SnapCodePara generatedCodeInfo) throws IOException, FixBotException {
        String content = generatedCodeInfo.getFileAfterGenerate();
        String uri = generatedCodeInfo.getUri();

        // left holds the single TextEdit and right the list of code actions, both produced for the
        // snippet range of this uri's content.
        Tuple2<TextEdit, List<CodeAction>> batchResult = BatchUtil.batchFixInRangeWithStat(
                this.getBaseTextDocumentService(),
                uri,
                content,
                generatedCodeInfo.getTargetSnippet().getRange(),
                LINE_SEPARATOR
        );

        List<Diagnostic> diagnosticList = new ArrayList<>();
        // Diagnostics are flattened in action order. For example, actions carrying 1 and 2
        // diagnostics give a list of 3.
        batchResult.right.forEach(codeAction -> diagnosticList.addAll(codeAction.getDiagnostics()));

        return new PostProcessResult(diagnosticList, batchResult.left);
    }

    /**
     * 扫描代码snap code即生成的代码
     *
     * @param generatedCodeInfo generatedCodeInfo
     * @return 生成代码范围内的诊断
     */
    public List<Diagnostic> getDiagnosticInRange(SnapCodePara generatedCodeInfo) throws IOException, FixBotException {
        // Checks the whole generated content as one file task. It keeps only the actions that
        // BatchUtil.isInRange places inside the snippet range and flattens their diagnostics.
        // Unlike scanAndFixSnapCode, it builds no edit.
        FileCheckTask fileCheckTask = new FileCheckTask(generatedCodeInfo.getUri(),
                generatedCodeInfo.getFileAfterGenerate());

        return this.getBaseTextDocumentService()
                .getFileCheckResultWithMergeKey(fileCheckTask)
                .stream()
                .map(CheckResult::getAction)
                .filter(codeAction -> BatchUtil.isInRange(generatedCodeInfo.getTargetSnippet().getRange(), codeAction))
                .map(CodeAction::getDiagnostics)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

}
