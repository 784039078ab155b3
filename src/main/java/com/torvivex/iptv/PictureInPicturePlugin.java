/*
 * Exposes Android picture-in-picture to the web layer as a Capacitor plugin. The web side turns a
 * shared static playback flag on or off through setEnabled, checks support with isSupported, and
 * asks for PiP with enter. canEnterPip allows PiP only when the system has the PiP feature, the
 * flag is set and the device looks like a touch phone or tablet. syncPipParams and tryEnterPip run
 * on the UI thread and take the Activity as an argument; on Android 12+ the params' auto-enter
 * setting follows the flag.
 */
package com.torvivex.iptv;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Rational;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * PiP nativo (Android 8+). Auto-PiP so em smartphones
 * (nao Android TV / Fire TV) e com playback ativo.
 */
@CapacitorPlugin(name = "PictureInPicture")
public class PictureInPicturePlugin extends Plugin {

  /**
   * Volatile so that a write in setEnabled is seen by the checks that later run inside
   * runOnUiThread tasks.
   */
  private static volatile boolean playbackActive = false;

  static boolean isPlaybackActive() {
    return playbackActive;
  }

  /** Smartphone/tablet de toque: nao Android TV, Fire TV, Leanback ou Amazon Fire. */
  static boolean isPhoneDevice(Context ctx) {
    // A null context counts as not a phone, which turns off every PiP path that checks it.
    if (ctx == null) return false;
    try {
      UiModeManager uiMode = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
      if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
        return false;
      }
    } catch (Exception ignored) {}
    PackageManager pm = ctx.getPackageManager();
    if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
      return false;
    }
    if (pm.hasSystemFeature("amazon.hardware.fire_tv")) {
      return false;
    }
    try {
      // A smallest width of 600dp or more without a touchscreen is a box screen, not a phone;
      // touch tablets keep PiP.
      if (ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600
          && !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
        return false;
      }
    } catch (Exception ignored) {}
    try {
      // These are substring matches on lowercased build strings, so a model such as "Smart TV Box"
      // fails at "tv" and any Amazon manufacturer fails at "amazon".
      String m = (Build.MODEL == null ? "" : Build.MODEL).toLowerCase();
      String mf = (Build.MANUFACTURER != null ? Build.MANUFACTURER : "").toLowerCase();
      if (m.contains("aft") || m.contains("fire") || mf.contains("amazon")) return false;
      if (m.contains("tv") || m.contains("box") || m.contains("stick")) return false;
    } catch (Exception ignored) {}
    return true;
  }

  static boolean hasPipFeature(Activity activity) {
    // Below API 26 the PiP API is missing, so this returns false there, and also for a null
    // activity.
    if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return false;
    }
    return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  static boolean canEnterPip(Activity activity) {
    if (!hasPipFeature(activity) || !playbackActive) return false;
    if (!isPhoneDevice(activity)) return false;
    // Refuses while the activity is already in picture-in-picture mode.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInPictureInPictureMode();
  }

  static PictureInPictureParams buildParams(boolean autoEnter) {
    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
        .setAspectRatio(new Rational(16, 9));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Auto-enter needs both the argument and the flag; with the flag cleared, auto-enter stays
      // off even when autoEnter is true.
      builder.setAutoEnterEnabled(autoEnter && playbackActive);
      builder.setSeamlessResizeEnabled(true);
    }
    return builder.build();
  }

  static void syncPipParams(Activity activity) {
    if (!hasPipFeature(activity) || !isPhoneDevice(activity)) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      // Passing the flag keeps auto-enter in step with setEnabled, so clearing the flag also turns
      // off auto-enter.
      activity.setPictureInPictureParams(buildParams(playbackActive));
    } catch (Exception ignored) {}
  }

  static void tryEnterPip(Activity activity) {
    if (!canEnterPip(activity)) return;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        activity.enterPictureInPictureMode(buildParams(true));
      }
    } catch (Exception ignored) {}
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    Boolean enabled = call.getBoolean("enabled", false);
    // A missing key, or a false value, leaves the flag off.
    playbackActive = Boolean.TRUE.equals(enabled);
    final Activity activity = getActivity();
    if (activity != null) {
      // The params are applied later on the UI thread, and the call resolves without waiting for
      // that.
      activity.runOnUiThread(() -> syncPipParams(activity));
    }
    JSObject ret = new JSObject();
    ret.put("enabled", playbackActive);
    ret.put("phone", isPhoneDevice(getContext()));
    call.resolve(ret);
  }

  @PluginMethod
  public void isSupported(PluginCall call) {
    Activity activity = getActivity();
    boolean phone = isPhoneDevice(getContext());
    JSObject ret = new JSObject();
    // Support needs both a phone-like device and the PiP system feature.
    ret.put("supported", phone && hasPipFeature(activity));
    ret.put("phone", phone);
    call.resolve(ret);
  }

  @PluginMethod
  public void enter(PluginCall call) {
    final Activity activity = getActivity();
    if (activity == null) {
      call.reject("Activity indisponível");
      return;
    }
    activity.runOnUiThread(() -> {
      if (!canEnterPip(activity)) {
        call.reject("PiP indisponível neste aparelho ou sem playback");
        return;
      }
      // The call resolves even if entering throws, because tryEnterPip catches that exception.
      tryEnterPip(activity);
      call.resolve();
    });
  }
}
