/*
 * Splits a line at spaces into items, where "[text#tip]" gives an item a tip and "{text#words}"
 * gives it a words part, and stores each item in three index-aligned lists. calc resets state and
 * hands each bracket span to fetchTipsItem or fetchWordsItem, which call each other when one
 * bracket kind sits inside the other. Both write into the shared item buffers, and endItem flushes
 * these into the lists. Getters and getAllKeyword read the lists, so calc must run first.
 */
package org.velmevan.asr;

import java.util.ArrayList;
import java.util.List;

/**
 * 句子分析器
 * 用于分析[]{}格式的文本内容
 */
public class SentenceParser {

    /**
     * Buffers for the item being scanned: its text, the part after '#' inside [], and the part
     * after '#' inside {}. They are emptied after each item.
     */
    private StringBuilder txt = new StringBuilder(32);
    private StringBuilder tips = new StringBuilder(32);
    private StringBuilder words = new StringBuilder(64);

    // 导出结果
    private ArrayList<String> resTxt = new ArrayList<String>();
    /**
     * endItem keeps all three lists the same length, so index i is one item in each; tips and
     * words hold null where that part was empty.
     */
    private ArrayList<String> resTips = new ArrayList<String>();
    private ArrayList<String> resWords = new ArrayList<String>();

    public void clear() {
        txt.setLength(0);
        tips.setLength(0);
        words.setLength(0);
        resTxt.clear();
        resTips.clear();
        resWords.clear();
    }

    public void calc(String _txt) {
        clear();

        char[] szSrc = _txt.toCharArray();
        for (int len = szSrc.length, i = 0; i < len; i++) {
            // A space closes the current item, stray closing brackets are dropped, and any other
            // character joins the item text.
            switch (szSrc[i]) {
                case ' ': {
                    this.endItem();
                }
                break;

                case '[': {
                    i = this.fetchTipsItem(szSrc, i);
                }
                break;
                case '{': {
                    i = this.fetchWordsItem(szSrc, i);
                }
                break;

                case '}':
                case ']': {

                }
                break;

                default: {
                    txt.append(szSrc[i]);
                }
                break;
            }
        }

        this.endItem();
    }

    /**
     * 查询有效词子项内容
     */
    private int fetchWordsItem(char[] szSrc, int pos) {
        int i = pos + 1;
        int len = szSrc.length;

        StringBuilder pBegin = this.txt;
        for (char c; i < len; i++) {
            c = szSrc[i];
            switch (c) {
                case '#': {
                    // Characters before '#' join the item text and those after it join the words
                    // part; a nested [] starts its own scan, which writes to the text again.
                    pBegin = this.words;
                }
                break;

                case '{':
                case ']': {

                }
                break;

                case '[': {
                    i = this.fetchTipsItem(szSrc, i);
                }
                break;

                // 结束循环，返回值指向结束符
                case '}': {
                    // Zeroing len ends the loop after its i++, so i - 1 is the index of '}' and
                    // the caller's i++ steps past it; with no '}', the last index is returned and
                    // scanning stops.
                    len = 0;
                }
                break;

                default: {
                    pBegin.append(c);
                }
                break;
            }
        }

        return i - 1;
    }

    /**
     * 查询词(英文)的注释
     */
    private int fetchTipsItem(char[] szSrc, int pos) {
        int i = pos + 1;
        int len = szSrc.length;

        StringBuilder pBegin = this.txt;
        for (char c; i < len; i++) {
            c = szSrc[i];
            switch (c) {

                case '#': {
                    pBegin = this.tips;
                }
                break;

                case '[':
                case '}': {

                }
                break;

                // 结束循环，返回值指向结束符
                case ']': {
                    len = 0;
                }
                break;

                case '{': {
                    i = this.fetchWordsItem(szSrc, i);
                }
                break;

                default: {
                    pBegin.append(c);
                }
                break;
            }
        }

        return i - 1;
    }

    /**
     * 结束一个项内容
     */
    private void endItem() {
        // An item with no text is dropped along with any tip or words it gathered, so "[#x]"
        // stores nothing.
        if (this.txt.length() > 0) {
            String txtItem = this.txt.toString();
            resTxt.add(txtItem);
            resTips.add(this.tips.length() > 0 ? this.tips.toString() : null);
            resWords.add(this.words.length() > 0 ? this.words.toString() : null);
        }

        this.txt.setLength(0);
        this.tips.setLength(0);
        this.words.setLength(0);
    }

    public String[] getTxt() {
        return AsrUtil.arrayToSz(this.resTxt);
    }

    public String[] getTips() {
        return AsrUtil.arrayToSz(this.resTips);
    }

    public String[] getWords() {
        return AsrUtil.arrayToSz(this.resWords);
    }

    /**
     * 获取全部的关键字
     *
     * @param isRemoveSym 是否需要去掉标点符号
     */
    public void getAllKeyword(List<String> setEn, List<String> setCn, boolean isRemoveSym) {
        for (int i = 0; i < this.resTxt.size(); i++) {
            String tip = this.resTips.get(i);
            // Only items with a tip count, and both lists get one entry each so they stay paired;
            // with isRemoveSym, text "go!" and tip "x" add "go" and "x".
            if (tip != null && tip.length() > 0) {
                String en = this.resTxt.get(i);
                if (isRemoveSym) {
                    en = en.replaceAll("[,.:;?!\"]", "");
                }
                setEn.add(en);
                setCn.add(tip);
            }
        }
    }

}
