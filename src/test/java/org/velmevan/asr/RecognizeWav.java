/*
 * Shared helpers for the tests, and a runnable example. The model folder path, readWav to load a
 * WAV as samples, and feedMic to serve those samples as the Robolectric mic are used by the other
 * tests. asr presets a builder with the en-us model and dictionary, and Events logs every
 * callback, keeps the onStop values and releases a latch there. run wires these together from the
 * system properties wav, words and optional aac.
 */
package org.velmevan.asr;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The library's example: Robolectric is the Android host, and a WAV of 16 kHz 16-bit mono speech
 * is the mic. Run it with
 * mvn -q test -Dtest=RecognizeWav -Dwav=FILE -Dwords="hello world" [-Daac=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeWav {
	/**
	 * The pocketsphinx en-us model and dictionary; every decoding test needs them at this path.
	 */
	static final String MODEL = "/usr/share/pocketsphinx/model/en-us/";

	static short[] readWav(String path) throws Exception {
		// AudioSystem strips the header; the bytes are then read as 16-bit little-endian samples,
		// so the file must be 16-bit little-endian mono for the samples to be right.
		ByteBuffer pcm = ByteBuffer.wrap(AudioSystem.getAudioInputStream(new File(path)).readAllBytes());
		// An odd trailing byte is dropped: 5 bytes give 2 samples.
		short[] samples = new short[pcm.capacity() / 2];
		pcm.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	/**
	 * The mic gives the WAV's samples as fast as they are read, then nothing more.
	 */
	static void feedMic(String wav) throws Exception {
		final short[] samples = readWav(wav);
		// The source is global to ShadowAudioRecord and stays until another setSource or
		// clearSource.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int pos = 0;

			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				// With 3000 samples left and size 1024, n is 1024; once the clip is used up every
				// read returns 0.
				int n = Math.min(size, samples.length - pos);
				System.arraycopy(samples, pos, buf, off, n);
				pos += n;
				return n;
			}
		});
	}

	static DecoderEx.Asr asr(String gram) {
		return new DecoderEx.Asr().setCfgDir(MODEL + "en-us").setDic(MODEL + "cmudict-en-us.dict").setGramFile(gram);
	}

	/**
	 * Prints each callback with its arguments and keeps the lines; stopped counts down at onStop.
	 */
	static class Events implements DecoderEx.onAsr {
		/**
		 * Synchronised because the callbacks add lines from the decoder thread while the test
		 * reads them.
		 */
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch stopped = new CountDownLatch(1);
		/**
		 * Written in onStop before the countdown, so a thread that has returned from stopped.await
		 * sees them.
		 */
		int samples;
		double score;
		String[] nameTxts;
		int[] nameScores;

		private void add(String line) {
			System.out.println(line);
			lines.add(line);
		}

		@Override
		public void onStart() {
			add("onStart");
		}

		@Override
		public void onStop(int samples, double score, String[] nameTxts, int[] nameScores) {
			this.samples = samples;
			this.score = score;
			this.nameTxts = nameTxts;
			this.nameScores = nameScores;
			add("onStop " + samples + " " + score + " " + Arrays.toString(nameTxts) + " " + Arrays.toString(nameScores));
			stopped.countDown();
		}

		@Override
		public void onSpeech(boolean vad) {
			add("onSpeech " + vad);
		}

		@Override
		public void onResult(String resStr, boolean bEnd) {
			add("onResult " + resStr + " " + bEnd);
		}

		@Override
		public void onVolume(double db) {
			add("onVolume " + db);
		}

		@Override
		public void onTimer(int timeMs) {
			add("onTimer " + timeMs);
		}
	}

	@Test
	public void run() throws Exception {
		String wav = System.getProperty("wav");
		feedMic(wav);
		// Every word becomes its own name.
		String[] names = System.getProperty("words").split(" +");
		File gram = new File(Files.createTempDirectory("asr").toFile(), "words.gram");
		DecoderEx d = asr(gram.getPath()).build();
		d.initInfo(names, new String[names.length]);
		if (System.getProperty("aac") != null)
			d.setAacPath(System.getProperty("aac"));
		Events e = new Events();
		d.setCallback(e);
		// The session runs for the clip's whole seconds plus 2: a 3.5 s clip of 56000 samples
		// gives 5 s. The timer fires every 500 ms.
		d.start(readWav(wav).length / 16000 + 2, 500);
		// Waits with no time limit.
		e.stopped.await();
		d.destroy();
	}
}
