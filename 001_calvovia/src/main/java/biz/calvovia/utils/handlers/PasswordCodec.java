package biz.calvovia.utils.handlers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible text form of a password kept in a JVM system property, so that the value is not
 * stored as typed; decode(encode(x)) gives x back and a null stays null.
 */
public class PasswordCodec
{
	private PasswordCodec()
	{
	}

	public static String encode(String plain)
	{
		if (plain == null) return null;
		// UTF-8 can hold any char, so decode() gives back exactly the string that was encoded.
		return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String encoded)
	{
		if (encoded == null) return null;
		// A value that is not valid Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
