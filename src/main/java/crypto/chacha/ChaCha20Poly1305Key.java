package crypto.chacha;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;

/** Represents a ChaCha20Poly1305 Key. */
public final class ChaCha20Poly1305Key extends AeadKey {

  /**
   * Creates a ChaCha20Poly1305 key for the given variant and key material.
   *
   * @param variant determines the output prefix of the key.
   * @param keyBytes the key material, which must be 32 bytes long.
   * @param idRequirement must be null exactly when the Variant is NO_PREFIX; otherwise it is the
   *     ID encoded into the output prefix.
   * @return a ChaCha20Poly1305 key.
   * @throws GeneralSecurityException if idRequirement does not fit the variant or the key material
   *     is not 32 bytes long.
   */
  public static ChaCha20Poly1305Key create(
      ChaCha20Poly1305Parameters.Variant variant,
      SecretBytes keyBytes,
      Integer idRequirement) throws GeneralSecurityException {
    // A prefixed variant needs an id because buildPrefix writes it into the prefix. Passing a null
    // Integer to putInt would throw while unboxing.
    if (variant != ChaCha20Poly1305Parameters.Variant.NO_PREFIX
        && idRequirement == null) {
      throw new GeneralSecurityException(
          "For given Variant " + variant + " the value of idRequirement must be non-null");
    }
    if (variant == ChaCha20Poly1305Parameters.Variant.NO_PREFIX && idRequirement != null) {
      throw new GeneralSecurityException(
          "For given Variant NO_PREFIX the value of idRequirement must be null");
    }
    // ChaCha20 takes only a 32-byte (256-bit) key, so any other length is rejected before the
    // parameters are built.
    if (keyBytes.size() != 32) {
      throw new GeneralSecurityException("ChaCha20Poly1305 key must be constructed with key of"
          + " length 32 bytes, not " + keyBytes.size());
    }
    ChaCha20Poly1305Parameters parameters = ChaCha20Poly1305Parameters.forVariant(variant);
    // The prefix is computed once here, so every key object carries a fixed prefix that matches
    // its id.
    return new ChaCha20Poly1305Key(parameters, keyBytes, buildPrefix(parameters, idRequirement), idRequirement);
  }

  private final ChaCha20Poly1305Parameters params;
  private final SecretBytes key;
  private final Bytes prefix;
  private final Integer idRequirement;

  private ChaCha20Poly1305Key(
      ChaCha20Poly1305Parameters params,
      SecretBytes key,
      Bytes prefix,
      Integer idRequirement) {
    this.params = params;
    this.key = key;
    this.prefix = prefix;
    this.idRequirement = idRequirement;
  }

  // The prefix is empty for NO_PREFIX, otherwise a marker byte followed by the big-endian id.
  private static Bytes buildPrefix(
      ChaCha20Poly1305Parameters params, Integer idRequirement) {
    if (params.getVariant() == ChaCha20Poly1305Parameters.Variant.NO_PREFIX) {
      return Bytes.copyFrom(new byte[0]);
    }
    if (params.getVariant() == ChaCha20Poly1305Parameters.Variant.TINK) {
      // The prefix is one start byte followed by the id as 4 big-endian bytes, ByteBuffer's
      // default order. For example, id 1 becomes the start byte, then 00 00 00 01.
      return Bytes.copyFrom(ByteBuffer.allocate(CryptoFormat.TINK_PREFIX_SIZE).put(CryptoFormat.TINK_START_BYTE).putInt(idRequirement).array());
    }
    if (params.getVariant() == ChaCha20Poly1305Parameters.Variant.LEGACY) {
      return Bytes.copyFrom(ByteBuffer.allocate(CryptoFormat.LEGACY_PREFIX_SIZE).put(CryptoFormat.LEGACY_START_BYTE).putInt(idRequirement).array());
    }
    // Any variant other than the three above ends here, so a new variant needs its own branch.
    throw new IllegalStateException("Unknown Variant: " + params.getVariant());
  }

}
