package com.calvovia.ufm.action.objects;

/**
 * The encryption settings of an MQ action: the pass phrase and the AES key size in bits.
 */
public class CryptoObject {
	public String passPhrase = null;
	public int    keySize    = 256;

	public void checkObject() {
		// Only the AES key sizes 128, 192 and 256 bits pass. The default of 256 passes once a pass
		// phrase is set.
		if (this.passPhrase == null || (this.keySize != 128 && this.keySize != 192 && this.keySize != 256)) {
			throw new IllegalArgumentException("Error: You must specify a passphrase and a KeySize of 128, 192 or 256 for the Crypto element.");
		}
	}
}
