package com.torvivex.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host: launches MainActivity as Android does and talks to it as the page does, through
 * Capacitor's androidBridge. As the WebView's shadow it keeps every script the app evaluates.
 */
@Implements(WebView.class)
public class PageHarness extends ShadowWebView {

  static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
  static final Map<String, ValueCallback<String>> CALLBACKS = new ConcurrentHashMap<>();
  private static int nextCallbackId = 0;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    if (callback != null) CALLBACKS.put(script, callback);
    super.evaluateJavascript(script, callback);
  }

  /** A device's WebView takes the size its parent gives (Robolectric's takes none) and focus. */
  @Implementation
  protected void onMeasure(int widthSpec, int heightSpec) {
    reflector(Sized.class, realView).setMeasuredDimension(
        View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return reflector(Sized.class, realView).setFrame(left, top, right, bottom);
  }

  @Implementation
  protected boolean requestFocus(int direction, Rect previouslyFocused) {
    return reflector(Focused.class, realView).requestFocus(direction, previouslyFocused);
  }

  @ForType(ViewGroup.class)
  interface Focused {
    @Direct
    boolean requestFocus(int direction, Rect previouslyFocused);
  }

  @ForType(View.class)
  interface Sized {
    void setMeasuredDimension(int width, int height);

    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }

  static MainActivity launch() {
    SCRIPTS.clear();
    CALLBACKS.clear();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return activity;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  static WebViewClient client(MainActivity activity) {
    return shadowOf(webView(activity)).getWebViewClient();
  }

  /** Posts a plugin call the way the page's bridge does and returns its callback id. */
  static String send(MainActivity activity, String plugin, String method, String options) {
    String id = String.valueOf(++nextCallbackId);
    MessageHandler bridge =
        (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** What the page was told for a callback id so far (answers and events), oldest first. */
  static List<JSONObject> answers(String callbackId) {
    List<JSONObject> out = new ArrayList<>();
    for (String script : SCRIPTS) {
      if (!script.startsWith("window.Capacitor.fromNative(")) continue;
      try {
        JSONObject o = new JSONObject(script.substring(28, script.length() - 1));
        if (callbackId.equals(o.optString("callbackId"))) out.add(o);
      } catch (Exception e) {
        throw new AssertionError(script, e);
      }
    }
    return out;
  }

  /** Waits until the page has been answered for callbackId n times; returns the last answer. */
  static JSONObject await(String callbackId, int n) {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      idle();
      List<JSONObject> got = answers(callbackId);
      if (got.size() >= n) return got.get(n - 1);
      try { Thread.sleep(5); } catch (InterruptedException e) { break; }
    }
    fail("no answer " + n + " for callback " + callbackId);
    return null;
  }

  /** A plugin call and its answer: its data when it succeeded, else the error message. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    JSONObject answer = await(send(activity, plugin, method, options), 1);
    return answer.optBoolean("success") ? answer.optJSONObject("data")
        : new JSONObject().put("rejected", answer.optJSONObject("error").optString("message"));
  }

  /** A request as the WebView hands it to its client. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(PageHarness.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
            : method.getName().equals("isForMainFrame") ? mainFrame : null);
  }

  /** The last script the app evaluated that contains the given text, or null. */
  static String script(String containing) {
    for (int i = SCRIPTS.size() - 1; i >= 0; i--) {
      if (SCRIPTS.get(i).contains(containing)) return SCRIPTS.get(i);
    }
    return null;
  }
}
