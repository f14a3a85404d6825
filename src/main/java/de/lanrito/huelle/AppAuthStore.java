/*
 * Holds at most one pending sign-in record as JSON, encrypted with AES-GCM under a key in the
 * Android Keystore and kept in private shared preferences. save replaces any earlier record. take
 * decrypts it, checks its age and the expected state and origin, and deletes it only on a match,
 * so a record is handed out once. Every method locks both the instance and the class, so separate
 * instances over the same file never interleave.
 */
package de.lanrito.huelle;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AppAuthStore {
  private final SharedPreferences prefs;
  private final String alias;
  AppAuthStore(Context context) {
    // The file holds only "iv" and "value", which is why clear() can wipe the whole file.
    prefs = context.getSharedPreferences("native-auth", Context.MODE_PRIVATE);
    alias = context.getPackageName() + ".native-auth";
  }
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // The key is generated on first use and reused afterwards under the package-specific alias.
    if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(alias,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }
  synchronized void save(JSONObject value) throws Exception {
    synchronized (AppAuthStore.class) {
      // Clearing first means a failed encryption leaves no older record behind.
      clear();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher creates one; it is stored beside the ciphertext for take.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
      // commit writes synchronously and returns false on failure, which is turned into an
      // exception.
      if (!prefs.edit()
          .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .putString("value", Base64.encodeToString(sealed, Base64.NO_WRAP))
          .commit()) throw new Exception("storage");
    }
  }
  synchronized JSONObject take(String expectedState, String expectedOrigin) throws Exception {
    synchronized (AppAuthStore.class) {
      String encoded = prefs.getString("value", null);
      String iv = prefs.getString("iv", null);
      // If only one of the two entries exists, decoding fails below and the record is wiped.
      if (encoded == null && iv == null) return null;
      JSONObject value;
      try {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag makes doFinal throw on altered data or a changed key. The catch below
        // then wipes the record.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        byte[] clear = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
        value = new JSONObject(new String(clear, StandardCharsets.UTF_8));
        if (!AppAuthRules.fresh(value.getLong("at"), System.currentTimeMillis()) ||
            value.getString("state") == null || value.getString("origin") == null || value.getString("verifier") == null) {
          clear();
          return null;
        }
      } catch (Exception ignored) {
        clear();
        return null;
      }
      // On a mismatch the record is kept, so a later call with the right state can still take it.
      // State is compared in constant time.
      if (expectedState == null || expectedOrigin == null ||
          !expectedOrigin.equals(value.getString("origin")) ||
          !MessageDigest.isEqual(expectedState.getBytes(StandardCharsets.UTF_8), value.getString("state").getBytes(StandardCharsets.UTF_8))) return null;
      // A matching record is removed before it is returned, so it is consumed exactly once.
      clear();
      return value;
    }
  }
  synchronized void clear() throws Exception {
    synchronized (AppAuthStore.class) {
      if (!prefs.edit().clear().commit()) throw new Exception("storage");
    }
  }
}
