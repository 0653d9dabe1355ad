package biz.calvovia.utils.handlers;

import java.util.Base64;

/**
 * Turns the Base64 text form of binary data (the cipher text in an encrypted credentials file)
 * back into its bytes.
 */
public class DataDecoder
{
	private DataDecoder()
	{
	}

	public static byte[] decode(String encoded)
	{
		// Surrounding whitespace, such as a trailing newline, is dropped first. Text that is not
		// Base64 throws IllegalArgumentException.
		return Base64.getDecoder().decode(encoded.trim());
	}
}
