/*
 * Exercises MainActivity's PictureInPicture plugin under Robolectric, calling it through
 * PageHarness with JSON argument strings and reading the JSON replies. Setup gives every test a
 * device that reports the PiP feature. The tests then switch the enabled flag, check the supported
 * and phone flags, request entry directly or by leaving the app, and check both the activity's PiP
 * state and the script pushed to the page on mode changes.
 */
package com.torvivex.iptv;

import static com.torvivex.iptv.PageHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureInPicturePluginTest {

  /**
   * Rejection text expected from enter whenever PiP is refused; the disabled case and the leanback
   * case both expect this exact string.
   */
  private static final String NO_PIP = "PiP indisponível neste aparelho ou sem playback";

  /**
   * Runs before each test, so every launch sees the PiP system feature unless a test adds other
   * features on top.
   */
  @Before
  public void aDeviceWithPip() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
  }

  @Test
  public void aPhoneWithPlaybackEntersPipOnRequestAndTellsThePage() throws Exception {
    MainActivity activity = launch();
    JSONObject enabled = call(activity, "PictureInPicture", "setEnabled", "{\"enabled\":true}");
    assertTrue(enabled.getBoolean("enabled"));
    assertTrue(enabled.getBoolean("phone"));
    assertTrue(call(activity, "PictureInPicture", "isSupported", "{}").getBoolean("supported"));
    // A reply without a rejected key means the request was accepted; a refusal puts its message
    // under that key.
    assertFalse(call(activity, "PictureInPicture", "enter", "{}").has("rejected"));
    assertTrue(activity.isInPictureInPictureMode());
    // The mode change is delivered by hand. Each direction must produce a page script that toggles
    // the pip-mode class and the window flag together.
    activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
    assertNotNull(script("classList.add('pip-mode');window.__xenonPip=true;"));
    activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
    assertNotNull(script("classList.remove('pip-mode');window.__xenonPip=false;"));
  }

  @Test
  public void leavingTheAppEntersPipOnlyWhilePlaybackIsActive() throws Exception {
    MainActivity activity = launch();
    // An empty argument object leaves PiP disabled, so leaving the app must not enter PiP and an
    // explicit enter is rejected.
    call(activity, "PictureInPicture", "setEnabled", "{}");
    activity.onUserLeaveHint();
    assertFalse(activity.isInPictureInPictureMode());
    assertEquals(NO_PIP, call(activity, "PictureInPicture", "enter", "{}").getString("rejected"));
    call(activity, "PictureInPicture", "setEnabled", "{\"enabled\":true}");
    activity.onUserLeaveHint();
    assertTrue(activity.isInPictureInPictureMode());
  }

  @Test
  public void aTvBoxGetsNoPip() throws Exception {
    // Leanback is added alongside the PiP feature from setup, and support still reads false, so
    // the leanback feature outweighs the PiP feature.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    MainActivity activity = launch();
    call(activity, "PictureInPicture", "setEnabled", "{\"enabled\":true}");
    JSONObject supported = call(activity, "PictureInPicture", "isSupported", "{}");
    assertFalse(supported.getBoolean("supported"));
    assertFalse(supported.getBoolean("phone"));
    assertEquals(NO_PIP, call(activity, "PictureInPicture", "enter", "{}").getString("rejected"));
  }
}
