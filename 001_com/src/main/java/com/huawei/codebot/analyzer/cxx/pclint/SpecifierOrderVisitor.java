/*
 * Reports simple declarations whose storage-class keyword appears in the source after the type
 * keyword. The anonymous visitor hands every declaration to visitDeclaration, which strips
 * comments from the declaration's raw text and splits it into space-separated tokens. It then
 * finds the type token according to the kind of decl specifier, and the storage token through
 * STORAGE_TYPE_LIST. A defect is saved when the type comes first, and the collected list is
 * returned after the walk.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;

/**
 * Reports declarations whose storage class specifier appears after the type specifier,
 * e.g. "char static c;".
 */
public class SpecifierOrderVisitor extends CxxGenericDefectFixer {
    /**
     * The first keyword of this list found among the tokens supplies the type position.
     */
    static final List<String> SIMPLE_TYPE_LIST = Arrays.asList("int", "void", "char", "short", "long", "float", "double",
            "signed", "unsigned");
    static final List<String> ELABORATED_TYPE_LIST = Arrays.asList("struct", "enum", "union");
    /**
     * currently only following storage are handled.
     */
    static final Map<Integer, String> STORAGE_TYPE_LIST = new HashMap<Integer, String>() {
        {
            put(IASTDeclSpecifier.sc_typedef, "typedef");
            put(IASTDeclSpecifier.sc_extern, "extern");
            put(IASTDeclSpecifier.sc_static, "static");
            put(IASTDeclSpecifier.sc_auto, "auto");
            put(IASTDeclSpecifier.sc_register, "register");
            put(IASTDeclSpecifier.sc_mutable, "mutable");
        }
    };

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {

            {
                this.shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                visitDeclaration(declaration);
                return PROCESS_CONTINUE;
            }
        });

        return getCurrentFileDefectInstances();
    }

    private void visitDeclaration(IASTDeclaration declaration) {

        if (!(declaration instanceof IASTSimpleDeclaration)) {
            return;
        }
        String rawSignature = declaration.getRawSignature();
        // Comments are removed first, so that a keyword inside a comment cannot be taken as a
        // token.
        rawSignature = rawSignature.replaceAll("/\\*.*?\\*/", ""); // ignore block comments
        rawSignature = rawSignature.replaceAll("//.*", ""); // ignore single-line comments

        // Tokens are split on single spaces only. For example, "char static c;" gives ["char",
        // "static", "c;"], with the type at index 0.
        String[] keywordList = rawSignature.split(" ");
        List<String> keywords = Arrays.asList(keywordList);

        IASTDeclSpecifier declSpecifier = ((IASTSimpleDeclaration) declaration).getDeclSpecifier();
        int typeSepcifier = -1;
        if (declSpecifier instanceof IASTSimpleDeclSpecifier) {
            for (String simpleType : SIMPLE_TYPE_LIST) {
                if (keywords.contains(simpleType)) {
                    typeSepcifier = keywords.indexOf(simpleType);
                    break;
                }
            }
        } else if (declSpecifier instanceof IASTElaboratedTypeSpecifier) {
            for (String elaborateType : ELABORATED_TYPE_LIST) {
                if (keywords.contains(elaborateType)) {
                    typeSepcifier = keywords.indexOf(elaborateType);
                    break;
                }
            }
        } else if (declSpecifier instanceof IASTNamedTypeSpecifier) {
            // For a named type, a token must equal the name exactly; "Foo static x;" finds Foo at
            // index 0.
            String name = ((IASTNamedTypeSpecifier) declSpecifier).getName().toString();
            typeSepcifier = keywords.indexOf(name);
        }
        int storageClass = declSpecifier.getStorageClass();
        // A storage class of 0 ends the check with no report.
        if (storageClass == 0) {
            return;
        }
        int storageSpecifier = keywords.indexOf(STORAGE_TYPE_LIST.get(storageClass));
        // Reports only when a type token was found and lies before the storage token. "char static
        // c;" gives 0 < 1 and is reported, while "static char c;" gives 1 < 0 and passes.
        if (typeSepcifier != -1 && typeSepcifier <  storageSpecifier) {
            saveDefectInstance(declaration.getFileLocation().getStartingLineNumber(), this.getFixerInfo().getDescription());
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SPECIFIER_DISORDER;
            info.description = "storage class specified after a type.";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
