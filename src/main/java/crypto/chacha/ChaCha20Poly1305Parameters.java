package crypto.chacha;

/** The parameters of a ChaCha20Poly1305 key: which output prefix its ciphertexts carry. */
public final class ChaCha20Poly1305Parameters {
  /** TINK prefixes 0x01 and the key id, LEGACY 0x00 and the key id, NO_PREFIX nothing. */
  public enum Variant { TINK, LEGACY, NO_PREFIX }

  private final Variant variant;

  /**
   * Private, so instances come only from forVariant.
   */
  private ChaCha20Poly1305Parameters(Variant variant) {
    this.variant = variant;
  }

  /**
   * The variant is kept as given; getVariant returns the same value.
   */
  public static ChaCha20Poly1305Parameters forVariant(Variant variant) {
    return new ChaCha20Poly1305Parameters(variant);
  }

  public Variant getVariant() {
    return variant;
  }
}
