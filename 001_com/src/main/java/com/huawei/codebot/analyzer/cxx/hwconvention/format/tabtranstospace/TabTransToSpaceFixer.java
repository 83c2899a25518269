/*
 * Finds each line of the current file that contains a tab and records a defect holding that line
 * with its tabs expanded to spaces. detectDefectsForFileModel hands the base class's current lines
 * to transAllTabToSpace, which rebuilds each such line and saves it through
 * saveDefectInstanceWithFixedLine, then returns the defects the base class gathered for the file.
 * Tab stops fall every four columns of the rebuilt line, as computed by calcSpaceCntByTabIndex.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.tabtranstospace;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *  修复/检测类 用来给代码中的TABKEY转化为空格
 * eg：namespace aaa{    =》  namespace aaa{
        \t int a=1;          int a=1;(这里同第一行空三格)
           \t int b=2;          int b=2;(这里同第一行空三格)
     }                       }
 * </pre>
 *
 */
@Deprecated
public class TabTransToSpaceFixer extends CxxGenericDefectFixer {
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.TRANS_TAB_TO_SPACE;
            info.description = "产品线特定修复: 将tab键转化为空格";

            fixerInfo = info;
        }

        return fixerInfo;
    }

    /**
     * 获取代码文件中的lines,将行中的TAB移除并依次添加到defectInstances中
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        List<String> codeList = super.getCurrentFileLines();
        transAllTabToSpace(codeList);
        return super.getCurrentFileDefectInstances();
    }

    /**
     * 将当前代码中每一行的TAB转化成空格
     *
     * @param codeList 待fix代码行
     */
    private void transAllTabToSpace(List<String> codeList) {
        Preconditions.checkNotNull(codeList);
        Preconditions.checkNotNull(this.getDefectInstances());

        int lineNum = 0;
        for (String codeLine : codeList) {
            // Incremented before the tab test, so line numbers are 1-based and stay in step with
            // lines that hold no tab.
            lineNum++;
            if (codeLine.contains("\t")) {
                char[] codeLineArray = codeLine.toCharArray();
                List<Character> codeLineFixed = new ArrayList<>();
                // Column in the rebuilt line, not the original, so a tab's width depends on spaces
                // earlier tabs produced; in "ab\tc" the tab sits at column 2, becomes 2 spaces,
                // and 'c' lands at column 4.
                int indexOfFixedLine = 0;
                for (int i = 0; i < codeLineArray.length; i++) {
                    char currentChar = codeLineArray[i];
                    int tabToSpaceCnt = 0;
                    if (currentChar == '\t') {
                        // 直接用空格代替tab键，进行子一个cell对齐
                        tabToSpaceCnt = calcSpaceCntByTabIndex(indexOfFixedLine);
                        for (int j = 0; j < tabToSpaceCnt; j++) {
                            codeLineFixed.add(' ');
                            indexOfFixedLine++;
                        }
                    }
                    else {
                        codeLineFixed.add(currentChar);
                        indexOfFixedLine++;
                    }
                }
                String codeFixed = Joiner.on("").join(codeLineFixed);
                this.saveDefectInstanceWithFixedLine(lineNum, codeFixed);
            }
        }
    }

    /**
     * 计算每一个TAB按照指定规则转换空格的数目
     * 规则：单个tab转换为4个空格。
     * 具体操作：构造一个个逻辑单元列表，每个单元占四列，一次累加计算，tab关键字的值是单元格列表中的头部的值比较当前tab出现的位置的差值
     *
     * @param indexOfFixedLine tab所在fixCodeline的列索引值（索引从0开始）
     * @return tab等价的空格数目，一般是四
     */
    private int calcSpaceCntByTabIndex(int indexOfFixedLine) {
        int ret = -1;

        // Distance to the next multiple of four: for column 6 the loop tries 6, 7, then 8 and
        // returns 2. Any four consecutive integers hold a multiple of four, so for a non-negative
        // column fourTimesVal is always set and -1 is never returned.
        if (indexOfFixedLine % 4 != 0) {
            int indexTmp = indexOfFixedLine;
            int fourTimesVal = 0;
            for (int i = 0; i < 4; i++) {
                if (indexTmp % 4 == 0) {
                    fourTimesVal = indexTmp;
                    break;
                }
                indexTmp++;
            }
            ret = fourTimesVal - indexOfFixedLine;
        }
        else {
            // A tab already on a tab stop advances a full four columns, e.g. column 0 or 8 gives
            // 4.
            ret = 4;
        }

        return ret;
    }
}
