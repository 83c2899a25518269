/*
 * Mines fix patterns by counting how often each defect template was paired with each guided
 * template. add records one observed pair and marks the cached ratios stale; generateFixPatterns
 * recomputes them through mine only when needed, then keeps the pairs that reach both thresholds.
 * A pair's ratio is its count divided by the count of its defect template. A defect seen 4 times,
 * 3 of them with guided template G, gives G a ratio of 0.75.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.safefunccheckedreturn;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Table;

import java.util.Map;

@Deprecated
public class FixPatternSimpleMiner {
    //table中保存guidedTemplate的引用
    private Table<String, String, GuidedTemplate> defectFixTemplateRefs = HashBasedTable.create();
    /**
     * Each pair key is a one-entry map from defect index to guided index, and HashMap equality by
     * content makes equal pairs count together.
     */
    private Multiset<Map<String, String>> defectFixTemplateCounter = HashMultiset.create();
    private Multiset<String> defectTemplateCounter = HashMultiset.create();
    private Map<Map<String, String>, Double> defectFixTemplateRatio = Maps.newHashMap();
    private boolean needReMine = true;

    public void add(String defectTemplateIndex, GuidedTemplate guidedTemplate) {
        String guidedTemStringIndex = guidedTemplate.getGuidedTemplateIndex();
        // Only the first template seen for a pair is kept; later ones with the same indices only
        // raise the counts.
        if (!defectFixTemplateRefs.contains(defectTemplateIndex, guidedTemStringIndex)) {
            defectFixTemplateRefs.put(defectTemplateIndex, guidedTemStringIndex, guidedTemplate);
        }

        Map<String, String> defectFixTemplate = Maps.newHashMap();
        defectFixTemplate.put(defectTemplateIndex, guidedTemStringIndex);

        defectFixTemplateCounter.add(defectFixTemplate);
        defectTemplateCounter.add(defectTemplateIndex);

        needReMine = true;
    }

    private void mine() {
        if (!needReMine) {
            return;
        }

        defectFixTemplateRatio = Maps.newHashMap();
        for (Multiset.Entry<Map<String, String>> entry : defectFixTemplateCounter.entrySet()) {
            // Each key map holds a single entry, so this inner loop runs once per pair.
            for (Map.Entry<String, String> innerEntry : entry.getElement().entrySet()) {
                double ratio = (double)entry.getCount() / defectTemplateCounter.count(innerEntry.getKey());
                defectFixTemplateRatio.put(entry.getElement(), ratio);
            }
        }

        needReMine = false;
    }

    public Map<String ,FixPattern> generateFixPatterns(double ratioThreshold, int countThreshold) {
        this.mine();

        Map<String ,FixPattern> patterns = Maps.newLinkedHashMap();
        for (Map.Entry<Map<String, String>, Double> entry : defectFixTemplateRatio.entrySet()) {
            double defectFixRatio = entry.getValue();
            // Both thresholds are inclusive: a pair whose ratio equals ratioThreshold and whose
            // count equals countThreshold is kept.
            if (defectFixRatio < ratioThreshold) {
                continue;
            }

            int defectFixCount = defectFixTemplateCounter.count(entry.getKey());
            if (defectFixCount < countThreshold) {
                continue;
            }

            for (Map.Entry<String, String> innerEntry : entry.getKey().entrySet()) {
                FixPattern pattern = new FixPattern();
                pattern.setDefectTemplateIndex(innerEntry.getKey());
                GuidedTemplate guidedTemplate = defectFixTemplateRefs.get(innerEntry.getKey(), innerEntry.getValue());
                pattern.addFixedTemplateLines(guidedTemplate.getGuidedTemplateLines());
                pattern.setRatio(defectFixRatio);
                pattern.setCount(defectFixCount);

                pattern.getContext().add(guidedTemplate.getContext());
                // Results are keyed by defect index alone. If several guided templates of one
                // defect pass, the one iterated last, in HashMap order, replaces the rest.
                patterns.put(innerEntry.getKey(), pattern);
            }
        }

        return patterns;
    }

    /**
     * A count threshold of 0 filters on ratio alone, since every recorded pair has a count of at
     * least 1.
     */
    public Map<String ,FixPattern> generateFixPatterns(double threshold) {
        return this.generateFixPatterns(threshold, 0);
    }
}
