/*
 * Computes SHA-256 digests of whole byte arrays through one shared instance. Each call builds a
 * fresh MessageDigest, so concurrent callers share no digest state.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Thin `MessageDigest` wrapper for SHA-256 byte slices. */
public final class Sha256Hasher {
    public static final Sha256Hasher INSTANCE = new Sha256Hasher();

    private Sha256Hasher() {
    }

    private MessageDigest createDigest() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest;
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must support SHA-256, so this exception is only wrapped as
            // unchecked.
            throw new RuntimeException(exception);
        }
    }

    public final byte[] hash(byte[] contents) {
        MessageDigest digest = createDigest();
        digest.update(contents);
        byte[] result = digest.digest();
        return result;
    }
}
