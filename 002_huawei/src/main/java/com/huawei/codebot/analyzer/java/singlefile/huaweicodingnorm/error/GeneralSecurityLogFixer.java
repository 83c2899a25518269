/*
 * Reports catch clauses that catch one of a fixed list of security-related exception types, when
 * the inherited validateLog check on that clause returns true. The rule's paramConfig option is
 * read when the fixer is created and turned into a map once per file, and that map is passed to
 * validateLog for every matching clause. Each defect carries only a line number.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.log.LogCheckFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;

public class GeneralSecurityLogFixer extends LogCheckFixer {

    /**
     * Simple type names, compared with the catch type's source text by exact equality; a qualified
     * name or a multi-catch type does not match.
     */
    private static final List<String> EXCEPTION_NAME_LIST = Arrays.asList("GeneralSecurityException", "AEADBadTagException", "AccountException",
            "AccountExpiredException", "AccountLockedException", "AccountNotFoundException", "BadPaddingException",
            "CRLException", "CertPathBuilderException", "CertPathValidatorException", "CertStoreException",
            "CertificateEncodingException", "CertificateException", "CertificateExpiredException",
            "CertificateNotYetValidException", "CertificateParsingException", "CertificateRevokedException",
            "CredentialException", "CredentialExpiredException", "CredentialNotFoundException",
            "DigestException", "ExemptionMechanismException", "FailedLoginException", "IllegalBlockSizeException",
            "InvalidAlgorithmParameterException", "InvalidKeyException", "InvalidParameterSpecException",
            "KeyException", "KeyManagementException", "KeyStoreException", "LoginException", "NTLMException",
            "NoSuchAlgorithmException", "NoSuchProviderException", "ShortBufferException", "SignatureException",
            "SunCertPathBuilderException", "UnrecoverableEntryException", "UnrecoverableKeyException",
            "ValidatorException");

    /**
     * Read from the local rule options when the instance is built, defaulting to an empty string;
     * being a field initializer, it is not re-read for later files handled by the same instance.
     */
    private String paramConfig = RuleOptions.getLocalOption("GeneralSecurityLog", "paramConfig", "");

    public GeneralSecurityLogFixer() {
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        // The config map is built once per file and shared by all catch clauses of that file.
        Map<String, List<String>> map = getParamConfigMap(paramConfig);
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(CatchClause node) {
                SingleVariableDeclaration singleVariableDeclaration = node.getException();
                Type type = singleVariableDeclaration.getType();
                if (EXCEPTION_NAME_LIST.stream().anyMatch(x -> x.equals(type.toString()))) {
                    // A clause whose validateLog result is false is skipped; only a true result
                    // leads to a defect.
                    if (!validateLog(node, map)) {
                        return super.visit(node);
                    }
                    // The two-argument form sets start and end line to the catch keyword's line
                    // and gives no column.
                    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum );
                    saveDefectInstance(instance);
                }
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    /**
     * Lazily creates the rule's FixerInfo and caches it in the inherited field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.GENERAL_SECURITY_LOG;
            fixerInfo.description = DefectFixerType4Java.GENERAL_SECURITY_LOG.getDescription();
            this.fixerInfo = fixerInfo;
        }

        return this.fixerInfo;
    }
}
