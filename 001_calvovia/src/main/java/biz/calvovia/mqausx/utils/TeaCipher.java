package biz.calvovia.mqausx.utils;

import biz.calvovia.utils.handlers.FileLogger;

/**
 *
 * An implementation of the TEA encryption algorithm.
 * TEA is a block-cyper with 64-bit data block size, and 128-bit key.
 * 
 * Usage for encryption:
 * <pre>
 * TeaCipher t = new TeaCipher(key, logMode, logFile); 
 * byte[] encryptedBytes = t.encrypt(plainBytes, cipherLength);
 * byte[] decryptedBytes = t.decrypt(encryptedBytes, cipherLength);
 * </pre>
 * 
 * The rounds use the XTEA key schedule and work on 32-bit words held in longs.
 */

public class TeaCipher {
	private static final String logPrefix = "TEAV.java: ";

	private long[] roundKeys;

	private String logMode = "N";
	private String logFile = "MQAUSXJ.log";


	/**
	 *
	 * Constructor takes 16 bytes (128 bits) of a key.
	 * This is converted to 4 long words of 32 bits each.
	 * 
	 * @throws {@code ArrayIndexOutOfBoundsException} if input is not 16 bytes
	 */
	public TeaCipher(byte[] key, final String logMode, final String logFile) {

		this.logMode = logMode;
		this.logFile = logFile;

		int keyChainLen = key.length;
		// Key words are read big-endian. If a word's first byte is 0x80 or above, the word is
		// stored as a negative long. This is harmless because every key use is masked to 32 bits.
		roundKeys = new long[4];
		FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "TEAV()").getBytes());
		if (keyChainLen != 16) {
			throw new ArrayIndexOutOfBoundsException(getClass().getName()
					+ ": Key is not 16 bytes");
		}

		for (int i = 0, k = 0; i < keyChainLen; k++, i += 4) {
			roundKeys[k] = 
					key[i] << 24 |
					(key[i + 1] & 0xff) << 16 |
					(key[i + 2] & 0xff) << 8 | (key[i + 3] & 0xff);
		}
	}

	/**
	 *
	 * Takes 8 bytes (2 words) of a plain text input
	 * and converts them to 8 bytes (2 words) of cipher
	 * 
	 */
	public long[] encryptBlock(long[] in) {
		// Both input words must lie within 0 to 0xffffffff. Every step masks to 32 bits, so the
		// longs act as unsigned 32-bit words.
		long sum = 0x00000000L;
		long v0 = in[0];
		long v1 = in[1];
		long delta = 0x9e3779b9L;

		int n = 32;

		/* the specified number of cycles */
		while (n-->0) {
			// v0 uses key word sum & 3 before sum advances, and v1 uses bits 11 and 12 of the
			// advanced sum. Decryption must undo these steps in reverse order.
			v0 = (v0 + ((((v1 << 4 & 0xffffffffL) ^ (v1 >>> 5 & 0xffffffffL))
					+ v1 & 0xffffffffL)
					^ ((sum + roundKeys[(int) (sum & 0x3L)]) & 0xffffffffL) & 0xffffffffL)) & 0xffffffffL;

			sum = (sum + delta) & 0xffffffffL; 

			v1 = (v1 + ((((v0 << 4 & 0xffffffffL) ^ (v0 >>> 5 & 0xffffffffL))
					+ v0 & 0xffffffffL)
					^ ((sum + roundKeys[(int) ((sum >>> 11) & 0x3L)]) & 0xffffffffL) & 0xffffffffL)) & 0xffffffffL;
		}

		return new long[]{v0 & 0xffffffffL, v1 & 0xffffffffL};

	}

	/**
	 *
	 * Takes 8 bytes (2 words) of a cipher text
	 * and converts them to 8 bytes (2 words) of plain text
	 * 
	 */
	public long[] decryptBlock(long[] in) {
		long v0 = in[0];
		long v1 = in[1];

		long delta = 0x9e3779b9L;
		// This is the sum after 32 encryption rounds: 0x9e3779b9 * 32 = 0x13c6ef3720, which masks
		// to 0xc6ef3720.
		long sum = 0xc6ef3720L;
		int n = 32;

		while (n-->0) {
			// v1 is undone first, using the sum as encryption left it before stepping back.
			v1 = (v1 - ((((v0 << 4 & 0xffffffffL) ^ (v0 >>> 5 & 0xffffffffL)) + v0
					& 0xffffffffL)
					^ ((sum + roundKeys[(int)((sum >>> 11) & 0x3L)]) & 0xffffffffL) & 0xffffffffL)) & 0xffffffffL;
			sum = (sum - delta) & 0xffffffffL;

			v0 = (v0 - ((((v1 << 4 & 0xffffffffL) ^ (v1 >>> 5 & 0xffffffffL)) + v1
					& 0xffffffffL)
					^ ((sum + roundKeys[(int) (sum & 0x3L)]) & 0xffffffffL) & 0xffffffffL)) & 0xffffffffL;
		}

		return new long[] { v0 & 0xffffffffL, v1 & 0xffffffffL };
	}

	/**
	 * 
	 * Tea encrypt a block of 64-bit input,
	 * producing 64-bit cypher text
	 * 
	 * @param input byte array of 64-bit chunks
	 * @param len number of bytes to encrypt, a multiple of 8
	 * @return byte array of 64-bit cyper text chunks
	 */
	public byte[] encrypt(byte [] input, int len) {
		// No padding is added. len must be a multiple of 8 and input must hold at least len bytes,
		// or the last block throws ArrayIndexOutOfBoundsException.
		byte[] out = new byte[len];
		long[] lTmpIn = new long[2];
		long[] lTmpOut = new long[2];

		for (int inPos = 0; inPos < len; inPos+=8) {
			lTmpIn[0] = (((long)input[inPos] & 0xff) << 24) 
					| ((long)(input[inPos + 1] & 0xff) << 16)
					| (long )((input[inPos + 2] & 0xff) << 8) 
					| (long )(input[inPos + 3] & 0xff);

			lTmpIn[1] = (((long)input[inPos + 4] & 0xff) << 24) 
					| ((long)(input[inPos + 5] & 0xff) << 16)
					| (long)((input[inPos + 6] & 0xff) << 8) 
					| (long)(input[inPos + 7] & 0xff);

			lTmpOut = encryptBlock(lTmpIn);

			out[inPos] = (byte) ((lTmpOut[0] >>> 24) & 0xff);
			out[inPos + 1] = (byte) ((lTmpOut[0] >>> 16) & 0xff); 
			out[inPos + 2] = (byte) ((lTmpOut[0] >>> 8) & 0xff);
			out[inPos + 3] = (byte) ((lTmpOut[0] ) & 0xff);

			out[inPos + 4] = (byte) ((lTmpOut[1] >>> 24) & 0xff);
			out[inPos + 5] = (byte) ((lTmpOut[1] >>> 16) & 0xff); 
			out[inPos + 6] = (byte) ((lTmpOut[1] >>> 8) & 0xff);
			out[inPos + 7] = (byte) ((lTmpOut[1] ) & 0xff);

		}
		return out;
	}

	/**
	 * 
	 * Tea decrypt a block of 64-bit cyper text,
	 * producing 64-bit plain text
	 * 
	 * @param in cipher text bytes
	 * @param dataLen number of bytes to decrypt, a multiple of 8
	 * @return byte array of plain text
	 */

	public byte[] decrypt(byte[] in, int dataLen) {
		// Four bytes make one word, so dataLen 16 gives 4 words, or two blocks. Bytes beyond a
		// multiple of 4 are ignored. dataLen 12 gives 3 words, and filling the missing fourth word
		// throws.
		int chunkLen = (dataLen) / 4;
		long[] tmpData = new long[chunkLen];
		for (int inPos = 0, outPos =0; outPos < chunkLen; outPos+=2, inPos+= 8) {
			tmpData[outPos] = ((long)(in[inPos] & 0xff) << 24 ) 
					| ((long)(in[inPos + 1] & 0xff) << 16)
					| ((long)(in[inPos + 2] & 0xff) << 8) 
					| (long)((in[inPos + 3] & 0xff)) ;
			tmpData[outPos + 1] = ((long)(in[inPos + 4] & 0xff) << 24 ) 
					| ((long)(in[inPos + 5] & 0xff) << 16)
					| ((long)(in[inPos + 6] & 0xff) << 8) 
					| (long)((in[inPos + 7] & 0xff)) ;
		}
		return decryptLongs(tmpData);
	}

	/**
	 * 
	 * Tea decrypt a block of 64-bit cyper text,
	 * producing 64-bit plain text
	 * 
	 * @param input array of 32-bit integers, length must be even
	 * @return byte array of plain text
	 */
	public byte[] decryptLongs(long [] input) {
		int len = input.length;
		// Four output bytes per input word. An odd input length throws at input[i + 1].
		byte[] out = new byte[len * 4];
		long[] lTmpIn = new long[2];
		long[] lTmpOut = new long[2];

		for (int i = 0, outPos =0; i < len; outPos+=8, i+=2) {
			lTmpIn[0] = input[i];
			lTmpIn[1] = input[i + 1];
			lTmpOut = decryptBlock(lTmpIn);

			out[outPos] = (byte) ((lTmpOut[0] >>> 24) & 0xff);
			out[outPos + 1] = (byte) ((lTmpOut[0] >>> 16) & 0xff); 
			out[outPos + 2] = (byte) ((lTmpOut[0] >>> 8) & 0xff);
			out[outPos + 3] = (byte) ((lTmpOut[0] ) & 0xff);

			out[outPos + 4] = (byte) ((lTmpOut[1] >>> 24) & 0xff);
			out[outPos + 5] = (byte) ((lTmpOut[1] >>> 16) & 0xff); 
			out[outPos + 6] = (byte) ((lTmpOut[1] >>> 8) & 0xff);
			out[outPos + 7] = (byte) ((lTmpOut[1] ) & 0xff);
		}
		return out;
	}
}
