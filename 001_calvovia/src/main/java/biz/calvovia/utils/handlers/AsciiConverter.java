package biz.calvovia.utils.handlers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts EBCDIC (code page 037) bytes, as sent by a server on IBM i or z/OS, to ASCII.
 */
public class AsciiConverter
{
	private static final Charset EBCDIC = Charset.forName("IBM037");

	private AsciiConverter()
	{
	}

	public static byte[] toAscii(byte[] data)
	{
		// IBM037 gives one char per byte. Chars with no US-ASCII form become '?', so the output is
		// as long as the input.
		return new String(data, EBCDIC).getBytes(StandardCharsets.US_ASCII);
	}
}
