package com.raltarex.ism.obfuscate;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Enciphers and deciphers short values with AES/GCM. An enciphered value is the Base64 form of the
 * IV followed by the cipher text. The master key is used once one is set, and until then a fixed
 * built-in key, which only obscures a value from anyone who has this code.
 */
public final class CryptoUtils
{
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int    IV_LENGTH      = 12;
    private static final int    TAG_BITS       = 128;

    private static final byte[] BUILT_IN_KEY   = { 0x3c, 0x71, -0x5e, 0x09, 0x4d, -0x11, 0x62, 0x1b,
            -0x2a, 0x58, 0x13, -0x7f, 0x6e, 0x25, -0x44, 0x37 };

    private static final SecureRandom s_random = new SecureRandom();
    private static volatile SecretKey s_key    = new SecretKeySpec(BUILT_IN_KEY, "AES");

    private CryptoUtils()
    {
    }

    /**
     * Makes the given AES key the one every later call uses.
     */
    public static void setMasterKey(final SecretKey key)
    {
        s_key = key;
    }

    /**
     * @return the enciphered form of the given bytes, with a fresh IV each call
     */
    public static String encipher(final byte[] plain)
    {
        byte[] iv = new byte[IV_LENGTH];
        s_random.nextBytes(iv);
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, s_key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(plain.length));
            cipher.doFinal(plain, 0, plain.length, out, IV_LENGTH);
            return Base64.encodeBase64String(out);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain bytes of a value made by {@link #encipher(byte[])} with the same key
     * @throws IllegalArgumentException if the value does not decipher
     */
    public static byte[] decipher(final String text)
    {
        byte[] data = Base64.decodeBase64(text);
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, s_key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new IllegalArgumentException("The value does not decipher.", e);
        }
    }
}
