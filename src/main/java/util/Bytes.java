package util;

/** An immutable copy of a byte sequence. */
public final class Bytes {
  private final byte[] data;

  private Bytes(byte[] data) {
    this.data = data.clone();
  }

  public static Bytes copyFrom(byte[] value) {
    return new Bytes(value);
  }
}
