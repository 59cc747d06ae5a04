// Stand-in for the device's key store ("AndroidKeyStore"), which the test host lacks and MasterKey needs.
// Keys live in memory. Registered by the tests and the example run, never by the app.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeyStore extends Provider {
  private static final Map<String, Key> keys = new ConcurrentHashMap<>();

  private DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Generator();
      }
    });
  }

  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
  }

  /** AES keys made for the alias that the KeyGenParameterSpec names. */
  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec;
      alias = keySpec.getKeystoreAlias();
      if (keySpec.getKeySize() > 0) bits = keySpec.getKeySize();
      if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec naming the alias is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] material = new byte[bits / 8];
      random.nextBytes(material);
      // Returns a plain key whose bytes can be read, whereas the device key store hands out keys
      // that stay inside it, and their getEncoded gives null.
      SecretKey key = new SecretKeySpec(material, "AES");
      keys.put(alias, key);
      return key;
    }
  }

  /** The key entries, in memory. */
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Gives the time of this call, unlike the device store, which keeps the date the entry was
     * made.
     */
    @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Does nothing here, while the device store cannot be written to a stream and throws
     * UnsupportedOperationException.
     */
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }
}
