package com.elvotro.android.config;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session keys and block encryption for the reader's MAC and PIN exchange: a key of 8 bytes is
 * single DES, of 16 bytes double-length 3DES (ECB, no padding).
 */
public class MacCalculator {

    /** Session key: the 8-byte random encrypted under the key. */
    public byte[] deriveSessionKey(byte[] key, byte[] random) {
        return encrypt(random, key);
    }

    public byte[] encrypt(byte[] block, byte[] key) {
        try {
            Cipher cipher;
            SecretKeySpec spec;
            if (key.length >= 16) {
                byte[] k24 = new byte[24];
                System.arraycopy(key, 0, k24, 0, 16);
                System.arraycopy(key, 0, k24, 16, 8);
                spec = new SecretKeySpec(k24, "DESede");
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            } else {
                spec = new SecretKeySpec(key, 0, 8, "DES");
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
            }
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
