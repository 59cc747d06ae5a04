package crypto.chacha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.crypto.tink.CryptoFormat;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;

import org.junit.Test;

import util.Bytes;
import util.SecretBytes;

public class ChaCha20Poly1305KeyTest {
  private static final SecretBytes KEY = SecretBytes.copyFrom(new byte[32]);

  private static byte[] outputPrefix(ChaCha20Poly1305Key key) throws Exception {
    Field prefix = ChaCha20Poly1305Key.class.getDeclaredField("prefix");
    prefix.setAccessible(true);
    Field data = Bytes.class.getDeclaredField("data");
    data.setAccessible(true);
    return (byte[]) data.get(prefix.get(key));
  }

  @Test
  public void eachVariantGetsItsOutputPrefix() throws Exception {
    assertArrayEquals(new byte[0], outputPrefix(ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.NO_PREFIX, KEY, null)));
    assertArrayEquals(new byte[] {CryptoFormat.TINK_START_BYTE, 0, 0, 1, 2}, outputPrefix(ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.TINK, KEY, 0x0102)));
    assertArrayEquals(new byte[] {CryptoFormat.LEGACY_START_BYTE, 0, 0, 1, 2}, outputPrefix(ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.LEGACY, KEY, 0x0102)));
  }

  @Test
  public void keysThatDoNotFitTheirVariantAreRefused() {
    assertThrows(GeneralSecurityException.class, () -> ChaCha20Poly1305Key.create(
        ChaCha20Poly1305Parameters.Variant.TINK, SecretBytes.copyFrom(new byte[31]), 7));
    assertThrows(GeneralSecurityException.class, () -> ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.NO_PREFIX, KEY, 7));
    assertThrows(GeneralSecurityException.class, () -> ChaCha20Poly1305Key.create(ChaCha20Poly1305Parameters.Variant.TINK, KEY, null));
  }
}
