/*
 * Returns the lowercase hex MD5 of the bytes. BigInteger with sign 1 reads the digest as positive,
 * %032x restores leading zeros to 32 digits, and a missing MD5 algorithm becomes an
 * IllegalStateException.
 */
package com.dorrorix.v1.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    public static String getMD5String(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
