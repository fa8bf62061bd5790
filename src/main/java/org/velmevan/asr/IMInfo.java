package org.velmevan.asr;

import java.util.Arrays;

// idx match info
public class IMInfo {
	/**
	 * szPos[i] is the result position matched to original word i, or -1. nSeq is the ordinal of
	 * the candidate this info came from.
	 */
	public int[] szPos;
	public int nSeq;
	public int nHit;
	public int nCont;
	public int nDist;

	public void reset() {
		nSeq = nHit = nCont = nDist = 0;
		Arrays.fill(szPos, -1);
		Arrays.fill(szSpace, 0);
	}

	/**
	 * other's arrays must be at least as long as this one's.
	 */
	public void copy(IMInfo other) {
		nSeq = other.nSeq;
		nHit = other.nHit;
		nCont = other.nCont;
		nDist = other.nDist;
		nSpace = other.nSpace;
		System.arraycopy(other.szPos, 0, szPos, 0, szPos.length);
		System.arraycopy(other.szSpace, 0, szSpace, 0, szSpace.length);
	}

	// max space width
	public int nSpace;
	// array. idex: >=1 max space width, value: count
	public int[] szSpace;
}
