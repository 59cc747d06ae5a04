/*
 * Checks that ChaCha20Poly1305Key.create gives each variant its output prefix and refuses a key
 * that does not fit its variant. The prefix is read from the key's private "prefix" field by
 * reflection, so these tests depend on that field's name and its Bytes type.
 */
package crypto.chacha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class ChaCha20Poly1305KeyTest {
  private static final SecretBytes KEY = SecretBytes.copyFrom(new byte[32], InsecureSecretKeyAccess.get());

  /**
   * Makes the private field readable and copies its bytes out. Renaming or retyping the field
   * breaks every prefix assertion with a reflection or cast error.
   */
  private static byte[] outputPrefix(ChaCha20Poly1305Key key) throws Exception {
    Field prefix = ChaCha20Poly1305Key.class.getDeclaredField("prefix");
    prefix.setAccessible(true);
    return ((Bytes) prefix.get(key)).toByteArray();
  }

  @Test
  public void eachVariantGetsItsOutputPrefix() throws Exception {
    assertArrayEquals(new byte[0], outputPrefix(ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.NO_PREFIX, KEY, null)));
    // The key id 0x0102 is written big-endian in four bytes after the start byte: 0, 0, 1, 2.
    assertArrayEquals(new byte[] {CryptoFormat.TINK_START_BYTE, 0, 0, 1, 2}, outputPrefix(ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.TINK, KEY, 0x0102)));
    assertArrayEquals(new byte[] {CryptoFormat.LEGACY_START_BYTE, 0, 0, 1, 2}, outputPrefix(ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.LEGACY, KEY, 0x0102)));
  }

  @Test
  public void keysThatDoNotFitTheirVariantAreRefused() {
    // A 31-byte key is refused, one byte short of the 256-bit key ChaCha20 takes.
    assertThrows(GeneralSecurityException.class, () -> ChaCha20Poly1305Key.create(
        ChaCha20Poly1305Parameters.Variant.TINK, SecretBytes.copyFrom(new byte[31], InsecureSecretKeyAccess.get()), 7));
    // NO_PREFIX with an id is refused, and so is TINK without one: an id is required exactly when
    // the prefix carries it.
    assertThrows(GeneralSecurityException.class, () -> ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.NO_PREFIX, KEY, 7));
    assertThrows(GeneralSecurityException.class, () -> ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.TINK, KEY, null));
  }
}
