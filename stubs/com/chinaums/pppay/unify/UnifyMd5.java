package com.chinaums.pppay.unify;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the payment SDK's MD5 helper, handing on to commons-codec.
 */
public class UnifyMd5 {
    public static String md5Hex(byte[] data) {
        return DigestUtils.md5Hex(data);
    }
}
