/*
 * copy moves bytes in 8192-byte chunks until read returns -1 and closes neither stream; readString
 * builds on it.
 */
package jp.synotia.sdk.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** The whole stream as text, or null when it cannot be read. */
	public static String readString(InputStream in, String encoding) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
			// An unknown encoding name throws UnsupportedEncodingException, which is an
			// IOException, so it also yields null.
			return out.toString(encoding);
		} catch (IOException e) {
			Logger.error(e.getMessage(), e);
			return null;
		}
	}
}
