/*
 * Reports C++ access specifier labels that are out of public, protected, private order or wrongly
 * indented. detectDefectsForFileModel calls check, which walks the translation unit through
 * checkNode to collect every visibility label. Labels are grouped first by nesting depth and then
 * by the string form of the enclosing node, as a map from start line to visibility value.
 * dealVisibilityLine scans each group in line order and adds offending lines to the shared
 * invalidLineSet. check reports each collected line once after all groups are done.
 */
package com.huawei.codebot.analyzer.cxx.maple;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTVisibilityLabel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maple check class scope order.
 */
public class ClassScopeOrderMaple extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(ClassScopeOrderMaple.class);

    /**
     * Lines to report for the current file. It is a set, so a line that fails both the indent test
     * and the order test is reported once; check clears it at the start of each file.
     */
    private Set<Integer> invalidLineSet = new HashSet<>();

    private void check(CxxFileModel fileModel) {
        invalidLineSet.clear();
        Map<Integer, Map<String, Map<Integer, Integer>>> invalidLineMap = new HashMap<>();
        // Depth starts at 0 and becomes 1 at the first node that directly holds a visibility
        // label.
        int initLevel = 0;
        checkNode(fileModel.getAstTranlationUnit(), invalidLineMap, initLevel);
        List<String> lineContents = fileModel.getFileLines();
        Set<Map.Entry<Integer, Map<String, Map<Integer, Integer>>>> visibilityLabelLevels = invalidLineMap.entrySet();
        for (Map.Entry<Integer, Map<String, Map<Integer, Integer>>> entry : visibilityLabelLevels) {
            Integer visibilityLabelLevel = entry.getKey();
            Map<String, Map<Integer, Integer>> eachParentMap = entry.getValue();
            Collection<Map<Integer, Integer>> eachParentCollection = eachParentMap.values();
            // The level is passed on because the expected indent depends on it.
            dealParentCollection(eachParentCollection, lineContents, visibilityLabelLevel);
        }
        for (Integer ele : invalidLineSet) {
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(ele, defectMsg);
        }
    }

    private void dealParentCollection(Collection<Map<Integer, Integer>> eachParentCollection,
        List<String> lineContents, Integer visibilityLabelLevel) {
        for (Map<Integer, Integer> eachLevelMap : eachParentCollection) {
            // TreeSet puts the label lines in ascending order, which the pairwise order test
            // relies on.
            Set<Integer> visibilityLine = new TreeSet<>(eachLevelMap.keySet());
            dealVisibilityLine(visibilityLine, lineContents, visibilityLabelLevel, eachLevelMap);
        }
    }

    private void dealVisibilityLine(Set<Integer> visibilityLine, List<String> lineContents,
        Integer visibilityLabelLevel, Map<Integer, Integer> eachLevelMap) {
        int firstEle = 0;
        for (Integer ele : visibilityLine) {
            // File lines are 1-based, hence ele - 1. Appending ';' stops trim() from removing
            // trailing whitespace, so the length difference counts only leading whitespace.
            String lineContent = lineContents.get(ele - 1) + ";";
            // Expected indent is (level - 1) * 2 + 1 spaces: level 1 needs 1 space, and level 2, a
            // class nested in a labelled class, needs 3.
            if (lineContent.length() - lineContent.trim().length() != (visibilityLabelLevel - 1) * 2 + 1) {
                invalidLineSet.add(ele);
            }
            firstEle++;
            int innerFirst = 0;
            for (Integer eleInner : visibilityLine) {
                // Skips the first firstEle entries, that is this label and all labels before it,
                // so each label is compared only with later ones.
                if (innerFirst < firstEle) {
                    innerFirst++;
                    continue;
                }
                if (eachLevelMap.get(ele) > eachLevelMap.get(eleInner)) {
                    invalidLineSet.add(ele);
                }
            }
        }
    }

    private void checkNode(IASTNode parent, Map<Integer, Map<String, Map<Integer, Integer>>> invalidLineMap,
        int initLevel) {
        if (!(parent instanceof CPPASTVisibilityLabel)) {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode child : nodes) {
                // The level rises by one for a node with at least one label child, so every
                // descendant of a labelled class body sees the deeper level. The break keeps
                // several labels from raising it more than once.
                if (child instanceof CPPASTVisibilityLabel) {
                    initLevel++;
                    break;
                }
            }
            for (IASTNode child : nodes) {
                checkNode(child, invalidLineMap, initLevel);
            }
            return;
        }
        CPPASTVisibilityLabel node = (CPPASTVisibilityLabel) parent;
        Integer start = node.getFileLocation().getStartingLineNumber();
        if (!invalidLineMap.containsKey(initLevel)) {
            invalidLineMap.put(initLevel, new HashMap<String, Map<Integer, Integer>>());
        }
        // Labels are keyed by the parent node's string form, which keeps labels of different
        // classes at the same depth in separate groups.
        if (!invalidLineMap.get(initLevel).containsKey(parent.getParent().toString())) {
            invalidLineMap.get(initLevel).put(parent.getParent().toString(), new HashMap<Integer, Integer>());
        }
        // A second label with the same start line replaces the first in this map.
        invalidLineMap.get(initLevel).get(parent.getParent().toString()).put(start, node.getVisibility());
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_CLASSSCOPE_ORDER_MAPLE;
            info.description =
                "Class access specifier declarations are in the sequence: public, protected, private. Indent one space.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
