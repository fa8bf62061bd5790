/*
 * Writes a JSGF grammar in which the rule <wh> lets each given word occur any number of times, in
 * the given order. With fewer than three words, filler sounds from <nz> may come before and after
 * it.
 */
package org.velmevan.asr;

public interface IAsrFile {
	// 输出文件内容,构建Gram
	static class Gram {
		public static String buildContent(String[] allwords) {

			StringBuilder sp = new StringBuilder(2048);
			sp.append("#JSGF V1.0;\r\ngrammar allwords;\r\n");
			if (allwords.length < 3)
				sp.append("\r\n<nz>=a|en|e;");
			sp.append("\r\n<wh>=(");
			for (int i = 0; i < allwords.length; ++i) {
				sp.append("(");
				sp.append(allwords[i]);
				sp.append(")");
				sp.append("*");
			}
			sp.append(");");
			if (allwords.length < 3)
				sp.append("\r\npublic <allwords>=(<nz>* <wh> <nz>*);\r\n");
			else
				sp.append("\r\npublic <allwords>=(<wh>);\r\n");
			return sp.toString();
		}

		public static boolean build(String[] allwords, String path) {
			return Util.writeText(buildContent(allwords), path);
		}
	}

}
