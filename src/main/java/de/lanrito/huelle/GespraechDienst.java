/*
 * Foreground service for a running call. Each start posts an ongoing, silent call notification
 * that reopens the app when tapped. The service stops when asked to, when the task is removed, or
 * when Android refuses the foreground start. starten and beenden are the entry points for other
 * code, and the title travels as an intent extra. It does no work of its own and is not restarted
 * after being killed.
 */
package de.lanrito.huelle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Hält das Gespräch mit einer Vordergrundbenachrichtigung am Leben, solange
 * die App nicht im Vordergrund ist. Der Dienst tut selbst nichts anderes:
 * er gibt dem Betriebssystem nur einen Grund, die App nicht einzufrieren.
 */
public class GespraechDienst extends Service {
  /**
   * This channel id must match the one kanalAnlegen creates; otherwise the notification has no
   * channel.
   */
  static final String KANAL = "gespraech";
  /**
   * The same id on every start replaces the existing notification instead of adding a second one.
   */
  static final int NUMMER = 4711;
  static final String TITEL = "titel";

  static void starten(Context context, String titel) {
    // startForegroundService obliges the service to call startForeground promptly, which
    // onStartCommand does on every start.
    ContextCompat.startForegroundService(context,
      new Intent(context, GespraechDienst.class).putExtra(TITEL, titel));
  }

  static void beenden(Context context) {
    context.stopService(new Intent(context, GespraechDienst.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is tolerated, and the default text then replaces the title.
    String titel = intent != null ? intent.getStringExtra(TITEL) : null;
    kanalAnlegen();

    // This is null when the package has no launcher activity; the notification then has no tap
    // action.
    Intent oeffnen = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (oeffnen != null) {
      // These flags bring the existing activity forward instead of stacking a new one.
      oeffnen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
    PendingIntent ziel = oeffnen != null
      ? PendingIntent.getActivity(this, 0, oeffnen,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
      : null;

    // Die Benachrichtigung zeigt, dass hier ein Gespräch läuft. Sie fordert
    // niemanden zum Handeln auf und darf leise bleiben.
    Notification benachrichtigung = new NotificationCompat.Builder(this, KANAL)
      .setSmallIcon(symbol())
      .setContentTitle(getString(R.string.gespraech_laeuft))
      .setContentText(titel == null || titel.isEmpty()
        ? getString(R.string.gespraech_zurueck) : titel)
      .setOngoing(true).setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(ziel)
      .setForegroundServiceBehavior(
        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build();

    // Ab Android 11 wird der Dienst als Mikrofondienst angemeldet. Lässt
    // Android den Start nicht zu, beendet sich der Dienst, damit keine
    // zerbrochene Vordergrundleiste stehen bleibt.
    try {
      // Below API 30, type 0 is passed.
      ServiceCompat.startForeground(this, NUMMER, benachrichtigung,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
    } catch (RuntimeException ungueltig) {
      stopSelf();
    }
    // Not sticky: Android does not restart the service after killing it.
    return START_NOT_STICKY;
  }

  // Wird die App abgeräumt, endet auch der Dienst.
  @Override public void onTaskRemoved(Intent rootIntent) {
    // Stopping the service also removes its foreground notification.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Start-only service; binding is not supported.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  // Das Produktsymbol wird zur Laufzeit gesucht; fehlt es, gilt das App-Symbol.
  private int symbol() {
    // getIdentifier returns 0 when the resource is absent.
    int id = getResources().getIdentifier("product_icon", "mipmap", getPackageName());
    return id != 0 ? id : getApplicationInfo().icon;
  }

  private void kanalAnlegen() {
    NotificationManager verwalter = getSystemService(NotificationManager.class);
    // An existing channel is left untouched, so the user's settings for it survive.
    if (verwalter == null || verwalter.getNotificationChannel(KANAL) != null) return;
    NotificationChannel kanal = new NotificationChannel(KANAL,
      getString(R.string.kanal_gespraech), NotificationManager.IMPORTANCE_LOW);
    kanal.setDescription(getString(R.string.kanal_gespraech_text));
    kanal.setShowBadge(false);
    kanal.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    verwalter.createNotificationChannel(kanal);
  }
}
