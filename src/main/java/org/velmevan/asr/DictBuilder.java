/*
 * Turns the words of a list of names into a sequence of pronunciation indices. calc hands each
 * name's text to addWords, which tries the whole phrase, then its lowercase form, then its single
 * words with digits spelled out. addPh gets pronunciations from Word2Phone and gives words that
 * sound alike one index. No state is cleared between calc calls.
 */
package org.velmevan.asr;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DictBuilder {
	/**
	 * Every accepted spelling maps to its index. ph2idx gives each pronunciation the same index,
	 * and idx2Str keeps the first spelling per index, so both have equal size.
	 */
	private HashMap<String, Integer> str2idx = new HashMap<String, Integer>();
	private ArrayList<String> idx2Str = new ArrayList<String>(32);
	private ArrayList<String> strSeq = new ArrayList<String>(32);
	private ArrayList<String> strErr = new ArrayList<String>(32);
	private ArrayList<Integer> idxs = new ArrayList<Integer>(32);
	private int[] nameLens;
	private HashMap<String, Integer> ph2idx = new HashMap<String, Integer>();
	private HashMap<String, String> str2ph = new HashMap<String, String>();
	private static final String Sep = "[ ,.?!:;\t\"-]+";
	private final Word2Phone w2p;

	public DictBuilder(Word2Phone w2p) {
		this.w2p = w2p;
	}

	/**
	 * orgWords needs at least nameTxts.length entries. nameLens[i] is the running count of indices
	 * after name i, so name i owns the idxs from the previous total up to it. A name adding none
	 * goes into strErr and makes the result false.
	 */
	public boolean calc(String[] nameTxts, String[] orgWords) {
		nameLens = new int[nameTxts.length];
		int oldL = 0;
		for (int i = 0; i < nameTxts.length; ++i) {
			String name = nameTxts[i];
			String word = orgWords[i];
			if (word == null || word.length() == 0)
				word = name;

			if (!TextUtils.isEmpty(word))
				addWords(word);

			if (idxs.size() == oldL)
				strErr.add(word);
			oldL = nameLens[i] = idxs.size();
		}
		if (strErr.size() == 0)
			return true;
		return false;
	}

	public String[] getWords() {
		return AsrUtil.arrayToSz(idx2Str);
	}

	public String[] getSeqWords() {
		return AsrUtil.arrayToSz(strSeq);
	}

	public HashMap<String, Integer> getMap() {
		return str2idx;
	}

	public int[] getIdxs() {
		return AsrUtil.arrayToSzI(idxs);
	}

	public int[] getNameLens() {
		return nameLens;
	}

	public String[] getErrWords() {
		return AsrUtil.arrayToSz(strErr);
	}

	/**
	 * Each digit becomes its word padded by spaces: "a12" gives "a one  two ", and the split in
	 * addWords drops the extra spaces.
	 */
	private static String replaceNumbers(String words) {
		StringBuilder sb = new StringBuilder(128);
		char c = 0;
		for (int i = 0; i < words.length(); ++i) {
			c = words.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(' ');
				switch (c) {
				case '0':
					sb.append("zero");
					break;
				case '1':
					sb.append("one");
					break;
				case '2':
					sb.append("two");
					break;
				case '3':
					sb.append("three");
					break;
				case '4':
					sb.append("four");
					break;
				case '5':
					sb.append("five");
					break;
				case '6':
					sb.append("six");
					break;
				case '7':
					sb.append("seven");
					break;
				case '8':
					sb.append("eight");
					break;
				case '9':
					sb.append("nine");
					break;
				}
				sb.append(' ');
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A new pronunciation takes the next index, ph2idx.size(). A known one reuses its index and
	 * records the first spelling, so if "sea" got 0 and "see" sounds the same, both push 0 and
	 * "sea" twice.
	 */
	private boolean addPh(String someWords) {
		Integer idx = str2idx.get(someWords);
		if (idx == null) {
			String ph = w2p.findPhone(someWords);
			if (ph == null)
				return false;
			idx = ph2idx.get(ph);
			if (idx == null) {
				idx = ph2idx.size();
				ph2idx.put(ph, idx);
				idx2Str.add(someWords);
				str2idx.put(someWords, idx);
			} else {
				str2idx.put(someWords, idx);
				someWords = idx2Str.get(idx);
			}
		}
		strSeq.add(someWords);
		idxs.add(idx);
		return true;
	}

	public static String Trim(String org, String dels) {
		if (org == null || org.length() == 0)
			return org;
		if (dels == null || dels.length() == 0)
			return org;
		int b = 0;
		int e = org.length();
		while (b < e) {
			if (dels.indexOf(org.charAt(b)) > -1)
				++b;
			else
				break;
		}
		while (b < e) {
			if (dels.indexOf(org.charAt(e - 1)) > -1)
				--e;
			else
				break;
		}
		if (b == e)
			return "";
		if (b == 0 && e == org.length())
			return org;
		return org.substring(b, e);
	}

	@SuppressLint("DefaultLocale")
	private void addWords(String someWords) {
		// Trim strips any leading or trailing character that occurs in the Sep text.
		someWords = Trim(someWords, Sep);
		if (addPh(someWords))
			return;
		// 转小写
		someWords = someWords.toLowerCase();
		if (addPh(someWords))
			return;
		// 数字
		someWords = replaceNumbers(someWords);
		String[] words = someWords.split(Sep);
		if (words == null)
			return;

		for (int i = 0; i < words.length; ++i) {
			someWords = words[i];
			if (someWords.length() > 0)
				addPh(someWords);
		}
	}
}
