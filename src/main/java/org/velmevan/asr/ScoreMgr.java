/*
 * Scores recognised text against a list of names. initWords builds the pronunciation dictionary
 * and index sequence through DictBuilder and returns the sequence words. calc then maps the text
 * to indices, finds the best match with IdxMatch and scores it with ResultScore. calc depends on
 * the state left by an initWords call that did not return null, and an optional trace records each
 * stage.
 */
package org.velmevan.asr;

import java.util.Arrays;
import java.util.HashMap;

public class ScoreMgr {
	public StringBuilder sb = null;
	private HashMap<String, Integer> dicMap;
	private int[] orgIdxs;
	private int[] nameLens;
	private String[] nameTxts;
	private int[] nameScores;
	private float sumScore;

	/**
	 * Turning trace on keeps an existing buffer. initWords empties it, so a trace covers one
	 * initWords and the calc calls after it.
	 */
	public void enableTrace(boolean bOn) {
		if (bOn) {
			if (null == sb)
				sb = new StringBuilder(1024);
		} else
			sb = null;
	}

	public String getTrace() {
		if (sb != null)
			return sb.toString();
		return null;
	}

	private void addArrLine(String prefix, String[] arr) {
		addTxtLine(prefix, Arrays.toString(arr));
	}

	private void addArrLine(String prefix, int[] arr) {
		addTxtLine(prefix, Arrays.toString(arr));
	}

	private void addArrLine(String prefix, float[] arr) {
		addTxtLine(prefix, Arrays.toString(arr));
	}

	private void addTxtLine(String prefix, String txt) {
		sb.append(prefix);
		sb.append(txt);
		sb.append('\n');
	}

	public void clearRes() {
		dicMap = null;
		orgIdxs = null;
		nameLens = null;
		nameTxts = null;
		nameScores = null;
		sumScore = 0;
	}

	/**
	 * When false, names whose words found no pronunciation add no indices, so their score later
	 * comes out as -1.
	 */
	public boolean mStopAtErrWord = true;

	public String[] initWords(String[] nameTxts, String[] orgWords,
			Word2Phone w2p) {
		// 清空数据
		clearRes();
		this.nameTxts = nameTxts;
		if (null != sb) {
			sb.setLength(0);
			addArrLine("nameTxts=", nameTxts);
			addArrLine("orgWords=", orgWords);
		}

		DictBuilder sd = new DictBuilder(w2p);
		// When some name got no index, the error words go to the trace, and by default initWords
		// returns null with the old results already cleared.
		if (!sd.calc(nameTxts, orgWords)) {
			if (null != sb)
				addArrLine("errWords=", sd.getErrWords());
			if(mStopAtErrWord)
				return null;
		}

		dicMap = sd.getMap();
		orgIdxs = sd.getIdxs();
		nameLens = sd.getNameLens();
		String[] fullWords = sd.getSeqWords();
		if (null != sb) {
			addArrLine("nameLens=", nameLens);
			addArrLine("orgIdxs=", orgIdxs);
			addTxtLine("dicMap=", dicMap.toString());
			addArrLine("fullWords=", fullWords);
		}
		return fullWords;
	}

	public float getSumScore() {
		return sumScore;
	}

	public String[] getNameTxts() {
		return nameTxts;
	}

	public int[] getNameScores() {
		// Before calc this gives one zero per name, or null when initWords never set the names.
		return (nameScores != null ? nameScores : nameTxts == null ? null : new int[nameTxts.length]);
	}

	public void calc(String resTxt) {
		IdxBuilder ib = new IdxBuilder();
		ib.calc(dicMap, resTxt);
		final int resIdxs[] = ib.getResIdxs();
		if (null != sb)
			addTxtLine("score beg=", System.currentTimeMillis() + "");
		IdxMatch im = new IdxMatch();
		// maxSpace is the result length, so IdxMatch caps gap widths at it.
		im.calc(orgIdxs, resIdxs, resIdxs.length);
		IMInfo mt = im.getBestMatch();

		ResultScore as = new ResultScore();
		as.calc(mt, resIdxs.length, nameLens);
		float[] orgScore = as.getOrgScore();
		sumScore = as.getSumScore();
		nameScores = as.getNameScores();

		if (null != sb) {
			addTxtLine("score end=", System.currentTimeMillis() + "");
			addTxtLine("resTxt=", resTxt);
			addArrLine("resIdxs=", resIdxs);
			addTxtLine("match=", "hit:" + mt.nHit + ",cont:" + mt.nCont
					+ ",dist:" + mt.nDist + ",space:" + mt.nSpace + ",seq:"
					+ mt.nSeq);
			addArrLine("selPos=", mt.szPos);
			addArrLine("spaces=", mt.szSpace);
			addArrLine("orgScore=", orgScore);
			addArrLine("nameScores=", nameScores);
			addTxtLine("sumScore=", String.format("%1.4f", sumScore));
		}
	}
}
