package biz.calvovia.mqausx.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher on single 16-byte blocks (ECB, no padding), built on the JDK's AES.
 * Mode 1 encrypts, mode 2 decrypts; the key length in bits selects how many key bytes are used.
 */
public class AesCipher
{
	public static final int MODE_ENCRYPT = 1;
	public static final int MODE_DECRYPT = 2;

	private Cipher cipher;

	public AesCipher()
	{
		super();
	}

	public void init(byte[] key, int keyBits, int mode)
	{
		try
		{
			// ECB with no padding works one block at a time, so every call handles exactly 16
			// bytes and inputs must already be whole blocks.
			this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// Only the first keyBits / 8 bytes of key are used, e.g. 256 bits takes 32 bytes. A
			// shorter key array makes SecretKeySpec throw IllegalArgumentException. Any mode other
			// than 1 decrypts.
			this.cipher.init(mode == MODE_ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
			                 new SecretKeySpec(key, 0, keyBits / 8, "AES"));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("AES: " + e.getLocalizedMessage(), e);
		}
	}

	public void setKey(byte[] key, int keyBits, int mode)
	{
		init(key, keyBits, mode);
	}

	/**
	 * Encrypts or decrypts, as init() set, the 16 bytes of in into the first 16 bytes of out.
	 */
	public void processBlock(byte[] in, byte[] out)
	{
		try
		{
			// Both arrays need at least 16 bytes. A call before init() has no cipher to use.
			this.cipher.doFinal(in, 0, 16, out, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("AES: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The direction follows the mode given to init(), whatever this method's name says.
	 */
	public void encrypt(byte[] in, byte[] out)
	{
		processBlock(in, out);
	}
}
