/*
 * Plain holder of public result, name, word, score and dictionary fields, with no behaviour of its
 * own.
 */
package org.velmevan.asr;

import java.util.HashMap;

public class DataSource {
	public String resTxt;
	public int []resIdxs;
	public String []nameTxts;
	public int []nameLens;
	public String []orgWords;
	public int []orgIdxs;
	public float []orgScore;
	public IMInfo match;
	public float sumScore;
	public HashMap<String,Integer> dicMap;
	public String []dicTxt;
	public int []nameScores;
}
