/*
 * Reports a tag name that is used for more than one of struct, union and enum in the same file. A
 * declaration visitor sends each simple declaration's specifier to a handler for its form:
 * complete struct or union definitions, enum definitions, or elaborated references such as "struct
 * S x;". Each handler takes the tag name, its kind and its starting line and passes them to
 * checkViolation. checkViolation records the name under its kind and reports when the name already
 * appears under either of the other two kinds. The three sets are instance state kept between
 * calls, so initData must run at the start of every file.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;

/**
 * @brief Inconsistent use of tag
 */
public class ElaborateTypeTagReuseVisitor extends CxxGenericDefectFixer {
    /**
     * Tag names seen so far in the current file, one set per kind; a name found in two sets is
     * exactly the case being reported.
     */
    Set<String> enumTags = new HashSet<>();
    Set<String> structTags = new HashSet<>();
    Set<String> unionTags = new HashSet<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Clearing first keeps tags from a previously analysed file from matching tags in this
        // one.
        initData();
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                // Only simple declarations carry the decl-specifier checked here; PROCESS_CONTINUE
                // still lets the visitor descend, so declarations nested inside function bodies or
                // struct members are reached too.
                if (!(declaration instanceof IASTSimpleDeclaration)) return ASTVisitor.PROCESS_CONTINUE;
                visitSimpleDeclaration((IASTSimpleDeclaration) declaration);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void initData() {
        enumTags.clear();
        structTags.clear();
        unionTags.clear();
    }

    private void visitSimpleDeclaration(IASTSimpleDeclaration declaration) {
        IASTDeclSpecifier declSpecifier = declaration.getDeclSpecifier();
        if (declSpecifier instanceof IASTCompositeTypeSpecifier) {
            visitCompositeTypeSpecifier((IASTCompositeTypeSpecifier) declSpecifier);
        } else if (declSpecifier instanceof IASTEnumerationSpecifier) {
            visitEnumerationSpecifier((IASTEnumerationSpecifier) declSpecifier);
        } else if (declSpecifier instanceof IASTElaboratedTypeSpecifier) {
            visitElaboratedTypeSpecifier((IASTElaboratedTypeSpecifier) declSpecifier);
        }
    }

    private void visitCompositeTypeSpecifier(IASTCompositeTypeSpecifier declSpecifier) {
        String specifierName = declSpecifier.getName().toString();
        // Anonymous structs and unions have an empty name; skipping them keeps unrelated anonymous
        // types from being treated as one shared tag.
        if (specifierName.equals("")) return;
        // Only the struct and union keys are handled; any other key value falls through without
        // being recorded.
        int key = declSpecifier.getKey();
        int lineNumber = declSpecifier.getFileLocation().getStartingLineNumber();
        if (key == IASTCompositeTypeSpecifier.k_struct) {
            checkViolation(specifierName, "struct", lineNumber);
        } else if (key == IASTCompositeTypeSpecifier.k_union) {
            checkViolation(specifierName, "union", lineNumber);
        }
    }

    private void visitEnumerationSpecifier(IASTEnumerationSpecifier declSpecifier) {
        String enumName = declSpecifier.getName().toString();
        if (enumName.equals("")) return;
        int lineNumber = declSpecifier.getFileLocation().getStartingLineNumber();
        checkViolation(enumName, "enum", lineNumber);
    }

    private void visitElaboratedTypeSpecifier(IASTElaboratedTypeSpecifier declSpecifier) {
        String specifierName = declSpecifier.getName().toString();
        if (specifierName.equals("")) return;
        int lineNumber = declSpecifier.getFileLocation().getStartingLineNumber();
        int kind = declSpecifier.getKind();
        if (kind == IASTElaboratedTypeSpecifier.k_struct) {
            checkViolation(specifierName, "struct", lineNumber);
        } else if (kind == IASTElaboratedTypeSpecifier.k_enum) {
            checkViolation(specifierName, "enum", lineNumber);
        } else if (kind == IASTElaboratedTypeSpecifier.k_union) {
            checkViolation(specifierName, "union", lineNumber);
        }
    }

    /**
     * Only the later conflicting use is reported, never the first. For example, "struct S {...};"
     * adds S to structTags and finds no conflict; a later "enum S {A};" adds S to enumTags, finds
     * S in structTags and reports at the enum's line. Repeating the same kind, such as a forward
     * "struct S;" followed by its definition, only re-adds S to structTags and reports nothing.
     */
    private void checkViolation(String specifierName, String specifierType, int lineNumber) {
        if (specifierType.equals("struct")) {
            structTags.add(specifierName);
            if (enumTags.contains(specifierName) || unionTags.contains(specifierName)) {
                saveDefectInstance(lineNumber, " Problem: " + specifierName + " tag has been used");
            }
        } else if (specifierType.equals("union")) {
            unionTags.add(specifierName);
            if (enumTags.contains(specifierName) || structTags.contains(specifierName)) {
                saveDefectInstance(lineNumber, " Problem: " + specifierName + " tag has been used");
            }
        } else if (specifierType.equals("enum")) {
            enumTags.add(specifierName);
            if (structTags.contains(specifierName) || unionTags.contains(specifierName)) {
                saveDefectInstance(lineNumber, " Problem: " + specifierName + " tag has been used");
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the FixerInfo once and caches it in the inherited fixerInfo field; later calls
        // return the same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ELABORATE_TYPE_TAG_REUSE;
            info.description = "inconsistent use of tag.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
