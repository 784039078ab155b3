/*
 * Launches MainActivity under Robolectric, with PageHarness as the WebView shadow, and checks the
 * shell around the page. It covers startup settings and plugins, and the move through three OTA
 * sources on main-frame errors or an 8-second watchdog until the page reports it is armed. It also
 * covers which URL schemes stay out of the WebView, the identity and shell script injected after
 * each finished page, how the shell kind is chosen, and how D-pad and BACK keys are routed. Source
 * changes are read from the shadow's last loaded URL after idling the main looper, so posted loads
 * have run.
 */
package com.torvivex.iptv;

import static com.torvivex.iptv.PageHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.BridgeWebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The sources in the order the tests see them loaded: the first at launch, then the IP form,
   * then the local origin.
   */
  private static final String OTA_HTTP = "https://ota-origin.example/uploads/app-proprio/web/";
  private static final String OTA_HTTP_IP = "https://203.0.113.10/uploads/app-proprio/web/";
  private static final String OTA_LOCAL = "https://localhost/";

  private static String loaded(MainActivity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  @Test
  public void startRegistersThePluginsAndLoadsTheFirstOtaSource() throws Exception {
    MainActivity activity = launch();
    WebView wv = webView(activity);
    assertEquals(OTA_HTTP, loaded(activity));
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue(client(activity) instanceof BridgeWebViewClient);
    assertTrue(wv.getSettings().getJavaScriptEnabled());
    // Off a TV the WebView uses hardware layers; the TV test below expects software layers
    // instead.
    assertEquals(WebView.LAYER_TYPE_HARDWARE, wv.getLayerType());
    assertTrue(wv.hasFocus());
    assertNotNull(shadowOf(wv).getJavascriptInterface("XenonDevice"));
    assertFalse(call(activity, "DeviceIdentity", "getIdentity", "{}").getBoolean("locked"));
    // Only the presence of the key is checked, not its value.
    assertTrue(call(activity, "PictureInPicture", "isSupported", "{}").has("supported"));
    assertTrue(call(activity, "NativePlayer", "isAvailable", "{}").getBoolean("available"));
  }

  /**
   * A fixed name-resolution failure used for every error, so the tests vary only the request's URL
   * and main-frame flag.
   */
  private static final WebResourceError ERROR = new WebResourceError() {
    @Override public int getErrorCode() { return -2; }
    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
  };

  @Test
  public void mainFrameErrorOnOwnSourceMovesOnButOtherDomainsDoNot() {
    MainActivity activity = launch();
    WebViewClient client = client(activity);
    WebView wv = webView(activity);
    // Neither a main-frame error on another domain nor a subresource error under the own source
    // changes the source.
    client.onReceivedError(wv, request("https://cdn.other.example/app.js", true), ERROR);
    client.onReceivedError(wv, request(OTA_HTTP + "logo.png", false), ERROR);
    idle();
    assertEquals(OTA_HTTP, loaded(activity));
    client.onReceivedError(wv, request(OTA_HTTP, true), ERROR);
    idle();
    assertEquals(OTA_HTTP_IP, loaded(activity));
    // An HTTP error on the main frame also moves on, here with a null response, and the chain
    // reaches the local origin.
    client.onReceivedHttpError(wv, request(OTA_HTTP_IP, true), null);
    idle();
    assertEquals(OTA_LOCAL, loaded(activity));
  }

  @Test
  public void watchdogTriesTheNextSourceEvery8sUntilThePageArms() {
    MainActivity activity = launch();
    // The finished page leads to a script that looks for the xenon-boot element; the test answers
    // it through the callback PageHarness stored under that script's text.
    client(activity).onPageFinished(webView(activity), OTA_HTTP);
    idle();
    String arming = script("getElementById('xenon-boot')");
    CALLBACKS.get(arming).onReceiveValue("false");
    // With the page not armed, 8 seconds of looper time are enough for the watchdog to load the
    // next source.
    ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
    assertEquals(OTA_HTTP_IP, loaded(activity));
    client(activity).onPageFinished(webView(activity), OTA_HTTP_IP);
    idle();
    // CALLBACKS is keyed by script text, so this answers the latest evaluation of the same check.
    CALLBACKS.get(arming).onReceiveValue("true");
    // Armed: neither the watchdog nor a later error switches the source.
    client(activity).onReceivedError(webView(activity), request(OTA_HTTP_IP, true), ERROR);
    // Thirty seconds spans several 8-second watchdog periods, and the source still stays put.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    assertEquals(OTA_HTTP_IP, loaded(activity));
  }

  @Test
  public void nonWebSchemesNeverLoadInTheWebView() {
    MainActivity activity = launch();
    WebViewClient client = client(activity);
    // Returning true means the client handles the URL itself, so these schemes never load in the
    // WebView; the own https source and a blob URL, checked through the String overload, return
    // false.
    for (String url : new String[] {"mailto:a@b.example", "tel:123", "intent://x#Intent;end"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(webView(activity), request(url, true)));
    }
    assertFalse(client.shouldOverrideUrlLoading(webView(activity), request(OTA_HTTP, true)));
    assertFalse(client.shouldOverrideUrlLoading(webView(activity), "blob:https://localhost/1"));
  }

  @Test
  public void everyFinishedPageGetsTheIdentityAndShellThatTheBridgeAnswers() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // With telephony reported, the shell comes out as mobile, as asserted below.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    MainActivity activity = launch();
    // The page is on another domain, yet it still gets the injection.
    client(activity).onPageFinished(webView(activity), "https://cdn.other.example/");
    idle();
    DeviceIdentityPlugin.JsBridge device = (DeviceIdentityPlugin.JsBridge)
        shadowOf(webView(activity)).getJavascriptInterface("XenonDevice");
    // The injected script and the XenonDevice interface agree on id and MAC, so the page sees one
    // identity by either route.
    String injected = script("__XENON_IDENTITY__");
    assertTrue(device.getId().matches("\\d{6}"));
    assertTrue(injected, injected.contains("window.__XENON_IDENTITY__={id:'" + device.getId()
        + "',mac:'" + device.getMac() + "'};"));
    assertTrue(injected.contains("window.__XENON_SHELL__='mobile';"));
    assertTrue(injected.contains("r.classList.add('plat-mobile','is-phone','ui-celular');"));
    assertEquals("mobile", device.getShellKind());
    assertFalse(device.isTvShell());
  }

  @Test
  public void aTvGetsTheTvShellAndSoftwareLayers() {
    Application app = RuntimeEnvironment.getApplication();
    // Television UI mode alone gives the android-tv shell, software layers and the low-end
    // performance classes.
    shadowOf(app.getSystemService(UiModeManager.class))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    MainActivity activity = launch();
    assertEquals(WebView.LAYER_TYPE_SOFTWARE, webView(activity).getLayerType());
    client(activity).onPageFinished(webView(activity), OTA_HTTP);
    idle();
    String injected = script("__XENON_SHELL__");
    assertTrue(injected.contains("window.__XENON_SHELL__='android-tv';window.__XENON_TV_SHELL__=true;"));
    assertTrue(injected.contains("'plat-android-tv','ui-tv','low-end','tv-perf'"));
  }

  @Test
  public void shellKindGoesByNameThenTvModeThenScreen() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowBuild.setModel("EH-TW740 Projector");
    assertEquals("projector", DeviceIdentityPlugin.shellKind(app));
    ShadowBuild.setModel("MiBox S");
    assertEquals("tvbox", DeviceIdentityPlugin.shellKind(app));
    ShadowBuild.setModel("SHIELD Android TV");
    assertEquals("android-tv", DeviceIdentityPlugin.shellKind(app));
    ShadowBuild.setModel("Generic");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    assertEquals("android-tv", DeviceIdentityPlugin.shellKind(app));
  }

  @Test
  public void withoutANameOrTvModeTheScreenDecides() {
    Application app = RuntimeEnvironment.getApplication();
    PackageManager pm = app.getPackageManager();
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    // With no matching model or TV mode, a landscape 800x480 dp touchscreen without telephony is a
    // tablet. The same screen without touch is a tvbox and counts as a TV shell, and a portrait
    // screen with telephony is mobile.
    RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
    assertEquals("tablet", DeviceIdentityPlugin.shellKind(app));
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
    assertEquals("tvbox", DeviceIdentityPlugin.shellKind(app));
    assertTrue(DeviceIdentityPlugin.isTvShell(app));
    RuntimeEnvironment.setQualifiers("w600dp-h960dp-port");
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    assertEquals("mobile", DeviceIdentityPlugin.shellKind(app));
  }

  @Test
  public void backReachesTheOpenLayerAsTvnavBackAndDpadFocusesTheWebView() {
    MainActivity activity = launch();
    WebView wv = webView(activity);
    // A second focusable view takes focus first, so the DPAD_DOWN press shows the activity handing
    // focus back to the WebView.
    View other = new View(activity);
    other.setFocusableInTouchMode(true);
    activity.addContentView(other, new ViewGroup.LayoutParams(10, 10));
    idle();
    assertTrue(other.requestFocus());
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    assertTrue(wv.hasFocus());
    // Scripts are cleared so script() sees only what this BACK press produces: nothing on key
    // down, and on key up a tvnav:back script naming the player layer.
    SCRIPTS.clear();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertNull(script("tvnav:back"));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(script("tvnav:back").contains("[data-tv-layer=\"player\"]"));
  }
}
