/*
 * Drives the native Cfg and Core bindings directly, with no DecoderEx session. One Core is built
 * from the en-us model in init, shared by every test, and freed in release, core before cfg.
 * decode selects a grammar, then runs start, proc over the whole clip, and stop, and reads the
 * hypothesis. Grammars added by one test therefore stay on core for later tests unless they are
 * deleted.
 */
package org.velmevan.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jni.velmevan.asr.Cfg;
import jni.velmevan.asr.Core;

/**
 * Cfg, Core and Word2Phone, and the dictionary rules, on asr_core with the en-us model.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static Cfg cfg;
	private static Core core;

	@BeforeClass
	public static void init() {
		// DecoderEx loads asr_core, as it does for an app.
		new DecoderEx.Asr();
		// Both paths come from RecognizeWav.MODEL, so these tests need the pocketsphinx model
		// installed there.
		cfg = new Cfg().setString("-hmm", RecognizeWav.MODEL + "en-us")
				.setString("-dict", RecognizeWav.MODEL + "cmudict-en-us.dict")
				.setBoolean("-remove_noise", true).setFloat("-vad_threshold", 3);
		core = new Core(cfg);
	}

	@AfterClass
	public static void release() {
		core.destroy();
		cfg.destroy();
	}

	/**
	 * Fails through its assertions unless gram was already added to core under that name.
	 */
	private static String decode(String gram) throws Exception {
		short[] audio = RecognizeWav.readWav("src/test/resources/hello.wav");
		assertTrue(core.selectGram(gram));
		assertTrue(core.start(null));
		// The whole clip goes in as one block from offset 0.
		assertTrue(core.proc(audio, 0, audio.length, false, true) > 0);
		assertTrue(core.stop());
		return core.hyp();
	}

	@Test
	public void configValues() {
		Cfg c = new Cfg();
		// A fresh Cfg already holds defaults, so -samprate reads back 16000 without being set.
		assertEquals(16000, c.getFloat("-samprate"), 0);
		// Each setter returns the same Cfg, so its getter can be chained straight on.
		assertEquals(7, c.setInt("-maxwpf", 7).getInt("-maxwpf"));
		assertEquals(2.5, c.setFloat("-vad_threshold", 2.5).getFloat("-vad_threshold"), 1e-6);
		assertTrue(c.setBoolean("-backtrace", true).getBoolean("-backtrace"));
		assertFalse(c.setBoolean("-backtrace", false).getBoolean("-backtrace"));
		assertEquals("/x/dict", c.setString("-dict", "/x/dict").getString("-dict"));
		assertTrue(c.exists("-hmm"));
		assertFalse(c.exists("-no_such_key"));
		c.destroy();
	}

	@Test
	public void decodesThroughGrammarAndLm() throws Exception {
		File gram = tmp.newFile("words.gram");
		assertTrue(IAsrFile.Gram.build(new String[] { "hello", "world", "how", "are", "you" }, gram.getPath()));
		// Registers the file just built under the name "jsgf", which decode then selects.
		assertTrue(core.addJsgfGram("jsgf", gram.getPath()));
		assertEquals("hello world how are you", decode("jsgf"));
		assertTrue(core.addLmGram("lm", RecognizeWav.MODEL + "en-us.lm.bin"));
		// The language model's wording is not fixed, so only a non-empty hypothesis is required.
		assertFalse(decode("lm").isEmpty());
		assertTrue(core.delGram("jsgf"));
		// After delGram the name can no longer be selected.
		assertFalse(core.selectGram("jsgf"));
	}

	@Test(expected = IllegalStateException.class)
	public void badModelThrows() {
		// A folder with no model files in it makes the constructor throw.
		new Core(new Cfg().setString("-hmm", tmp.getRoot().getPath()));
	}

	@Test
	public void looksUpPhones() {
		Word2Phone w2p = new Word2Phone(core);
		assertEquals("HH AH L OW", w2p.findPhone("hello"));
		// A word missing from the dictionary gives null, not an empty string.
		assertNull(w2p.findPhone("zzqxv"));
	}

	@Test
	public void dictionaryRules() {
		ScoreMgr sm = new ScoreMgr();
		Word2Phone w2p = new Word2Phone(core);
		// Homophones share one index and the first spelling.
		assertArrayEquals(new String[] { "to", "to" }, sm.initWords(new String[] { "to", "two" }, new String[2], w2p));
		// Each hit name gets 92, so "two two" scores both names fully.
		sm.calc("two two");
		assertArrayEquals(new int[] { 92, 92 }, sm.getNameScores());
		// Digits are spelt out as words.
		assertArrayEquals(new String[] { "room", "four", "two" }, sm.initWords(new String[] { "Room 42!" }, new String[1], w2p));
	}
}
