package com.calvovia.ufm.handlers;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of message data with a key made from a pass phrase (SHA-256 of the pass phrase,
 * cut to the key size of 128, 192 or 256 bits). AES/CBC/PKCS5Padding; the random IV leads the
 * encrypted data. Both sides need the same pass phrase and key size.
 */
public class AES
{
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;
    private final Cipher        cipher;

    public AES(String passPhrase, int keySize) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(StandardCharsets.UTF_8));
        // keySize / 8 bytes of the 32-byte digest: 128 gives 16, 192 gives 24, 256 gives 32. Other
        // sizes give a key length that cipher init rejects.
        this.key = new SecretKeySpec(Arrays.copyOf(digest, keySize / 8), "AES");
        // One Cipher is reused by both methods and keeps state between init and doFinal, so one
        // AES object must not be used by two threads at once.
        this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public byte[] encrypt(byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException,
        IllegalBlockSizeException, BadPaddingException
    {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV each call makes the same data encrypt differently every time; decrypt takes
        // it back from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
        byte[] body = this.cipher.doFinal(data);
        // Output is 16 plus the padded length, e.g. 20 data bytes give a 32-byte body and 48 bytes
        // in all; empty data gives 32.
        byte[] out = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException,
        IllegalBlockSizeException, BadPaddingException
    {
        // Anything shorter than 16 bytes cannot hold the IV.
        if (data.length < IV_LENGTH)
        {
            throw new IllegalBlockSizeException("Encrypted data is shorter than its IV.");
        }
        this.cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(data, 0, IV_LENGTH));
        // A wrong pass phrase or key size usually shows up here as BadPaddingException.
        return this.cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
