/*
 * Checks AppAuthStore's pending sign-in record under Robolectric, with the AndroidKeyStoreProvider
 * stub installed before the store is made. One record is saved, taken with the wrong origin, then
 * twice with the right one; a second copy is then altered in the "native-auth" preferences
 * directly.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import de.lanrito.huelle.stubs.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pending sign-in record: handed out once, kept on a mismatch, wiped when altered. */
@RunWith(RobolectricTestRunner.class)
public class AppAuthStoreTest {
  @Test
  public void recordIsTakenOnlyByItsStateAndOriginAndWipedWhenAltered() throws Exception {
    AndroidKeyStoreProvider.einsetzen();
    Context context = RuntimeEnvironment.getApplication();
    AppAuthStore store = new AppAuthStore(context);
    JSONObject record = new JSONObject().put("verifier", "v").put("state", "s")
      .put("origin", BuildConfig.HERKUNFT).put("at", System.currentTimeMillis());
    store.save(record);
    // A wrong origin answers null but keeps the record, which the next take still gets; the third
    // take shows it is handed out once.
    assertNull(store.take("s", "https://fremd.example"));
    assertEquals("v", store.take("s", BuildConfig.HERKUNFT).getString("verifier"));
    assertNull(store.take("s", BuildConfig.HERKUNFT));

    store.save(record);
    // Flips the stored value's first character between A and B, changing the text but not its
    // length; take then answers null and the preferences are left empty.
    String value = context.getSharedPreferences("native-auth", Context.MODE_PRIVATE).getString("value", "");
    context.getSharedPreferences("native-auth", Context.MODE_PRIVATE).edit()
      .putString("value", (value.charAt(0) == 'A' ? "B" : "A") + value.substring(1)).commit();
    assertNull(store.take("s", BuildConfig.HERKUNFT));
    assertEquals(0, context.getSharedPreferences("native-auth", Context.MODE_PRIVATE).getAll().size());
  }
}
