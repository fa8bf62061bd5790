/*
 * Turns the best match into scores. Each org position gets a hit score lowered by the gaps around
 * it, or a fixed low score when unmatched. The average gives sumScore, and each name's slice gives
 * its own mean.
 */
package org.velmevan.asr;

import java.util.Arrays;

// 识别结果打分
public class ResultScore {
	private float[] orgScore;
	private float sumScore;
	private int[] nameScores;

	private static final int Highest = 96;
	private static final int HitMid = 55;
	private static final int HitHigh = 75;
	private static final int HitMax = Highest - 4;
	private static final int Lowest = 40;

	private static final float HighPiece = -8.5f;
	private static final float MidBase = -17f;
	private static final float MidPiece = -2.5f;

	private static final int RandRange = 4;

	public void calc(IMInfo match, int resLen, int[] nameLens) {
		calcWordScore(match, resLen);
		calcNameScore(nameLens);
	}

	public float[] getOrgScore() {
		return orgScore;
	}

	public float getSumScore() {
		return sumScore;
	}

	public int[] getNameScores() {
		return nameScores;
	}

	/**
	 * Callers pass the larger gap as dist. Past the table, dist becomes dist + near - 3 capped at
	 * 8: dist 4 and near 1 give -17 + 2 × -2.5 = -22.
	 */
	private static float calcEdge(int dist, int near) {
		if (dist == 0)
			return 0;
		if (dist == 1 && near == 0)
			return HighPiece;
		if (dist == 1 && near == 1)
			return MidBase;
		if (dist == 2 && near == 0)
			return HighPiece + HighPiece / 2;
		if (dist == 2 && near == 1)
			return MidBase + MidPiece;
		if (dist == 2 && near == 2)
			return MidBase + MidPiece * 2;
		if (dist == 3 && near == 0)
			return MidBase;
		if (dist == 3 && near == 1)
			return MidBase + MidPiece * 2;
		if (dist == 3 && near == 2)
			return MidBase + MidPiece * 3;
		if (dist == 3 && near == 3)
			return MidBase + MidPiece * 4;

		dist += near - 3;
		if (dist > 8)
			dist = 8;
		return MidBase + MidPiece * dist;
	}

	private static float calcDist(int cur, int total) {
		float s = (float) cur / total * 2;
		// The current time modulo 4 picks a factor from 1/4 to 1, so the bonus ranges from (s+4)/4
		// to s+4.
		s = (s + RandRange) * (System.currentTimeMillis() % RandRange + 1) / RandRange;
		return s;
	}

	private void calcWordScore(IMInfo match, int resLen) {
		float score = 0;
		int[] pos = match.szPos;
		orgScore = new float[pos.length];
		Arrays.fill(orgScore, 0);
		sumScore = 0;
		int i = 0;
		int lastPos = -1;
		int dist = 0;
		int near = 0;
		for (i = 0; i < orgScore.length; ++i) {
			if (pos[i] >= 0) {
				score = HitMax;
				// 最长间距(大于1), 平局时较短间距优先
				dist = lastPos;
				lastPos = pos[i];
				dist = pos[i] - dist - 1;
				near = AsrUtil.idxOfNotVal(pos, i + 1, -1);
				near = (near > -1 ? pos[near] : resLen);
				near = near - pos[i] - 1;
				score += (near > dist ? calcEdge(near, dist) : calcEdge(dist,
						near));
			} else {
				score = Lowest;
			}
			orgScore[i] = score;
			sumScore += score;
		}

		sumScore /= orgScore.length;
		if (sumScore > 60)
			sumScore += calcDist(match.nDist, resLen);
	}

	private void calcNameScore(int[] nameLens) {
		int i = 0;
		int len = 0;
		double score = 0;

		int nameLen = nameLens.length;
		nameScores = new int[nameLens.length];

		int cur = 0;
		len = 0;
		for (i = 0; i < nameLen; ++i) {
			score = 0;
			len = 0;
			// nameLens holds running end offsets, so [2, 2, 5] gives name 0 entries 0-1, name 1
			// none and a score of -1, and name 2 entries 2-4. Means are truncated to int.
			while (cur < nameLens[i]) {
				score += orgScore[cur];
				++len;
				++cur;
			}
			nameScores[i] = (int) (len > 0 ? score / len : -1);
		}
	}
}
