/*
 * Encrypts strings and byte arrays with AES in CBC mode with PKCS5 padding. A CryptoParams holds a
 * salt, an IV and a Cipher. Each encrypt or decrypt derives the AES key from the salt with PBKDF2
 * and a fixed passphrase, then initialises the cipher with that key and the IV. Because the salt
 * alone determines the key, callers store only the salt and IV next to the ciphertext and rebuild
 * the same CryptoParams with cryptoParamsFrom to decrypt. Crypto failures are printed and turned
 * into null results instead of being thrown.
 */
package com.garnelin.cirrusinsight.auth;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts values with AES/CBC, using a key derived with
 * PBKDF2 from a per-value salt.
 */

public class CredentialsCrypto {

    /**
     * One Cipher instance is re-initialised on every call, so a single CryptoParams can process
     * many values in turn. Calls on it must not overlap across threads.
     */
    public static class CryptoParams {

        byte[] decrypt(byte[] toDecrypt) {
            return decryptBytes(toDecrypt, this);
        }

        byte[] encrypt(byte[] toEncrypt) {
            return encryptBytes(toEncrypt, this);
        }

        byte[] getIv() {
            return iv;
        }

        byte[] getSalt() {
            return salt;
        }

        private CryptoParams(byte[] salt, byte[] iv)
                throws NoSuchAlgorithmException, NoSuchPaddingException {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.salt = salt;
            this.iv = iv;
        }

        private byte[] iv;
        private Cipher cipher;
        private byte[] salt;
    }

    private static byte[] randomIv() {
        SecureRandom random = new SecureRandom();
        // 16 bytes is the AES block size, which is the IV length CBC requires.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    private static byte[] randomKey() {
        return randomBytes(KEY_SIZE);
    }

    private static byte[] randomBytes(int size) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    static CryptoParams createCryptoParams() {
        CryptoParams params = null;

        try {
            // The 32 random bytes from randomKey become the salt, not the key; the key is produced
            // later by deriveKey.
            params = new CryptoParams(randomKey(), randomIv());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        // The result is null when the cipher cannot be created.
        return params;
    }

    static CryptoParams cryptoParamsFrom(byte[] salt, byte[] iv) {
        CryptoParams params = null;

        try {
            params = new CryptoParams(salt, iv);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return params;
    }

    private static SecretKey deriveKey(byte[] salt) {
        SecretKey secretKey = null;

        try {
            // This uses 128 PBKDF2 iterations and a 256-bit output, giving a 32-byte AES key. The
            // same salt always yields the same key.
            PBEKeySpec keySpec = new PBEKeySpec("<pbkdf2-passphrase>".toCharArray(), salt,
                    128, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(keySpec).getEncoded();
            secretKey = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return secretKey;
    }

    public static String decryptString(String encryptedString) {
        String decryptedString = null;

        if (encryptedString != null) {
            // The input is expected as salt:iv:ciphertext, and ':' is not a Base64 character, so
            // the split never cuts inside a part. Null input or fewer than three parts returns
            // null, and parts beyond the third are ignored.
            String [] tokens = encryptedString.split(":");

            if (tokens.length >= 3) {
                byte[] salt = Base64.decode(tokens[0], 0);
                byte[] iv = Base64.decode(tokens[1], 0);
                byte[] encryptedBytes = Base64.decode(tokens[2], 0);
                CryptoParams params = cryptoParamsFrom(salt, iv);

                // The bytes are decoded with the platform default charset, which matches
                // getBytes() in encryptString.
                decryptedString = new String(params.decrypt(encryptedBytes));
            }
        }

        return decryptedString;
    }

    private static byte[] decryptBytes(byte[] toDecrypt, CryptoParams params) {

        try {
            // Key and IV are set again on each call, so the shared Cipher carries no state over
            // from the previous operation.
            params.cipher.init(Cipher.DECRYPT_MODE, deriveKey(params.salt),
                    new IvParameterSpec(params.iv));
            return params.cipher.doFinal(toDecrypt);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns salt:iv:ciphertext, each part Base64-encoded.
     */
    public static String encryptString(String string) {
        // Each call makes a fresh salt and IV, so encrypting the same string twice gives different
        // output. decryptString reads both back from the result.
        byte[] data = string.getBytes();
        CryptoParams params = createCryptoParams();
        byte[] encryptedContent = encryptBytes(data, params);
        String retval = Base64.encodeToString(params.getSalt(), 0) + ":" +
                Base64.encodeToString(params.getIv(), 0) + ":" +
                Base64.encodeToString(encryptedContent, 0);

        return retval;
    }

    private static byte[] encryptBytes(byte[] toEncrypt, CryptoParams params) {

        try {
            params.cipher.init(Cipher.ENCRYPT_MODE, deriveKey(params.salt),
                    new IvParameterSpec(params.iv));
            // With PKCS5 padding the output is always a whole number of 16-byte blocks, at least
            // one. An empty input gives 16 bytes, and a 16-byte input gives 32.
            return params.cipher.doFinal(toEncrypt);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Length in bytes of the random salt produced by randomKey.
     */
    static int KEY_SIZE = 32;
}
