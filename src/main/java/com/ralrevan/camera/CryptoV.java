package com.ralrevan.camera;

import android.text.TextUtils;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Versioned encryption, decryption and HMAC helpers.
 * <p>
 * The version is the key id. The key of each version is derived from the licence's API key
 * (HMAC-SHA256 of "enc" or "mac" plus the version), so nothing can be encrypted without a licence.
 * Encrypted bytes are: one byte version, 12 bytes IV, then the AES-GCM cipher text with its 16 byte
 * tag (the version byte is authenticated too). An encrypted string is those bytes in hex.
 */
class CryptoV {

    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;

    /**
     * Has no initializer, so it is null until assigned.
     */
    static Logger LOGGER;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * Get the encryption version of an encrypted string
     *
     * @param d the string bytes to be examined
     */
    private static int stringEncVersion(byte[] d) {
        if (d == null || d.length < 2) {
            return -1;
        }
        int high = Character.digit(d[0], 16);
        int low = Character.digit(d[1], 16);
        return high < 0 || low < 0 ? -1 : (high << 4) + low;
    }

    /**
     * Byte-array counterpart of stringEncVersion.
     */
    private static int byteEncVersion(byte[] d) {
        return d == null || d.length == 0 ? -1 : d[0] & 0xff;
    }

    static boolean isInvalidEncryption(byte[] s) {
        return s == null || s.length < 1 + IV_LENGTH + TAG_LENGTH;
    }

    /**
     * Encrypt a set of bytes
     *
     * @param plain the raw bytes
     * @return the encrypted bytes
     */
    static byte[] encrypt(byte[] plain, int version) {
        if (version < 0 || version > 0xff) {
            throw new IllegalArgumentException("no key id " + version);
        }
        try {
            byte[] out = new byte[1 + IV_LENGTH + plain.length + TAG_LENGTH];
            out[0] = (byte) version;
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            System.arraycopy(iv, 0, out, 1, IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey("enc", version), "AES"),
                    new GCMParameterSpec(TAG_LENGTH * 8, iv));
            cipher.updateAAD(out, 0, 1);
            cipher.doFinal(plain, 0, plain.length, out, 1 + IV_LENGTH);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /**
     * Decrypt a set of bytes
     *
     * @param encrypted the encrypted bytes
     * @return the decrypted bytes
     */
    static byte[] decrypt(byte[] encrypted, int version) {
        if (isInvalidEncryption(encrypted) || byteEncVersion(encrypted) != version) {
            throw new IllegalArgumentException("not encrypted with key id " + version);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey("enc", version), "AES"),
                    new GCMParameterSpec(TAG_LENGTH * 8, encrypted, 1, IV_LENGTH));
            cipher.updateAAD(encrypted, 0, 1);
            return cipher.doFinal(encrypted, 1 + IV_LENGTH, encrypted.length - 1 - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            LOGGER.error("decrypt with key id {} failed", e, version);
            throw new IllegalArgumentException("not encrypted with key id " + version, e);
        }
    }

    /**
     * Encrypt a raw string
     *
     * @param s the string to be encrypted
     * @return the encrypted string
     */
    static String encrypt(String s, int version) {
        return toHex(encrypt(s.getBytes(StandardCharsets.UTF_8), version));
    }

    /**
     * Decrypt a string
     *
     * @param s the string to be decrypted
     * @return the decrypted string
     */
    static String decrypt(String s, int version) {
        if (stringEncVersion(s.getBytes(StandardCharsets.US_ASCII)) != version) {
            throw new IllegalArgumentException("not encrypted with key id " + version);
        }
        return new String(decrypt(hexStringToByteArray(s), version), StandardCharsets.UTF_8);
    }

    private static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex at " + 2 * i);
            }
            bytes[i] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    /**
     * Create an HMAC from a json string
     *
     * @param json the string to be hashed
     */
    static String hmac(String json, int version) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(deriveKey("mac", version), "HmacSHA256"));
            return toHex(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("hmac failed", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * The key of one use ("enc" or "mac") and version: HMAC-SHA256 keyed with the licence's API key.
     * Without a licence there is no key.
     */
    private static byte[] deriveKey(String use, int version) throws GeneralSecurityException {
        String apiKey = CameraInternal.getApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalStateException("no licence: no API key to derive key id " + version);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal((use + version).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The static block runs once, before any native method of this class can be called.
     */
    static void __scpClassInit() {
        LOGGER = LogUtils.getLogger();
    }
}
