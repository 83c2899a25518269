/*
 * Holds the features computed for one comment: its length, scale, label, id, several frequency
 * scores, the pure-comment and pure-code flags, and one frequency per symbol in
 * CommentedOutCodeFeatureParser.SYMBOL. Callers fill the scalar values through setters and the
 * symbol frequencies one index at a time, then read them back through getters. It implements
 * Serializable, so a filled record can be written out with its features.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.commentedoutcode;

import java.io.Serializable;
import java.util.Arrays;

public class CommentInfo implements Serializable {

    private int length;

    private double scale;

    private int label;

    private String id;

    private double tokenStyleFreq;

    private double wordFreq;

    private double wordNum;

    private double spaceFreq;
    /**
     * Both flags start false until a setter changes them.
     */
    private boolean isPureComment;
    private boolean isPureCode;

    /**
     * Sized to CommentedOutCodeFeatureParser.SYMBOL, so symbol index i here is the frequency of
     * SYMBOL[i].
     */
    private double[] symbolFreqs = new double[CommentedOutCodeFeatureParser.SYMBOL.length];

    private double twoSymbolFreq;

    private double charSymbolFreq;

    private double charSymbolCharFreq;

    private double charSymbolOverFreq;

    /**
     * Returns the live array, not a copy, so writes by the caller change this record's features.
     */
    public double[] getSymbolFreqs() {
        return symbolFreqs;
    }

    /**
     * The index must lie in 0 to SYMBOL.length - 1; anything outside throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSymbolFreqsByIndex(int index, double val) {
        this.symbolFreqs[index] = val;
    }

    public CommentInfo() {
        // Every symbol frequency starts at 0.0, so a symbol never set by setSymbolFreqsByIndex
        // reads as zero.
        Arrays.fill(symbolFreqs, 0);
    }

    public int getLength() {
        return length;
    }

    public double getScale() {
        return scale;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getTokenStyleFreq() {
        return tokenStyleFreq;
    }

    public void setTokenStyleFreq(double tokenStyleFreq) {
        this.tokenStyleFreq = tokenStyleFreq;
    }

    public double getWordFreq() {
        return wordFreq;
    }

    public void setWordFreq(double wordFreq) {
        this.wordFreq = wordFreq;
    }

    public double getWordNum() {
        return wordNum;
    }

    public void setWordNum(double wordNum) {
        this.wordNum = wordNum;
    }

    public double getSpaceFreq() {
        return spaceFreq;
    }

    public void setSpaceFreq(double spaceFreq) {
        this.spaceFreq = spaceFreq;
    }

    public boolean isPureComment() {
        return isPureComment;
    }

    public void setPureComment(boolean pureComment) {
        isPureComment = pureComment;
    }

    public boolean isPureCode() {
        return isPureCode;
    }

    public void setPureCode(boolean pureCode) {
        isPureCode = pureCode;
    }

    public double getTwoSymbolFreq() {
        return twoSymbolFreq;
    }

    public void setTwoSymbolFreq(double twoSymbolFreq) {
        this.twoSymbolFreq = twoSymbolFreq;
    }

    public double getCharSymbolFreq() {
        return charSymbolFreq;
    }

    public void setCharSymbolFreq(double charSymbolFreq) {
        this.charSymbolFreq = charSymbolFreq;
    }

    public double getCharSymbolCharFreq() {
        return charSymbolCharFreq;
    }

    public void setCharSymbolCharFreq(double charSymbolCharFreq) {
        this.charSymbolCharFreq = charSymbolCharFreq;
    }

    public double getCharSymbolOverFreq() {
        return charSymbolOverFreq;
    }

    public void setCharSymbolOverFreq(double charSymbolOverFreq) {
        this.charSymbolOverFreq = charSymbolOverFreq;
    }
}
