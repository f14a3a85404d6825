/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a provider named
 * "AndroidKeyStore" offering a KeyStore held in memory and an AES KeyGenerator that makes a random
 * 256-bit key under the alias of its KeyGenParameterSpec. einsetzen installs it once for the JVM.
 */
package de.lanrito.huelle.stubs;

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

public class AndroidKeyStoreProvider extends Provider {
  /**
   * Keys live only in this JVM's memory and are shared by every Store, whereas a device Keystore
   * keeps them across app restarts.
   */
  static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static void einsetzen() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static class Generator extends KeyGeneratorSpi {
    private String alias;
    /**
     * The device's Keystore refuses to initialize without a KeyGenParameterSpec; this stub accepts
     * such calls and leaves alias unchanged.
     */
    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int size, SecureRandom random) {}
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      // A KeyGenParameterSpec, read by reflection: it may come from another Robolectric sandbox.
      try { alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec); }
      catch (ReflectiveOperationException error) { throw new IllegalArgumentException(error); }
    }
    @Override protected SecretKey engineGenerateKey() {
      // Always 32 bytes, whatever the spec asks for; and unlike a device Keystore key, whose
      // material never leaves the Keystore, these bytes can be read back through getEncoded.
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      keys.put(alias, key);
      return key;
    }
  }

  public static class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      keys.put(alias, (SecretKey) key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
