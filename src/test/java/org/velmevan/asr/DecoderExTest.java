/*
 * Runs whole DecoderEx sessions with the hello.wav clip as the Robolectric mic. Before each test,
 * setUp loads the mic with one pass of the clip, builds a decoder whose grammar file sits in a
 * temporary folder, and sets two names. run attaches a fresh Events, starts a session and blocks
 * until onStop. The mic source is shared global state, so any later session in the same test must
 * call feedMic again. tearDown destroys the decoder and clears the source.
 */
package org.velmevan.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Sessions of DecoderEx, and AsrUtil.createRecord, on a WAV of "hello world how are you" fed to
 * the mic.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderExTest {
	private static final String WAV = "src/test/resources/hello.wav";
	/**
	 * The two names together make up the clip's text, so both can be hit.
	 */
	private static final String[] NAMES = { "hello world", "how are you" };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DecoderEx d;

	@Before
	public void setUp() throws Exception {
		RecognizeWav.feedMic(WAV);
		// The gram folder does not exist yet, so building the decoder must create it.
		d = RecognizeWav.asr(new File(tmp.getRoot(), "gram/words.gram").getPath()).build();
		d.initInfo(NAMES, new String[NAMES.length]);
	}

	@After
	public void tearDown() {
		// destroy is skipped when getHdler gives null.
		if (d.getHdler() != null)
			d.destroy();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * The callback is set before start so that onStart cannot be missed, and the wait is capped at
	 * 30 seconds so a hung session fails the test.
	 */
	private static RecognizeWav.Events run(DecoderEx d, int sec, int timerMs) throws Exception {
		RecognizeWav.Events e = new RecognizeWav.Events();
		d.setCallback(e);
		d.start(sec, timerMs);
		assertTrue(e.stopped.await(30, TimeUnit.SECONDS));
		return e;
	}

	private static boolean has(RecognizeWav.Events e, String prefix) {
		// The callbacks add to the list from the decoder thread, and streaming a synchronizedList
		// needs its own lock held.
		synchronized (e.lines) {
			return e.lines.stream().anyMatch(l -> l.startsWith(prefix));
		}
	}

	/**
	 * Reads the private native core of the Asr config; the later tests expect null once the
	 * decoder is freed.
	 */
	private static Object core(DecoderEx d) throws Exception {
		Field f = DecoderEx.Asr.class.getDeclaredField("core");
		f.setAccessible(true);
		return f.get(d.getCfg());
	}

	@Test
	public void recognisesAndScores() throws Exception {
		RecognizeWav.Events e = run(d, 3, 500);
		assertEquals("onStart", e.lines.get(0));
		assertTrue(has(e, "onVolume ") && has(e, "onSpeech true"));
		// A 3 second session with a 500 ms timer gives at least four onTimer calls.
		assertTrue(e.lines.stream().filter(l -> l.startsWith("onTimer ")).count() >= 4);
		// Partial results come with bEnd false before the final one.
		assertTrue(e.lines.stream().anyMatch(l -> l.startsWith("onResult ") && l.endsWith(" false")));
		assertTrue(has(e, "onResult hello world how are you true"));
		assertTrue(has(e, "onResult score="));
		assertEquals(2048, e.samples);
		assertTrue(e.score > 60);
		assertArrayEquals(NAMES, e.nameTxts);
		assertEquals(2, e.nameScores.length);
	}

	@Test
	public void stopsEarlyAndStartsAgain() throws Exception {
		RecognizeWav.Events e = new RecognizeWav.Events();
		d.setCallback(e);
		d.start(20, 0);
		// Polls for up to 1000 × 10 ms = 10 s for a partial result, then stops long before the 20
		// second limit.
		for (int i = 0; i < 1000 && !has(e, "onResult hello world how are you false"); i++)
			Thread.sleep(10);
		d.stop();
		assertTrue(e.stopped.await(5, TimeUnit.SECONDS));
		// An early stop still delivers the final result with bEnd true.
		assertTrue(has(e, "onResult hello world how are you true"));
		assertTrue(e.samples > 0);

		// The first session used up the clip, so the mic is fed again.
		RecognizeWav.feedMic(WAV);
		assertEquals(2048, run(d, 2, 0).samples);

		// start() right after stop(): the running session ends at once and the new one records.
		e = new RecognizeWav.Events();
		d.setCallback(e);
		d.start(20, 0);
		for (int i = 0; i < 1000 && !has(e, "onStart"); i++)
			Thread.sleep(10);
		RecognizeWav.feedMic(WAV);
		d.stop();
		d.start(2, 0);
		// This stop-and-restart ends the first session, whose onStop goes to e.
		assertTrue(e.stopped.await(5, TimeUnit.SECONDS));
		e = new RecognizeWav.Events();
		// The restarted session reports to whichever callback is current when its events fire, so
		// this later one still gets its onStop.
		d.setCallback(e);
		assertTrue(e.stopped.await(5, TimeUnit.SECONDS));
		assertTrue(e.samples > 0);
	}

	@Test
	public void recordsWithoutDecoding() throws Exception {
		// Built with no model, dictionary or grammar set; with ASR off it only records.
		DecoderEx plain = new DecoderEx.Asr().build();
		plain.enableAsr(false);
		RecognizeWav.Events e = run(plain, 1, 0);
		plain.destroy();
		assertTrue(has(e, "onVolume "));
		assertFalse(has(e, "onResult"));
		// Without decoding, onStop gives a score of 0.0 and null for both arrays.
		assertEquals("onStop 2048 0.0 null null", e.lines.get(e.lines.size() - 1));
	}

	@Test
	public void recordsAac() throws Exception {
		File aac = new File(tmp.getRoot(), "out/session.aac");
		d.setAacPath(aac.getPath());
		run(d, 2, 0);
		byte[] b = Files.readAllBytes(aac.toPath());
		// Each ADTS frame starts with the 12-bit sync word 0xFFF. Its 13-bit length, which counts
		// the header, is spread over bytes 3 to 5, so i steps from frame to frame.
		int frames = 0;
		for (int i = 0; i < b.length; frames++) {
			assertEquals(0xFFF, (b[i] & 0xff) << 4 | (b[i + 1] & 0xf0) >> 4);
			i += (b[i + 3] & 3) << 11 | (b[i + 4] & 0xff) << 3 | (b[i + 5] & 0xe0) >> 5;
		}
		// The 2 second session must produce exactly 32 frames.
		assertEquals(32, frames);
	}

	@Test
	public void reportsFailures() throws Exception {
		// With no source the mic gives nothing, reported as samples -1 with all-zero name scores.
		ShadowAudioRecord.clearSource();
		RecognizeWav.Events e = run(d, 3, 0);
		assertEquals(-1, e.samples);
		assertArrayEquals(new int[2], e.nameScores);

		// "zzqxv" is not in the dictionary, so the session ends with -2 and score 0, while the
		// name texts still come back.
		d.initInfo(new String[] { "hello world", "zzqxv" }, new String[2]);
		e = run(d, 3, 0);
		assertEquals(-2, e.samples);
		assertEquals(0, e.score, 0);
		assertArrayEquals(new String[] { "hello world", "zzqxv" }, e.nameTxts);
		assertArrayEquals(new int[2], e.nameScores);

		// Once stopAtErrWords is off, the known name is scored and the name holding the unknown
		// word gets -1.
		d.stopAtErrWords(false);
		RecognizeWav.feedMic(WAV);
		e = run(d, 2, 0);
		assertTrue(e.nameScores[0] > 60);
		assertEquals(-1, e.nameScores[1]);

		// The config folder is the empty temp folder, so onStop -2 is the first and only callback,
		// with no onStart.
		DecoderEx bad = RecognizeWav.asr(tmp.getRoot() + "/w.gram").setCfgDir(tmp.getRoot().getPath()).build();
		bad.initInfo(NAMES, new String[2]);
		e = run(bad, 1, 0);
		bad.destroy();
		assertEquals("onStop -2 0.0 null null", e.lines.get(0));
	}

	@Test
	public void changesSettingsBetweenSessions() throws Exception {
		// The grammar's words and their variants must stay in a reloaded dictionary: pocketsphinx
		// crashes otherwise.
		d.initInfo(new String[] { "hello world" }, new String[1]);
		// doInit runs on the handler thread; a task posted after it runs only once it finishes,
		// because the looper keeps the order of posts.
		d.doInit();
		CountDownLatch inited = new CountDownLatch(1);
		d.getHdler().post(inited::countDown);
		assertTrue(inited.await(10, TimeUnit.SECONDS));
		assertNotNull(core(d));

		// At level 1000 the clip never counts as speech; level 3 restores detection.
		d.setNoiseLevel(1000);
		assertFalse(has(run(d, 2, 0), "onSpeech true"));
		d.setNoiseLevel(3);
		RecognizeWav.feedMic(WAV);
		assertTrue(run(d, 2, 0).nameScores[0] > 60);

		d.initInfo(NAMES, new String[NAMES.length]);
		File dict = tmp.newFile("small.dict");
		Set<String> words = Set.of("a", "e", "en", "hello", "world");
		// Keeps the entries of the listed words and their variants, which begin with the word
		// followed by a space or "(". "how are you" are left out, so decoding NAMES fails with -2.
		Files.write(dict.toPath(), Files.lines(Paths.get(RecognizeWav.MODEL + "cmudict-en-us.dict"))
				.filter(l -> words.contains(l.split("[ (]")[0])).collect(Collectors.toList()));
		d.getCfg().setDic(dict.getPath()).setReloadDic(true);
		RecognizeWav.Events e = run(d, 2, 0);
		assertEquals(-2, e.samples);
		assertArrayEquals(new int[2], e.nameScores);

		// destroy() during a session: it still ends with onStop, then the decoder is freed.
		d.initInfo(new String[] { "hello world" }, new String[1]);
		RecognizeWav.feedMic(WAV);
		e = new RecognizeWav.Events();
		d.setCallback(e);
		d.start(20, 0);
		for (int i = 0; i < 1000 && !has(e, "onStart"); i++)
			Thread.sleep(10);
		// The thread is taken before destroy so the test can join it and then check the state it
		// leaves.
		Thread t = d.getHdler().getLooper().getThread();
		d.destroy();
		t.join(10000);
		assertTrue(has(e, "onStop "));
		assertNull(core(d));
	}

	@Test
	public void tracesScoring() throws Exception {
		d.enableTrace(true);
		run(d, 2, 0);
		String trace = d.getTrace();
		assertTrue(trace.contains("nameTxts=[hello world, how are you]"));
		assertTrue(trace.contains("resTxt=hello world how are you"));
		assertTrue(trace.contains("sumScore="));
		d.enableTrace(false);
		// Turning tracing off drops the trace, so getTrace gives null.
		assertNull(d.getTrace());
	}

	@Test
	public void opensMic() {
		// A rate of 0 still yields a recorder.
		assertNotNull(AsrUtil.createRecord(0));
		AudioRecord ar = AsrUtil.createRecord(16000);
		// createRecord hands back a recorder that is already recording, at the requested rate.
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, ar.getRecordingState());
		assertEquals(16000, ar.getSampleRate());
		ar.release();
	}
}
