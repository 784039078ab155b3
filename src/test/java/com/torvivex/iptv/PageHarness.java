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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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

  /** Moves the clock in small steps (the player's threads wait on it) until done, up to 10 s. */
  static void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /** Waits until the page has been told n times for callbackId; returns the n-th. */
  static JSONObject await(String callbackId, int n) {
    until(() -> answers(callbackId).size() >= n);
    return answers(callbackId).get(n - 1);
  }

  /** A plugin call and its answer: its data when it succeeded, else the error message. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    JSONObject answer = await(send(activity, plugin, method, options), 1);
    return !answer.optBoolean("success")
        ? new JSONObject().put("rejected", answer.getJSONObject("error").getString("message"))
        : answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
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

  /** Serves body to every path on 127.0.0.1 and records the paths asked for. */
  static HttpServer serve(byte[] body, List<String> hits) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  static String base(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Silence as a WAV file: 8 kHz, mono, 16 bit. */
  static byte[] silentWav(int seconds) {
    int data = 16000 * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
    return b.array();
  }
}
