/*
 * Lets static code encrypt and decrypt strings through a Spring-managed StringEncryptor. The
 * constructor stores the injected bean in a static field, and the static methods read that field.
 * They therefore work only after Spring has created this component; before that, the field is
 * null.
 */
package com.prinemex.common.util;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Jasypt 字符串加解密，使用与 @EnableEncryptableProperties 相同的加密器（jasypt.encryptor.password）
 */
@Component
public class EncryptUtil {

    private static StringEncryptor encryptor;

    public EncryptUtil(@Qualifier("lazyJasyptStringEncryptor") StringEncryptor stringEncryptor) {
        EncryptUtil.encryptor = stringEncryptor;
    }

    public static String encrypt(String plainText) {
        return encryptor.encrypt(plainText);
    }

    public static String decrypt(String encryptedText) {
        return encryptor.decrypt(encryptedText);
    }
}
