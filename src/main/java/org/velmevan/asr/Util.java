/*
 * Writes text files for the library, making any missing parent folders first, because
 * FileOutputStream fails rather than creating them.
 */
package org.velmevan.asr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Util {
	/**
	 * Makes the folders above path and hands path back for FileOutputStream.
	 */
	public static String createParentDir(String path) {
		// getAbsoluteFile gives a bare name such as "x.gram" the working directory as its parent,
		// so dir is null only for a filesystem root.
		File dir = new File(path).getAbsoluteFile().getParentFile();
		if(dir!=null)
			dir.mkdirs();
		return path;
	}

	/**
	 * Writes txt as UTF-8 to path, making its folders; false when it could not be written.
	 */
	public static boolean writeText(String txt, String path) {
		try(FileOutputStream out = new FileOutputStream(createParentDir(path))) {
			out.write(txt.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
