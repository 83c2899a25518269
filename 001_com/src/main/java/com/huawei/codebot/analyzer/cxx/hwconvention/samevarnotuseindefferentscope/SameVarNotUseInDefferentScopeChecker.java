package com.huawei.codebot.analyzer.cxx.hwconvention.samevarnotuseindefferentscope;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program ensures that:<br />
 * A variable name should not be defined again in a different scope.
 */
public class SameVarNotUseInDefferentScopeChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(SameVarNotUseInDefferentScopeChecker.class);

    private void check(CxxFileModel fileModel) {
        IASTNode translationUnit = fileModel.getAstTranlationUnit();
        checkAllSubNode(translationUnit);
    }

    /**
     * Retrieve children of the Translation Unit AST node to find nodes with file scope visibility.
     * <p>
     * The main purpose is to find:
     * <ol>
     * <li>Namespace definition (ICPPASTNamespaceDefinition)
     * <li>Variable that is defined at file or namespace level
     * </ol>
     *
     * @param node
     *            the translation unit or namespace AST node.
     */
    private void checkAllSubNode(IASTNode node) {
        // Variables declared directly under this node count as scope level 1 for every child
        // checked below.
        Set<MemberObj> instanceCharList = buildInstanceVar(node);
        IASTNode[] childreNodes = node.getChildren();

        for (IASTNode ele : childreNodes) {
            // if find a namespace definition, the node will check in detail
            if (ele instanceof ICPPASTNamespaceDefinition) {
                // A namespace collects its own top-level variables; the enclosing level's
                // variables are not passed into it.
                checkAllSubNode(ele);
            } else if (ele instanceof IASTSimpleDeclaration
                    && ((IASTSimpleDeclaration) ele).getDeclSpecifier() instanceof IASTSimpleDeclSpecifier) {
                // simple variable definitions at this level are already collected by buildInstanceVar
                continue;
            } else {
                // Each top-level child gets a fresh copy, so names found in one function never
                // pair with names in a sibling.
                Set<MemberObj> funList = new HashSet<>();
                funList.addAll(instanceCharList);
                // scope level start with 1
                checkOneNode(ele, funList, 1);
                // Defects are saved as a side effect; the returned map is not needed here.
                findViolationItem(funList);
            }
        }
    }

    /**
     * Find violation item(s), each indicates a defect object which should be reported to user.
     *
     * @param funSet
     *            contains a set of all found variables within the file scope visibility
     * @return a map from var name to the MemberObj instances defined with that name.
     */
    private Map<String, List<MemberObj>> findViolationItem(Set<MemberObj> funSet) {
        Map<String, List<MemberObj>> sameMemberMap = new HashMap<>();
        // group var objects by var name
        for (MemberObj m : funSet) {
            if (sameMemberMap.containsKey(m.getName())) {
                sameMemberMap.get(m.getName()).add(m);
            } else {
                List<MemberObj> sameMeList = new ArrayList<>();
                sameMeList.add(m);
                sameMemberMap.put(m.getName(), sameMeList);
            }
        }

        Set<Map.Entry<String, List<MemberObj>>> entrySet = sameMemberMap.entrySet();
        for (Map.Entry<String, List<MemberObj>> entry : entrySet) {
            List<MemberObj> mList = entry.getValue();
            // Only names defined more than once can be reported.
            if (mList.size() > 1) {
                Set<Integer> scopeSetOnSameVar = new HashSet<>();
                StringBuffer extraStringBuffer = new StringBuffer(" Variable '" + entry.getKey() + "' is defined at line ");
                // Sorted by line, so the earliest definition comes first in the message and is the
                // one not reported.
                Collections.sort(mList);
                for (MemberObj mm : mList) {
                    scopeSetOnSameVar.add(mm.getScopeLevel());
                    extraStringBuffer.append(mm.getLineNumber() + ",");
                }

                // All definitions sit at one scope level, so this is not a cross-scope clash.
                if (scopeSetOnSameVar.size() < 2) {
                    continue;
                }

                String extraString = extraStringBuffer.substring(0, extraStringBuffer.length() - 1);
                // Starts at 1: every definition after the earliest is reported, each carrying the
                // full line list.
                for (int beginEle = 1; beginEle < mList.size(); beginEle++) {
                    String defectMsg = getFixerInfo().getDescription() + extraString;
                    saveDefectInstance(mList.get(beginEle).getLineNumber(), defectMsg);
                }
            }
        }

        return sameMemberMap;
    }

    /**
     * Check one AST node within scope-level visibility.
     *
     * @param eleNodeNode
     *            a variable within file or current scope.
     * @param funSet
     *            a set contains candidate variables within seen scope visibility.
     * @param scopeLevel
     *            the scope level of eleNodeNode.
     */
    private void checkOneNode(IASTNode eleNodeNode, Set<MemberObj> funSet, int scopeLevel) {
        if (eleNodeNode instanceof IASTSimpleDeclaration) {
            MemberObj memberObj = buildMemberObj((IASTSimpleDeclaration) eleNodeNode);
            if (memberObj != null) {
                // Rounds half the depth up: depths 1 and 2 give level 1, 3 and 4 give 2, and 5
                // gives 3.
                memberObj.setScopeLevel(scopeLevel / 2 + scopeLevel % 2);
                funSet.add(memberObj);
            }
            IASTNode[] eleChildren = eleNodeNode.getChildren();
            if (eleChildren != null && eleChildren.length > 0) {
                // Children of a declaration, such as its initializer, are also searched one depth
                // lower.
                scopeLevel = scopeLevel + 1;
                for (IASTNode el : eleChildren) {
                    checkOneNode(el, funSet, scopeLevel);
                }
            }
        } else {
            IASTNode[] eleChildren = eleNodeNode.getChildren();
            if (eleChildren != null && eleChildren.length > 0) {
                scopeLevel = scopeLevel + 1;
                for (IASTNode el : eleChildren) {
                    checkOneNode(el, funSet, scopeLevel);
                }
            }
        }
    }

    /**
     * Parse Simple Declaration node within the program and extract variable definition. Returns a set of those
     * variables which are defined directly under the given node (file scope).
     *
     * @param node
     *            the translation unit or namespace AST node.
     */
    private Set<MemberObj> buildInstanceVar(IASTNode node) {
        Set<MemberObj> memSet = new HashSet<>();
        // A null or childless node yields an empty set.
        if (node == null || node.getChildren().length == 0) {
            return memSet;
        }
        IASTNode[] childreNodes = node.getChildren();
        for (IASTNode ele : childreNodes) {
            if (ele instanceof IASTSimpleDeclaration) {
                MemberObj memberObj = buildMemberObj((IASTSimpleDeclaration) ele);
                if (memberObj != null) {
                    // Every direct child declaration of a translation unit or namespace is level
                    // 1.
                    memberObj.setScopeLevel(1);
                    memSet.add(memberObj);
                }
            }
        }
        return memSet;
    }

    /**
     * Parse Simple Declaration node and returns resolved instance of member variable.
     *
     * @param node
     *            ASTNode node which definition corresponds to member variable.
     *
     * @return instance of MemberObj.
     */
    private MemberObj buildMemberObj(IASTSimpleDeclaration node) {
        if (node == null) {
            return null;
        }
        IASTDeclSpecifier specifier = node.getDeclSpecifier();
        IASTDeclarator[] declarators = node.getDeclarators();
        // only deal with created instance simple variable like int x;
        if (specifier instanceof IASTSimpleDeclSpecifier && declarators.length > 0) {
            IASTSimpleDeclSpecifier simpleSpecifier = (IASTSimpleDeclSpecifier) specifier;
            MemberObj memberObj = new MemberObj();
            String name = declarators[0].getName().toString();
            // Declarations without a name produce no entry.
            if (name.equals("")) {
                return null;
            }
            memberObj.setName(name);
            memberObj.setLineNumber(node.getFileLocation().getStartingLineNumber());
            memberObj.setType(simpleSpecifier.getType());
            return memberObj;
        }
        return null;
    }

    /**
     * Inner class to represent a single variable definition and some of its useful attributes.
     *
     */
    private class MemberObj implements Comparable<MemberObj> {
        String name;
        int type;
        int lineNumber;
        int scopeLevel;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public void setLineNumber(int lineNumber) {
            this.lineNumber = lineNumber;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getScopeLevel() {
            return scopeLevel;
        }

        public void setScopeLevel(int scopeLevel) {
            this.scopeLevel = scopeLevel;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + lineNumber;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + scopeLevel;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            if (!(obj instanceof SameVarNotUseInDefferentScopeChecker.MemberObj)) {
                return false;
            }
            SameVarNotUseInDefferentScopeChecker.MemberObj other = (SameVarNotUseInDefferentScopeChecker.MemberObj) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance())) {
                return false;
            }
            if (lineNumber != other.lineNumber) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            if (scopeLevel != other.scopeLevel) {
                return false;
            }
            return true;
        }

        private SameVarNotUseInDefferentScopeChecker getEnclosingInstance() {
            return SameVarNotUseInDefferentScopeChecker.this;
        }

        /**
         * Enable compareTo() between a pair of instances of MemberObj.
         */
        @Override
        public int compareTo(MemberObj memberObj) {
            // Orders by line number only. Entries on the same line compare as 0, and
            // Collections.sort keeps their existing order.
            int rst = -1;
            if (this.lineNumber > memberObj.lineNumber) {
                rst = 1;
            }
            if (this.lineNumber == memberObj.lineNumber) {
                rst = 0;
            }
            return rst;
        }
    }

    /**
     * Perform a complete scan of the file model. All identified defect instances will be stored within this object.
     *
     * @param fileModel
     *            file model obtained from source code file.
     *
     * @return list of defect instances
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // check records defects through saveDefectInstance; they are then read back for this file.
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * Returns the fixer info, creating it on first use.
     *
     * @return FixerInfo object.
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Created on first call and reused afterwards.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_SAMEVAR_NOT_USE_IN_DIFFERENT_SCOPE;
            info.description = "Do not define same var in different scope.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
