/*
 * Runs microphone capture and speech recognition together on a single handler thread. The Asr
 * builder keeps paths and settings, and checkDecoder lazily builds or resets the native Cfg and
 * Core from them. start() posts procAsr, which prepares the decoder and writes a grammar file from
 * the name and word lists through ScoreMgr and Word2Phone. It then reads 1024-sample blocks and
 * hands each one to a volume meter, an optional AAC file and the decoder, reporting voice-activity
 * changes and new hypotheses through onAsr. onStop gives the milliseconds read, -1 when there is
 * no recorder or the input is flat, and -2 when decoder setup fails.
 */
package org.velmevan.asr;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.sinaapp.bashell.VoAACEncoder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jni.velmevan.asr.Cfg;
import jni.velmevan.asr.Core;

/**
 * All capture and decoding run on one HandlerThread. start() and stop() only flip mbStart (start()
 * also counts mRun), which the loop polls.
 */
public class DecoderEx {
	static {
		System.loadLibrary("asr_core");
	}
	public static class Asr {
		/**
		 * reCfg starts true, but the first checkDecoder takes the core==null branch and clears it,
		 * so the flag only matters after setReinit(true).
		 */
		private boolean reCfg = true;
		private boolean reDic = false;
		private String cfgDir;
		private String dic;
		private String gram;
		private int sampleRate = 0;
		private double noiseLevel = 3;
		static {
			System.loadLibrary("asr_core");
		}
		private Cfg c;
		private Core core;
		private boolean bTrace = false;
		private void _log(String txt){
			if(!bTrace)return;
			if(!TextUtils.isEmpty(txt))
				Log.e("DecoderEx", txt);
		}
		/**
		 * Only settings the builder can change are set here, so running this again before reset
		 * applies new values. -samprate is set only when positive; otherwise the config keeps its
		 * own value, which procAsr reads back as the capture rate.
		 */
		private void initCfg(Cfg c) {
			c.setString("-hmm", cfgDir);
			c.setString("-dict", dic);
			if(sampleRate>0)
				c.setFloat("-samprate", sampleRate);
			c.setFloat("-vad_threshold", noiseLevel);
		}
		/**
		 * Builds everything on the first call. After that it resets only if reCfg is set, and
		 * reloads the dictionary only if reDic is set and reCfg is not. An exception returns false
		 * before the flags are cleared, so the next call retries the same step.
		 */
		private boolean checkDecoder() {
			try{
				if(core==null){
					c = new Cfg();
					c.setBoolean("-bestpath", false);
					c.setFloat("-kws_threshold", 1e-20f);
					c.setInt("-maxwpf", 10);
					c.setInt("-pl_window", 2);
					c.setBoolean("-backtrace", true);
					c.setBoolean("-remove_noise", true);
					initCfg(c);
					core = new Core(c);
				} else if(reCfg){
					initCfg(c);
					core.reset(c);
				} else if(reDic) {
					core.loadDic(dic);
				}
				reDic = false;
				reCfg = false;
			}catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		/**
		 * The suffix of the grammar path chooses the loader. Any other suffix loads nothing and
		 * only selects the name "work".
		 */
		private boolean setGram() {
			_log("setSearch="+gram);
			try{
				if(gram.endsWith(".gram"))
					core.addJsgfGram("work", gram);
				else if(gram.endsWith(".lm"))
					core.addLmGram("work", gram);
				core.selectGram("work");
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		public Asr setReinit(boolean reDo) {
			reCfg = reDo;
			return this;
		}
		public Asr setTrace(boolean trace) {
			bTrace = trace;
			return this;
		}
		public Asr setReloadDic(boolean bReload) {
			reDic = bReload;
			return this;
		}
		public Asr setCfgDir(String cfg) {
			_log("cfgdir:"+cfg);
			cfgDir = cfg;
			return this;
		}
		public Asr setDic(String dicFile) {
			_log("dic="+dicFile);
			dic = dicFile;
			return this;
		}
		public Asr setSampleRate(int rate){
			sampleRate = rate;
			return this;
		}
		public Asr setNoiseLevel(double level) {
			noiseLevel = level;
			return this;
		}
		public Asr setGramFile(String path) {
			gram = path;
			return this;
		}
		public DecoderEx build() {
			return new DecoderEx(this);
		}
		/**
		 * These go straight to core and assume checkDecoder has already built it. procAsr calls
		 * them only after that has happened.
		 */
		public void start(String utt) {
			core.start(utt);
		}
		public void stop() {
			core.stop();
		}
	}
	private Asr asr;
	/**
	 * Returns the live builder. A later setDic or setCfgDir takes effect at the next checkDecoder
	 * only if setReloadDic or setReinit is also called.
	 */
	public Asr getCfg() {
		return asr;
	}

	private HandlerThread mThread;
	private Handler mHdler;
	private volatile boolean mbStart = false;
	// Counts start() calls, so a run ends once a later start() is made and leaves mbStart to it.
	private volatile int mRun = 0;
	/**
	 * Run length in seconds. start() replaces it only with a positive value, so passing 0 keeps
	 * the previous length.
	 */
	private int mSec = 10;
	private String mAac = null;
	public DecoderEx(Asr cfg){
		asr = cfg;
		mThread = new HandlerThread("AsrDecoderThread");
		mThread.start();
		mHdler = new Handler(mThread.getLooper());
	}
	public Handler getHdler() {
		return mHdler;
	}
	public static interface onAsr {
		void onStart();
		void onStop(int samples, double score, String []nameTxts, int []nameScores);
		void onSpeech(boolean vad);
		void onResult(String resStr, boolean bEnd);
		void onVolume(double db);
		void onTimer(int timeMs);
	}
	private onAsr mCB=null;
	public DecoderEx setCallback(onAsr cb){
		mCB = cb;
		return this;
	}
	private int mTimerInterval = 0;
	/**
	 * Ignored while a run is active. Otherwise it stores the level and marks reinit, so the next
	 * checkDecoder resets the core with the new -vad_threshold.
	 */
	public void setNoiseLevel(double level) {
		if(mbStart)return;
		asr.setNoiseLevel(level);
		asr.setReinit(true);
	}
	public void setAacPath(String path) {
		mAac = path;
	}
	private boolean mbAsr = true;
	public void enableAsr(boolean bOn) {
		mbAsr = bOn;
	}
	public boolean isAsr() {
		return mbAsr;
	}
	/**
	 * While running, the whole call is ignored, including the new timer interval. removeCallbacks
	 * drops a run that was posted but has not started yet, so only one procAsr is queued.
	 */
	public void start(int sec, int timerMs) {
		asr._log("start="+mbStart+",sec="+sec);
		if(mbStart)return;
		mbStart = true;
		mRun++;
		mTimerInterval = timerMs>0?timerMs:0;
		if(sec>0)mSec = sec;
		mHdler.removeCallbacks(mAsr);
		mHdler.post(mAsr);
	}
	/**
	 * Only clears the flag. The loop sees it on its next pass, then releases the recorder and
	 * calls onStop on the handler thread.
	 */
	public void stop() {
		asr._log("stop="+mbStart);
		if(!mbStart)return;
		mbStart = false;
	}
	/**
	 * Builds the native core on the handler thread before the first run. The result of
	 * checkDecoder is discarded.
	 */
	public void doInit() {
		mHdler.post(new Runnable() {
			@Override
			public void run() {
				asr.checkDecoder();
			}});
	}

	private static class Volume {
		private double db = 0;
		/**
		 * Mean-square energy in dB: all samples at 100 give 10*log10(10000) = 40. Returns false
		 * for negative values, including silence (log of 0 is -Infinity), and for changes within
		 * 0.001 dB, so onVolume fires only on real changes.
		 */
		private boolean proc(short []data) {
			double sum = 0;
			for(int i=0;i<data.length;i++) {
				sum += data[i]*data[i];
			}
			sum = 10 * Math.log10(sum / data.length);
			if(sum<0)return false;
			if(sum-db<0.001&&sum-db>-0.001)return false;
			db = sum;
			return true;
		}
	}
	private static class AacRecord {
		/**
		 * Holds one block as 16-bit little-endian PCM, 1024 samples in 2048 bytes.
		 */
		private byte []aac_in = new byte[AAC_SAMPLES*2];
		private VoAACEncoder vo=null;
		private FileOutputStream out=null;
		private AacRecord(int sampleRate, String path) {
			vo = new VoAACEncoder();
			vo.Init(sampleRate, 16000, (short) 1, (short)1);
			try {
				// If the file cannot be opened, out stays null and proc writes nothing, but the
				// encoder still exists until destroy.
				out = new FileOutputStream(Util.createParentDir(path));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		private void proc(short []data) {
			if(aac_in==null||out==null)return;
			short c;
			// Low byte first: 0x1234 becomes 0x34, 0x12, and -1 becomes 0xff, 0xff. Exactly
			// AAC_SAMPLES entries are read, so data must hold at least 1024.
			for(int i=0,o=0;i<AAC_SAMPLES;i++,o+=2) {
				c = data[i]; 
				aac_in[o] = (byte) (c&0xff);
				aac_in[o+1] = (byte) (c>>8&0xff);
			}
			byte []ret = vo.Enc(aac_in);
			if(ret!=null&&ret.length>0)
				try {
					out.write(ret);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		private void destroy() {
			if(vo!=null) {
				vo.Uninit();
				vo = null;
			}
			if(out!=null){
				try{
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				out = null;
			}
		}
		@Override
		protected void finalize() throws Throwable {
			destroy();
			super.finalize();
		}
	}
	/**
	 * One block size for capture, AAC frames and the decoder. At 16000 Hz that is 64 ms.
	 */
	private static final int AAC_SAMPLES = 1024;
	private Runnable mAsr = new Runnable() {
		@Override
		public void run() {
			procAsr();
		}};
	private void procAsr() {
		// Snapshot of mRun. The loop condition and each mbStart reset compare against it, so an
		// older run never clears the flag a newer start() has set.
		final int run = mRun;
		final boolean bAsr = isAsr();
		// With ASR off, decoder and grammar setup are skipped and only capture, volume and AAC
		// run. Any setup failure ends the run with onStop(-2).
		if(bAsr&&(!asr.checkDecoder() || !buildGramFile() || !asr.setGram())) {
			if(run==mRun)mbStart = false;
			if(mCB!=null)
				mCB.onStop(-2, 0, sm.getNameTxts(),sm.getNameScores());
			return;
		}

		int sampleRate = 16000;
		if(bAsr)sampleRate = (int) asr.c.getFloat("-samprate");
		long timeout = System.currentTimeMillis();
		// Both deadlines count from now. With mSec 10 and a 500 ms timer, capture ends 10000 ms
		// later and the first tick comes after 500 ms.
		long timerExpire = timeout + mTimerInterval;
		timeout += mSec * 1000;
		asr._log("procAsr:sr="+sampleRate+",timeout="+timeout);
		AudioRecord ar = AsrUtil.createRecord(sampleRate);
		if(ar==null){
			if(run==mRun)mbStart = false;
			if(mCB!=null){
				if(bAsr)
					mCB.onStop(-1, sm.getSumScore(), sm.getNameTxts(), sm.getNameScores());
				else
					mCB.onStop(-1, 0, null, null);
			}
			return;
		}
		if(bAsr)
			asr.start(null);

		Volume v = new Volume();
		AacRecord aac = null;
		if(mAac!=null)
			aac = new AacRecord(sampleRate, mAac);
		int bufferRead = 0;
		long readTotal = 0;
		short[] audio_data = new short[AAC_SAMPLES];
		// Holds the previous voice-activity state, so onSpeech fires only when it changes.
		boolean vad = bAsr?asr.core.inSpeech():false;
		boolean bOk = false;
		String resStr = null;
		int nCheckAudio = 0;
		long lSum=0;
		int len = 0;
		if(mCB!=null)
			mCB.onStart();
		while (mbStart&&run==mRun) {
			long curMs = System.currentTimeMillis();
			if(timeout<=curMs)break;
			if(mTimerInterval>0&&curMs>timerExpire&&mCB!=null){
				timerExpire += mTimerInterval;
				// curMs - timeout + mSec*1000 is the time elapsed since the run began. With a
				// start at T, timeout is T+10000, so curMs T+2500 reports 2500. timerExpire moves
				// by a single interval per pass.
				mCB.onTimer((int)(curMs-timeout+mSec*1000));
			}
			// Reads into the unfilled tail of the buffer. Partial reads build up in len, with a 10
			// ms sleep between them, until a full 1024-sample block is ready. A negative count is
			// an error and ends the loop.
			bufferRead = ar.read(audio_data, len, audio_data.length-len);
			if(bufferRead<0)break;
			bufferRead += len;
			len = bufferRead;
			if(bufferRead<AAC_SAMPLES){
				try{
					Thread.sleep(10, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				continue;
			}
			// Within the first second, stop early if the signal stays flat (no usable audio input)
			if(nCheckAudio<sampleRate){
				int delta=0;
				for(int i=1;i<AAC_SAMPLES;i++){
					delta = audio_data[i]-audio_data[i-1]; 
					lSum += delta*delta;
				}
				nCheckAudio += AAC_SAMPLES;
				// lSum sums squared differences between neighbouring samples across blocks. If it
				// exceeds half the samples checked so far (over 512 after the first block),
				// nCheckAudio jumps past sampleRate and the check stops. Otherwise, once a full
				// second has passed, for example 16 blocks at 16000 Hz, nCheckAudio becomes -1 and
				// capture ends.
				if(lSum>nCheckAudio>>1){
					nCheckAudio += sampleRate;
				}else if(nCheckAudio>=sampleRate){
		            nCheckAudio = -1;
		            break;
				}
			}
			// Resets the fill position so the next read starts a fresh block.
			len=0;
			if(mCB!=null&&v.proc(audio_data))mCB.onVolume(v.db);
			if(aac!=null)aac.proc(audio_data);
			readTotal += bufferRead;
			if(bAsr){
				asr.core.proc(audio_data,0,bufferRead,false,false);
				bOk = asr.core.inSpeech();
				if(bOk!=vad) {
					vad = bOk;
					if(mCB!=null)mCB.onSpeech(vad);
					asr._log("procAsr:vad="+vad);
				}
				// Polls the hypothesis after every block, so partial results are reported as soon
				// as they change.
				resStr = onResult(resStr,false);
			}
		}
		v=null;
		if(aac!=null){
			aac.destroy();
			aac = null;
		}
		ar.stop();
		ar.release();
		if(bAsr){
			// Flat-input runs skip the final result and the scoring that goes with it.
			if(nCheckAudio>-1)
				resStr = onResult(resStr,true);
			asr.stop();
		}
		if(run==mRun)mbStart = false;
		if(mCB!=null){
			// Converts samples to milliseconds: 48000 samples at 16000 Hz gives 3000. Flat input
			// reports -1 instead.
			if(nCheckAudio<0) readTotal = -1; else readTotal = readTotal * 1000 / sampleRate;
			if(bAsr)
				mCB.onStop((int)readTotal, sm.getSumScore(), sm.getNameTxts(), sm.getNameScores());
			else
				mCB.onStop((int)readTotal, 0, null, null);
		}
		asr._log("procAsr:end");
	}

	private String[] mNameTxts;
	private String[] mOrgWords;
	private ScoreMgr sm = new ScoreMgr();

	/**
	 * Every hypothesis goes to onResult, but sm.calc and the "score=" message run only on the
	 * final call and only when the result is non-null.
	 */
	private void onScore(String resStr, boolean bEnd){
		if(mCB!=null)
			mCB.onResult(resStr, bEnd);
		if(resStr == null || !bEnd)return;
		sm.calc(resStr);
		if(bEnd)
			asr._log(sm.getTrace());
		if(mCB!=null)
			mCB.onResult("score="+sm.getSumScore(), bEnd);
	}
	/**
	 * A new non-empty hypothesis is reported with the caller's bEnd, and bEnd is then cleared so
	 * the final report is not sent twice. If nothing changed at the end, the last result, which
	 * may be null, is reported again as final.
	 */
	private String onResult(String resStr,boolean bEnd) {
		String resNew = asr.core.hyp();
		if(resNew!=null && resNew.length()>0 && (resStr==null||!resNew.equals(resStr))){
			resStr = resNew;
			asr._log("procAsr:res="+resNew);
			onScore(resStr,bEnd);
			bEnd = false;
		}
		if(bEnd)
			onScore(resStr,bEnd);
		return resStr;
	}
	/**
	 * The handler and thread are dropped, so start() or doInit() after this throws. A run in
	 * progress ends first; the decoder is freed after it on the handler thread.
	 */
	public void destroy() {
		mbStart = false;
		mHdler.removeCallbacks(mAsr);
		mHdler.post(new Runnable() {
			@Override
			public void run() {
				if(asr.core!=null){
					asr.core.destroy();
					asr.core = null;
				}
				if(asr.c!=null){
					asr.c.destroy();
					asr.c = null;
				}
			}});
		// quitSafely still runs messages already queued, including a run in progress and the
		// cleanup above, before the looper stops.
		mThread.quitSafely();
		mThread = null;
		mHdler = null;
	}

	private Context mCtx = null;
	public DecoderEx setCtx(Context ctx){
		mCtx = ctx;
		return this;
	}
	/**
	 * Only stores the arrays. They are used when the next run calls buildGramFile.
	 */
	public boolean initInfo(String []nameTxts, String []orgWords){
		mNameTxts = nameTxts;
		mOrgWords = orgWords;
		return true;
	}
	/**
	 * Turns the names and words into dictionary words through ScoreMgr and Word2Phone over the
	 * current core, then writes them to the asr.gram path that setGram loads next. A null word
	 * list returns false, which procAsr reports as -2.
	 */
	public boolean buildGramFile(){
		Word2Phone word2Phone = new Word2Phone(asr.core);
		String [] dicWords = sm.initWords(mNameTxts,mOrgWords,word2Phone);
		if(dicWords==null)
			return false;
		return IAsrFile.Gram.build(dicWords,asr.gram);
	}

	/**
	 * Switches both the decoder's log output and ScoreMgr's trace.
	 */
	public void enableTrace(boolean bOn) {
		asr.bTrace = bOn;
		sm.enableTrace(bOn);
	}
	public String getTrace() {
		return sm.getTrace();
	}
	public void stopAtErrWords(boolean bStop) {
		sm.mStopAtErrWord = bStop;
	}
}
