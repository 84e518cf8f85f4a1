package com.cynorio.parser.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.KeyAgreement;

/**
 * A 32-byte Curve25519 (WireGuard) key.
 *
 * Java on purpose: without nullability annotations Kotlin sees fromBase64 as a platform type, so
 * callers may use it both with `?:` (a stored value that does not parse) and without `?.`.
 */
public final class Key {
    private final byte[] bytes;

    private Key(byte[] bytes) {
        this.bytes = bytes;
    }

    /** 32 random bytes, clamped as RFC 7748 does for X25519 scalars. */
    public static Key generatePrivateKey() {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        k[0] &= (byte) 248;
        k[31] &= (byte) 127;
        k[31] |= (byte) 64;
        return new Key(k);
    }

    /**
     * X25519(private, 9). The JDK's agreement with the base point as the peer gives the public key;
     * both scalar and result are in RFC 7748's little-endian encoding, the u-coordinate is a number.
     */
    public static Key generatePublicKey(Key privateKey) {
        try {
            KeyFactory kf = KeyFactory.getInstance("XDH");
            PrivateKey priv = kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.bytes.clone()));
            PublicKey basePoint = kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)));
            KeyAgreement ka = KeyAgreement.getInstance("X25519");
            ka.init(priv);
            ka.doPhase(basePoint, true);
            return new Key(ka.generateSecret());
        } catch (Exception e) {
            throw new IllegalStateException("X25519 unavailable", e);
        }
    }

    /** The key, or null when the text is not base64 of exactly 32 bytes. */
    public static Key fromBase64(String s) {
        if (s == null) return null;
        try {
            byte[] b = Base64.getDecoder().decode(s.trim());
            return b.length == 32 ? new Key(b) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Lowercase hex, the form of the daemon's uapi `public_key=` lines. */
    public String toHex() {
        return HexFormat.of().formatHex(bytes);
    }
}
