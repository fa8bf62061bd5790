/*
 * Checks the pure-Java scoring and grammar code, with no audio or native model. scored runs
 * initWords and then calc on one result text, the path DecoderEx takes at the end of a session.
 * Word2Phone(null) makes the phones of a word the word itself, so the scores depend only on word
 * matches and gaps. A hit word scores 92 and a missed one 40, less a penalty for gaps between
 * hits.
 */
package org.velmevan.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ScoreMgr, SentenceParser, the JSGF grammar and the scoring rules, with Word2Phone(null), which
 * gives each word as its phones.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Passes all-null hints, so each name's words come from its own text.
	 */
	private static ScoreMgr scored(String[] names, String resTxt) {
		ScoreMgr sm = new ScoreMgr();
		sm.initWords(names, new String[names.length], new Word2Phone(null));
		sm.calc(resTxt);
		return sm;
	}

	@Test
	public void scoresResultTexts() {
		String[] names = { "hello", "world" };
		ScoreMgr sm = new ScoreMgr();
		sm.enableTrace(true);
		// A non-null hint replaces its name's words: "Hi Bob" becomes "hello", and null keeps
		// "world".
		assertArrayEquals(new String[] { "hello", "world" },
				sm.initWords(new String[] { "Hi Bob", "world" }, new String[] { "hello", null }, new Word2Phone(null)));
		sm.calc("hello world");
		float full = sm.getSumScore();
		assertArrayEquals(new int[] { 92, 92 }, sm.getNameScores());
		assertTrue(sm.getTrace().contains("sumScore="));

		ScoreMgr partial = scored(names, "hello");
		assertArrayEquals(new int[] { 92, 40 }, partial.getNameScores());
		ScoreMgr none = scored(names, "");
		// An empty result misses every name, so each scores 40.
		assertArrayEquals(new int[] { 40, 40 }, none.getNameScores());
		assertTrue(full > partial.getSumScore() && partial.getSumScore() > none.getSumScore());

		sm.enableTrace(false);
		assertNull(sm.getTrace());
		// An empty name makes initWords give null, and the name scores are reset to zeros.
		assertNull(sm.initWords(new String[] { "hi", "" }, new String[2], new Word2Phone(null)));
		assertArrayEquals(new int[2], sm.getNameScores());
	}

	@Test
	public void parsesMarkup() {
		SentenceParser sp = new SentenceParser();
		// "[text#tip]" sets a tip and "{text#word}" sets a word; plain words get null in both, and
		// extra spaces are ignored.
		sp.calc("hi [cat#mao] {dog#d}  [Tom, Bob!#ren]");
		assertArrayEquals(new String[] { "hi", "cat", "dog", "Tom, Bob!" }, sp.getTxt());
		assertArrayEquals(new String[] { null, "mao", null, "ren" }, sp.getTips());
		assertArrayEquals(new String[] { null, null, "d", null }, sp.getWords());
		List<String> en = new ArrayList<String>(), cn = new ArrayList<String>();
		// Results are appended to the lists; the second call, with true, drops punctuation, so
		// "Tom, Bob!" becomes "Tom Bob".
		sp.getAllKeyword(en, cn, false);
		sp.getAllKeyword(en, cn, true);
		assertEquals(Arrays.asList("cat", "Tom, Bob!", "cat", "Tom Bob"), en);
		assertEquals(Arrays.asList("mao", "ren", "mao", "ren"), cn);
	}

	@Test
	public void writesGrammar() throws Exception {
		File two = new File(tmp.getRoot(), "new/dir/two.gram");
		File three = new File(tmp.getRoot(), "other/three.gram");
		assertTrue(IAsrFile.Gram.build(new String[] { "hi", "tom" }, two.getPath()));
		assertTrue(IAsrFile.Gram.build(new String[] { "a", "b", "c" }, three.getPath()));
		// Each word may repeat, in order, and lines end in CRLF. The two-word grammar is wrapped
		// in the <nz> fillers a, en and e, while the three-word one is not.
		assertEquals("#JSGF V1.0;\r\ngrammar allwords;\r\n\r\n<nz>=a|en|e;\r\n<wh>=((hi)*(tom)*);"
				+ "\r\npublic <allwords>=(<nz>* <wh> <nz>*);\r\n", Files.readString(two.toPath()));
		assertEquals("#JSGF V1.0;\r\ngrammar allwords;\r\n\r\n<wh>=((a)*(b)*(c)*);"
				+ "\r\npublic <allwords>=(<wh>);\r\n", Files.readString(three.toPath()));
		// The path is an existing folder, so the file cannot be written and build gives false.
		assertFalse(IAsrFile.Gram.build(new String[] { "x" }, tmp.getRoot().getPath()));
	}

	@Test
	public void scoringRules() {
		// Strips the given characters from both ends only; when there is nothing to strip, the
		// same String object comes back.
		assertEquals("hi", DictBuilder.Trim("\"hi!\" -", " !\"-"));
		String same = "hi";
		assertSame(same, DictBuilder.Trim(same, "!"));
		assertEquals("", DictBuilder.Trim("?!", "!?"));

		// Repeated words: the match with a contiguous hit wins, positions 1, 2, 3.
		assertArrayEquals(new int[] { 83, 92, 92 }, scored(new String[] { "go", "home", "go" }, "go go home go").getNameScores());
		// A gap of 2 costs 12.75, of 5 costs 22, and the penalty stops at 37.
		assertArrayEquals(new int[] { 79, 79, 92 }, scored(new String[] { "one", "two", "three" }, "one x x two three").getNameScores());
		// A gap of 5 costs 22: 92 - 22 = 70.
		assertArrayEquals(new int[] { 70, 70 }, scored(new String[] { "one", "two" }, "one x x x x x two").getNameScores());
		// 20 words between the hits reach the 37 cap: 92 - 37 = 55.
		assertArrayEquals(new int[] { 55, 55 }, scored(new String[] { "one", "two" }, "one" + " x".repeat(20) + " two").getNameScores());
		// The time-based bonus: 1.4 to 5.6 over a mean of 92, none at 57.33.
		float sum = scored(new String[] { "a", "b", "c", "d", "e" }, "a b c d e").getSumScore();
		// Five hits average 92, and the bonus lifts the sum to somewhere between 93.4 and 97.6.
		assertTrue(sum >= 93.4f && sum <= 97.6f);
		// (92 + 40 + 40) / 3 = 57.33, with no bonus.
		assertEquals(172 / 3f, scored(new String[] { "a", "b", "c" }, "a").getSumScore(), 0.01);
	}
}
