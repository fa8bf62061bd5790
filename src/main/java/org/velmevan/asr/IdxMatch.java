/*
 * Finds the best order-keeping alignment of the original indices with the recognised ones. A
 * depth-first search gives each org position a later res position holding the same value, or -1,
 * using a chain of Ctx objects in place of recursion. calcRes scores each candidate and
 * calcAndCompare keeps the best in last.
 */
package org.velmevan.asr;

import android.util.Log;

import java.util.Arrays;

public class IdxMatch {
	private int[] szO;
	private int[] szR;
	private int nO;
	private int nR;
	private int nS;
	private IMInfo last = new IMInfo();
	private IMInfo cur = new IMInfo();

	public IMInfo getBestMatch() {
		return last;
	}

	public void calc(int[] org, int[] res, int maxSpace) {
		szO = org;
		szR = res;
		init(org.length, res.length, maxSpace);
		reset();
		for (Ctx ctx = new Ctx(); ctx != null;)
			ctx = loopSearch(ctx);
	}

	private void init(int o, int r, int s) {
		nO = o;
		nR = r;
		nS = s;
		last.szPos = new int[o];
		last.szSpace = new int[s];
		cur.szPos = new int[o];
		cur.szSpace = new int[s];
	}

	private void reset() {
		stack = 0;
		last.reset();
		cur.reset();
	}

	private static class Ctx {
		/**
		 * next is the context to resume. bNormal is false while a child pushed from the current j
		 * is pending, so re-entry clears that child's positions instead of searching.
		 */
		private Ctx next = null;
		private boolean bNormal = true;
		// [0....nO-1]
		private int i = 0;
		// [i...r]
		private int j = 0;
		// [i+1...r]
		private int bj = 0;

		private void initJ() {
			if (bNormal)
				j = bj;
		}

		private boolean normal() {
			return bNormal;
		}
	}

	/**
	 * Number of child contexts now pushed, equal to the hits fixed by ancestor levels.
	 */
	private int stack = 0;

	// one step of the depth-first search; returns the context to continue with, or null when done
	private Ctx loopSearch(Ctx ctx) {
		for (; ctx.i < nO; ++ctx.i) {
			ctx.initJ();
			for (; ctx.j < nR; ++ctx.j) {
				if (ctx.normal()) {
					// Prunes when matching every remaining res slot still cannot beat the best:
					// last.nHit 3, stack 1 and one slot left end this level.
					if (last.nHit > stack + (nR - ctx.j))
						break;
					ctx.j = AsrUtil.idxOfVal(szR, ctx.j, szO[ctx.i]);
					// This org position stays unmatched, and the outer loop tries the next one
					// from the same bj.
					if (ctx.j <= -1) {
						cur.szPos[ctx.i] = -1;
						break;
					}
					cur.szPos[ctx.i] = ctx.j;
					if (ctx.i + 1 != nO) {
						Ctx recur = new Ctx();
						recur.i = ctx.i + 1;
						recur.j = recur.bj = ctx.j + 1;
						recur.next = ctx;
						ctx.bNormal = false;
						stack++;
						return recur;
					}
					calcAndCompare();
				} else {
					// returned from the deeper level
					Arrays.fill(cur.szPos, ctx.i, nO, -1);
					ctx.bNormal = true;
					stack--;
				}
			}
			if (last.nHit > stack + (nO - ctx.i))
				return ctx.next;
		}
		calcAndCompare();
		return ctx.next;
	}

	private void printResult(IMInfo info, String prefix) {
		StringBuilder sp = new StringBuilder(256);
		sp.append(prefix
				+ String.format(":[%05d,%02d]", info.nSeq, stack));
		int i;
		for (i = 0; i < nR; ++i) {
			if (AsrUtil.idxOfVal(info.szPos, 0, i) > -1) {
				sp.append('(');
				sp.append(szR[i]);
				sp.append(')');
			} else {
				sp.append(' ');
				sp.append(szR[i]);
				sp.append(' ');
			}
		}
		sp.append(String.format("\thit=%d,dist=%d,cont=%d,maxspace=%d:",
				info.nHit, info.nDist, info.nCont, info.nSpace));
		for (i = 0; i < info.nSpace; ++i) {
			sp.append(info.szSpace[i]);
			sp.append(' ');
		}
		if (sp.charAt(sp.length() - 1) == ' ')
			sp.setLength(sp.length() - 1);
		sp.append("\r\n");
		Log.e("IdxMatch", sp.toString());
	}

	private boolean onResult(boolean update) {
		if (update) {
			last.copy(cur);
		}

		return update;
	}

	/**
	 * Ranking: more hits, then more contiguous hits, then a narrower span, then fewer gaps when
	 * szSpace counts are compared from index 0, then a smaller widest gap. Full ties keep the
	 * earlier candidate. last.nHit also drives the pruning.
	 */
	private boolean calcAndCompare() {
		calcRes(cur);
		// After a copy, last.nSeq tells which candidate won.
		cur.nSeq++;

		// 词命中数目,多者胜
		if (cur.nHit > last.nHit)
			return onResult(true);
		if (cur.nHit < last.nHit)
			return onResult(false);
		// =cur.nHit @ last.nHit
		// 连续命中数量,多者胜
		if (cur.nCont > last.nCont)
			return onResult(true);
		if (cur.nCont < last.nCont)
			return onResult(false);
		// =cur.nCont @ last.nCont
		// 命中横向跨度,近者胜
		if (cur.nDist < last.nDist)
			return onResult(true);
		if (cur.nDist > last.nDist)
			return onResult(false);
		// =cur.nDist @ last.nDist
		// 连续不命中的最大个数,少者胜
		int l = last.nSpace > cur.nSpace ? cur.nSpace : last.nSpace;
		int[] szcur = cur.szSpace;
		int[] szlast = last.szSpace;
		for (int i = 0; i < l; ++i) {
			if (szcur[i] < szlast[i])
				return onResult(true);
			if (szcur[i] > szlast[i])
				return onResult(false);
		}
		// =cur.max @ last.max
		if (last.nSpace <= cur.nSpace)
			return onResult(false);
		else
			return onResult(true);
	}

	/**
	 * Gaps run from the slot after the previous hit, starting at 0, and are capped at nS; slots
	 * after the last hit do not count. For szPos [1,2,5] the gaps are 1 and 2, so nSpace is 2.
	 */
	private void calcRes(IMInfo res) {
		int i = 0;
		int b = 0;
		int e = 0;
		int[] sz = res.szPos;
		res.nSpace = 0;
		Arrays.fill(res.szSpace, 0);
		res.nHit = res.nCont = res.nDist = 0;
		// 命中个数
		for (i = 0; i < nO; ++i)
			if (sz[i] > -1)
				++res.nHit;
		if (res.nHit == 0)
			return;
		// 计算最大空白
		b = 0;
		e = 0;
		for (i = 0; i < nO; ++i) {
			if (sz[i] >= 0) {
				if (sz[i] > b) {
					b = sz[i] - b;
					if (b > nS)
						b = nS;
					if (b > res.nSpace)
						res.nSpace = b;
					AsrUtil.addInt(res.szSpace, b, 1);
				}
				b = sz[i] + 1;
			}
		}
		// 计算连续命中
		for (i = 0; i < nO; ++i) {
			// A hit is contiguous when its neighbours' positions differ by exactly two. A missing
			// left one counts as -1, and a right one that is missing or below 1 counts as nO. For
			// [3,4,5] only the middle qualifies, so nCont is 1.
			if (sz[i] >= 0) {
				b = -1;
				e = nO;
				if (i > 0)
					b = res.szPos[i - 1];
				if (i < nO - 1)
					e = res.szPos[i + 1];
				if (e < 1)
					e = nO;
				if (e == b + 2)
					++res.nCont;
			}
		}
		// 计算命中间距
		for (i = 0; i < nO; ++i) {
			if (sz[i] > -1) {
				b = sz[i];
				break;
			}
		}
		for (i = nO - 1; i > -1; --i) {
			if (sz[i] > -1) {
				e = sz[i];
				break;
			}
		}
		res.nDist = e - b;
	}
}
