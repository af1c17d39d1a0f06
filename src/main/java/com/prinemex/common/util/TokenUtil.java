/*
 * Issues and checks HMAC-SHA256-signed JWTs that carry a user id claim. The constructor puts the
 * signing algorithm into a static field, so generateToken and getUserId work only after Spring has
 * created the component. getUserId turns every verification failure into null.
 */
package com.prinemex.common.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JWT 令牌：载荷为用户ID，有效期 7 天，密钥来自配置 token.secret
 */
@Component
public class TokenUtil {

    /**
     * 7 days = 604,800,000 ms, added to the issue time to set the expiry.
     */
    private static final long EXPIRE_MS = 7L * 24 * 60 * 60 * 1000;
    private static final String CLAIM_USER_ID = "userId";

    /**
     * Static so the static methods can sign and verify; set once in the constructor from
     * token.secret.
     */
    private static Algorithm algorithm;

    public TokenUtil(@Value("${token.secret}") String secret) {
        TokenUtil.algorithm = Algorithm.HMAC256(secret);
    }

    public static String generateToken(Long userId) {
        long now = System.currentTimeMillis();
        // A random JWT id makes two tokens issued for the same user in the same millisecond still
        // differ.
        return JWT.create()
                .withClaim(CLAIM_USER_ID, userId)
                .withIssuedAt(new Date(now))
                .withExpiresAt(new Date(now + EXPIRE_MS))
                .withJWTId(java.util.UUID.randomUUID().toString())
                .sign(algorithm);
    }

    /** 令牌无效或过期时返回 null */
    public static Long getUserId(String token) {
        // Null or blank input returns null without attempting verification.
        if (token == null || token.isBlank()) {
            return null;
        }
        try {
            // Verification checks the signature and the expiry; any failure, including a malformed
            // token, ends in the catch and gives null.
            return JWT.require(algorithm).build().verify(token).getClaim(CLAIM_USER_ID).asLong();
        } catch (Exception e) {
            return null;
        }
    }
}
