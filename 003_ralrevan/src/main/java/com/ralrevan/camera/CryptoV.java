package com.ralrevan.camera;

import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

/**
 * Versioned encryption, decryption and HMAC helpers.
 */
class CryptoV {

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
    private static native int stringEncVersion(byte[] d);

    /**
     * Byte-array counterpart of stringEncVersion.
     */
    private static native int byteEncVersion(byte[] d);

    static native boolean isInvalidEncryption(byte[] s);

    /**
     * Encrypt a set of bytes
     *
     * @param plain the raw bytes
     * @return the encrypted bytes
     */
    static native byte[] encrypt(byte[] plain, int version);

    /**
     * Decrypt a set of bytes
     *
     * @param encrypted the encrypted bytes
     * @return the decrypted bytes
     */
    static native byte[] decrypt(byte[] encrypted, int version);

    /**
     * Encrypt a raw string
     *
     * @param s the string to be encrypted
     * @return the encrypted string
     */
    static native String encrypt(String s, int version);

    /**
     * Decrypt a string
     *
     * @param s the string to be decrypted
     * @return the decrypted string
     */
    static native String decrypt(String s, int version);

    private static native byte[] hexStringToByteArray(String hex);

    /**
     * Create an HMAC from a json string
     *
     * @param json the string to be hashed
     */
    static native String hmac(String json, int version);

    /**
     * The static block runs once, before any native method of this class can be called.
     */
    static native void __scpClassInit();
}
