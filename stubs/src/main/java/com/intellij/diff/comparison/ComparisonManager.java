// Stand-in for the IntelliJ Platform's com.intellij.diff.comparison.ComparisonManager: line comparison of two texts (a plain longest-common-subsequence diff).
package com.intellij.diff.comparison;

import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.fragments.LineFragmentImpl;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.ArrayList;
import java.util.List;

/** Compares texts line by line; each run of unmatched lines becomes one fragment. */
public class ComparisonManager {
    private static final ComparisonManager INSTANCE = new ComparisonManager();

    public static ComparisonManager getInstance() {
        return INSTANCE;
    }

    /**
     * The indicator is never checked, so this comparison cannot be cancelled as the platform's
     * can. It always builds the full table of (n+1)×(m+1) ints.
     */
    public List<LineFragment> compareLines(CharSequence text1, CharSequence text2, ComparisonPolicy policy,
        ProgressIndicator indicator) {
        String[] lines1 = lines(text1);
        String[] lines2 = lines(text2);
        int[] starts1 = lineStarts(lines1);
        int[] starts2 = lineStarts(lines2);
        int n = lines1.length;
        int m = lines2.length;
        int[][] common = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                common[i][j] = same(lines1[i], lines2[j], policy) ? common[i + 1][j + 1] + 1
                    : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        List<LineFragment> fragments = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && same(lines1[i], lines2[j], policy)) {
                i++;
                j++;
                continue;
            }
            int start1 = i;
            int start2 = j;
            while ((i < n || j < m) && !(i < n && j < m && same(lines1[i], lines2[j], policy))) {
                if (j >= m || (i < n && common[i + 1][j] >= common[i][j + 1])) {
                    i++;
                } else {
                    j++;
                }
            }
            fragments.add(new LineFragmentImpl(start1, i, start2, j, starts1[start1], starts1[i], starts2[start2],
                starts2[j]));
        }
        return fragments;
    }

    private static boolean same(String a, String b, ComparisonPolicy policy) {
        if (policy == ComparisonPolicy.IGNORE_WHITESPACES) {
            return a.replaceAll("\\s+", "").equals(b.replaceAll("\\s+", ""));
        }
        if (policy == ComparisonPolicy.TRIM_WHITESPACES) {
            return a.trim().equals(b.trim());
        }
        return a.equals(b);
    }

    /** Lines without their line breaks; an empty text has one empty line, as a document does. */
    private static String[] lines(CharSequence text) {
        return text.toString().split("\n", -1);
    }

    private static int[] lineStarts(String[] lines) {
        int[] starts = new int[lines.length + 1];
        for (int k = 0; k < lines.length; k++) {
            starts[k + 1] = starts[k] + lines[k].length() + (k < lines.length - 1 ? 1 : 0);
        }
        return starts;
    }
}
