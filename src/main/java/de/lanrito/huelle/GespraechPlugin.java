/*
 * Capacitor plugin "Gespraech" whose calls beginnen and beenden bracket a call on the page.
 * beginnen may first ask for Bluetooth permission. It then keeps the screen on, starts
 * GespraechDienst when microphone permission is granted, and registers an audio-device callback.
 * Each device change reruns tonwegWaehlen, which picks the best headset and fires a "tonweg" event
 * whenever the route kind changes. aufraeumen undoes all of this on beenden and on plugin destroy.
 * The fields below are state shared by these paths.
 */
package de.lanrito.huelle;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Hält Gespräche auf Android am Leben:
 *
 *  - Der Bildschirm bleibt an, solange ein Gespräch läuft.
 *  - Ein Vordergrunddienst hält das Mikrofon, wenn die Erlaubnis dafür besteht.
 *  - Der Tonweg wird auf Kopfhörer gelegt, sobald welche verfügbar sind, und
 *    jeder Wechsel wird der Seite gemeldet.
 */
@CapacitorPlugin(name = "Gespraech",
  permissions = { @Permission(alias = "bluetooth",
    strings = { "android.permission.BLUETOOTH_CONNECT" }) })
public class GespraechPlugin extends Plugin {

  // True between starten and aufraeumen. Device callbacks outside this window are ignored, and the
  // service is stopped only while it is true.
  private boolean aktiv = false;
  // Non-null while registered, which stops a second beginnen from registering twice.
  private AudioDeviceCallback geraeteBeobachter = null;
  // Used only below API 31: whether this plugin turned SCO on, so it switches off only a link it
  // started.
  private boolean scoGestartet = false;
  // Der zuletzt gemeldete Weg.
  private String letzterWeg = null;

  // Resolves with bildschirmAn, hintergrund (service running) and bluetooth (permission granted).
  @PluginMethod
  public void beginnen(PluginCall call) {
    // BLUETOOTH_CONNECT gibt es erst ab Android 12. Gefragt wird nur, solange
    // noch nicht entschieden ist; ohne die Erlaubnis läuft das Gespräch trotzdem.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && getPermissionState("bluetooth") != PermissionState.GRANTED
        && getPermissionState("bluetooth") != PermissionState.DENIED) {
      // The string must match the callback method's name. The call resumes there whatever the user
      // answers.
      requestPermissionForAlias("bluetooth", call, "nachBluetooth");
      return;
    }
    starten(call);
  }

  @PermissionCallback private void nachBluetooth(PluginCall call) {
    // The answer is not checked here; starten reports it through the bluetooth field.
    starten(call);
  }

  private void starten(PluginCall call) {
    String titel = call.getString("titel", "");
    // Titles longer than 120 characters keep only their first 120.
    if (titel.length() > 120) titel = titel.substring(0, 120);

    // Der Bildschirm bleibt an. Fenstermarken dürfen nur auf dem UI-Thread
    // gesetzt werden.
    getActivity().runOnUiThread(() ->
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

    // Ohne Mikrofonerlaubnis wird kein Vordergrunddienst gestartet; die Antwort
    // meldet das als hintergrund=false.
    boolean mikrofonErlaubt = ContextCompat.checkSelfPermission(getContext(),
      Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    boolean geschuetzt = false;
    if (mikrofonErlaubt) {
      try {
        // A RuntimeException from this start leaves geschuetzt false, so the page learns no
        // service runs.
        GespraechDienst.starten(getContext(), titel);
        geschuetzt = true;
      } catch (RuntimeException ohneDienst) {
        // Die Meldung sagt der Suite, dass kein Dienst lief.
      }
    }

    // Set before registering, because tonwegWaehlen returns at once while aktiv is false.
    aktiv = true;
    tonwegBeobachten();

    JSObject ergebnis = new JSObject();
    ergebnis.put("bildschirmAn", true);
    ergebnis.put("hintergrund", geschuetzt);
    // Reports the current grant, which may differ from what was just asked.
    ergebnis.put("bluetooth", bluetoothErlaubt());
    call.resolve(ergebnis);
  }

  @PluginMethod
  public void beenden(PluginCall call) {
    // Resolves even when no call was active; aufraeumen tolerates being run repeatedly.
    aufraeumen();
    call.resolve();
  }

  // Ob Bluetooth-Geräte gewählt werden dürfen; vor Android 12 braucht es
  // dafür keine Erlaubnis.
  private boolean bluetoothErlaubt() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    return ContextCompat.checkSelfPermission(getContext(),
      Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
  }

  private AudioManager audio() {
    return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
  }

  // Beobachtet Geräteänderungen, damit der Tonweg neu gewählt wird.
  private void tonwegBeobachten() {
    AudioManager manager = audio();
    if (manager == null || geraeteBeobachter != null) return;
    geraeteBeobachter = new AudioDeviceCallback() {
      @Override public void onAudioDevicesAdded(AudioDeviceInfo[] geraete) { tonwegWaehlen(); }
      @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] geraete) { tonwegWaehlen(); }
    };
    // Callbacks arrive on the main looper, so route selection and its field updates run on the
    // main thread.
    manager.registerAudioDeviceCallback(geraeteBeobachter, new Handler(Looper.getMainLooper()));
  }

  // Rang eines Geräts: Bluetooth vor Kabel und USB, alles andere zählt nicht.
  private static int rang(int gerät) {
    // Example: TYPE_BLE_HEADSET gives 3, TYPE_USB_HEADSET gives 2, and the built-in speaker gives
    // 0, so it is never chosen.
    switch (gerät) {
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
        return 3;
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        return 2;
      case AudioDeviceInfo.TYPE_USB_HEADSET:
        return 2;
      default:
        return 0;
    }
  }

  // USB and wired share rank 2 but get different names. Any rank-0 device is "geraet".
  private static String art(int gerät) {
    if (rang(gerät) == 3) return "bluetooth";
    if (gerät == AudioDeviceInfo.TYPE_USB_HEADSET) return "usb";
    if (rang(gerät) == 2) return "kabel";
    return "geraet";
  }

  // Wählt das Gerät mit dem höchsten Rang als Tonweg und meldet der Seite
  // jeden Wechsel. Gerufen wird das, wenn Geräte dazu oder weg kommen.
  private synchronized void tonwegWaehlen() {
    if (!aktiv) return;
    AudioManager manager = audio();
    if (manager == null) return;
    try {
      AudioDeviceInfo bester = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The strict comparison keeps the first device of the highest rank; a later device of
        // equal rank does not replace it.
        for (AudioDeviceInfo geraet : manager.getAvailableCommunicationDevices()) {
          if (rang(geraet.getType()) > 0
              && (bester == null || rang(geraet.getType()) > rang(bester.getType()))) bester = geraet;
        }
        if (bester != null) {
          AudioDeviceInfo aktuell = manager.getCommunicationDevice();
          // The route is set only when the chosen device's id differs from the current one.
          if (aktuell == null || aktuell.getId() != bester.getId()) manager.setCommunicationDevice(bester);
        } else {
          // With no headset, any earlier choice is cleared and the default route applies.
          manager.clearCommunicationDevice();
        }
      } else {
        for (AudioDeviceInfo geraet : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
          if (rang(geraet.getType()) > 0
              && (bester == null || rang(geraet.getType()) > rang(bester.getType()))) bester = geraet;
        }
        // Only a TYPE_BLUETOOTH_SCO winner opens SCO here. Any other winner just closes a link
        // this plugin had opened.
        boolean scoGewaehlt = bester != null && bester.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        if (scoGewaehlt && !scoGestartet) {
          manager.startBluetoothSco();
          manager.setBluetoothScoOn(true);
          scoGestartet = true;
        } else if (!scoGewaehlt && scoGestartet) {
          manager.setBluetoothScoOn(false);
          manager.stopBluetoothSco();
          scoGestartet = false;
        }
      }
      // Gemeldet wird nur ein Wechsel des Wegs.
      String weg = bester == null ? "geraet" : art(bester.getType());
      String name = bester == null || bester.getProductName() == null
        ? "" : bester.getProductName().toString();
      if (!weg.equals(letzterWeg)) {
        // True for the first report after starten, because aufraeumen resets letzterWeg to null.
        boolean beimStart = letzterWeg == null;
        letzterWeg = weg;
        JSObject eintrag = new JSObject();
        eintrag.put("weg", weg);
        eintrag.put("name", name);
        eintrag.put("beimStart", beimStart);
        notifyListeners("tonweg", eintrag);
      }
    } catch (RuntimeException ohneBesserenWeg) {
      // Ohne Audioverwaltung bleibt der Klang an dem Gerät, das Android schon
      // hält.
    }
  }

  private synchronized void aufraeumen() {
    // Guarded because the plugin can be cleaned up when no activity is attached.
    if (getActivity() != null) {
      getActivity().runOnUiThread(() ->
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
    AudioManager manager = audio();
    if (manager != null) {
      if (geraeteBeobachter != null) manager.unregisterAudioDeviceCallback(geraeteBeobachter);
      try {
        // On API 31 and later the route is always cleared, even if this plugin never set one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice();
        else if (scoGestartet) {
          manager.setBluetoothScoOn(false);
          manager.stopBluetoothSco();
        }
      } catch (RuntimeException ohneBesserenWeg) {}
    }
    // Resetting these lets a later beginnen register and report afresh.
    geraeteBeobachter = null;
    scoGestartet = false;
    letzterWeg = null;
    // Die Vordergrundleiste endet mit dem Gespräch.
    if (aktiv) GespraechDienst.beenden(getContext());
    aktiv = false;
  }

  @Override
  protected void handleOnDestroy() {
    // Cleans up on destroy, so the screen flag, audio route and service do not outlive the plugin.
    aufraeumen();
    super.handleOnDestroy();
  }
}
