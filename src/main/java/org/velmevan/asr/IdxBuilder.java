/*
 * Converts recognised text into dictionary indices, one per non-empty token, using -1 for a token
 * missing from the map.
 */
package org.velmevan.asr;

import java.util.HashMap;

// 计算正式识别结果在词典中的索引值
public class IdxBuilder {
	private int[] resIdxs;

	private void searchIdx(String resWords, HashMap<String, Integer> dicMap) {
		String[] words = resWords.split("[ ,.\t]");
		Integer idx = null;
		int l = 0;
		for (int i = 0; i < words.length; ++i) {
			if (words[i].length() > 0)
				++l;
		}
		// Sized by the first count, because adjacent separators leave empty tokens: "a, b" splits
		// into "a", "", "b" and gives two entries.
		resIdxs = new int[l];
		l = 0;
		for (int i = 0; i < words.length; ++i) {
			resWords = words[i];
			if (resWords.length() > 0) {
				idx = dicMap.get(resWords);
				resIdxs[l++] = (idx != null ? idx : -1);
			}
		}
	}

	public void calc(HashMap<String, Integer> dicMap, String resWords) {
		searchIdx(resWords, dicMap);
	}

	public int[] getResIdxs() {
		return resIdxs;
	}
}
