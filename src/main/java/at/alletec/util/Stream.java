package at.alletec.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Holds the charset used for text streams throughout the server (UTF-8 unless set otherwise).
 */
public class Stream {

	private static volatile Charset charset = StandardCharsets.UTF_8;

	public static void setCharset(Charset cs) {
		if (cs == null)
			throw new IllegalArgumentException("charset is null");
		charset = cs;
	}

	public static Charset getCharset() {
		return charset;
	}
}
