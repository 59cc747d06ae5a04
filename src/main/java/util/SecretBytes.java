package util;

/** Secret key material, kept as a private copy. */
public final class SecretBytes {
  private final byte[] bytes;

  private SecretBytes(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public static SecretBytes copyFrom(byte[] value) {
    return new SecretBytes(value);
  }

  public int size() {
    return bytes.length;
  }
}
