package com.calvovia.ufm.action.objects;

/**
 * The encryption settings of an MQ action: the pass phrase and the AES key size in bits.
 */
public class CryptoObject {
	public String passPhrase = null;
	public int    keySize    = 256;
}
