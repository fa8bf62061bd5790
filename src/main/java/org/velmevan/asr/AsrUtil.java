/*
 * Static helpers that copy ArrayLists into plain arrays, scan an int array from a start index for
 * a value or a non-value, add a constant to a prefix of an array, and open the microphone for mono
 * 16-bit capture.
 */
package org.velmevan.asr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;

public class AsrUtil {

	public static String[] arrayToSz(ArrayList<String> arr) {
		String []sz = new String[arr.size()];
		for(int i=0;i<sz.length;i++){
			sz[i] = arr.get(i);
		}
		return sz;
	}

	public static int[] arrayToSzI(ArrayList<Integer> arr) {
		int []sz = new int[arr.size()];
		for(int i=0;i<sz.length;i++){
			sz[i] = arr.get(i);
		}
		return sz;
	}

	/**
	 * Scans from beg to the end and returns -1 when nothing matches or beg is already past the
	 * end. For example, {5,0,0} with beg 1 and val 0 gives 1.
	 */
	public static int idxOfVal(int[] sz, int beg, int val) {
		for(;beg<sz.length;beg++){
			if(sz[beg]==val)return beg;
		}
		return -1;
	}
	public static int idxOfNotVal(int[] sz, int beg, int val) {
		for(;beg<sz.length;beg++){
			if(sz[beg]!=val)return beg;
		}
		return -1;
	}

	/**
	 * Adds val to entries len-1 down to 0, so len must not exceed sz.length. A len of 0 changes
	 * nothing.
	 */
	public static void addInt(int[] sz, int len, int val) {
		while(len-->0){
			sz[len] += val;
		}
	}

	/**
	 * A sampleRate of 0 makes this a probe. It tries 16000 Hz and releases the recorder if it
	 * started, but still returns that released object, so only null versus non-null means anything
	 * to a probe caller.
	 */
	public static AudioRecord createRecord(int sampleRate) {
		AudioRecord ar = null;
        boolean bTestOnly = false;
        if(sampleRate==0){
        	bTestOnly = true;
        	sampleRate = 16000;
        }
		// The buffer size is given in bytes: 16-bit mono at 16000 Hz gives 16000 * 2 * 500 / 1000
		// = 16000 bytes.
		try {
			//参数依次是声音源、采样率、录音通道、采样格式、缓冲区大小
			ar = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate,
					AudioFormat.CHANNEL_IN_MONO, 
					AudioFormat.ENCODING_PCM_16BIT,
					sampleRate * 2 * 500 / 1000);//缓冲大小为500ms的数据
			ar.startRecording();
			//查看是否开始录音
			int res = ar.getRecordingState();
			// A recorder that does not reach the recording state is released and null is returned,
			// the same as when construction throws.
			if(res != AudioRecord.RECORDSTATE_RECORDING){
				ar.release();
				ar = null;
			}
		} catch(Exception e) {
			if(ar!=null){
				ar.release();
				ar = null;
			}
		}
		if(bTestOnly && ar!=null){
			ar.release();
		}
		return ar;
	}
}
