/*
 * Plays media from a local HTTP server through the NativePlayer plugin and checks what the page is
 * told. It covers the overlay placed over the WebView from CSS bounds scaled by density, its title
 * and info bar, the ready, expanded, collapsed, closed and error events, the order sources are
 * requested in, and fullscreen key handling. Events reach the page as fromNative scripts under the
 * callback id of each addListener call, and await idles the looper until enough of them are
 * recorded.
 */
package com.torvivex.iptv;

import static com.torvivex.iptv.PageHarness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {

  /**
   * The server thread appends paths while the test thread reads them, hence a concurrent list.
   */
  private final List<String> hits = new CopyOnWriteArrayList<>();
  private HttpServer server;
  private MainActivity activity;

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  private String listen(String event) {
    return send(activity, "NativePlayer", "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  private JSONObject play(String options) throws Exception {
    return call(activity, "NativePlayer", "play", options);
  }

  /**
   * Takes the first FrameLayout child of the content view as the overlay container.
   */
  private FrameLayout overlay() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof FrameLayout) return (FrameLayout) content.getChildAt(i);
    }
    return null;
  }

  /**
   * Sends down then up, since the overlay acts on BACK and play/pause only on key up.
   */
  private void key(int keyCode) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  @Test
  public void playsOverTheWebViewAndTellsThePageEachStep() throws Exception {
    server = serve(silentWav(10), hits);
    activity = launch();
    String ready = listen("ready");
    String expanded = listen("expanded");
    String collapsed = listen("collapsed");
    String closed = listen("closed");
    String url = base(server) + "/filme.wav";
    // Bounds are CSS px: at density 2 the width 160 becomes 320 px and the top 20 becomes a 40 px
    // margin; meta and plot are joined with a newline.
    assertTrue(play("{\"url\":\"" + url + "\",\"title\":\"Filme\",\"kind\":\"vod\",\"left\":10,"
        + "\"top\":20,\"width\":160,\"height\":90,\"plot\":\"Sinopse\",\"meta\":\"2024\"}")
        .getBoolean("ok"));
    float density = activity.getResources().getDisplayMetrics().density;
    FrameLayout view = overlay();
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
    assertEquals(Math.round(160 * density), lp.width);
    assertEquals(Math.round(20 * density), lp.topMargin);
    LinearLayout bar = (LinearLayout) view.getChildAt(1);
    assertEquals("Filme", ((TextView) bar.getChildAt(0)).getText().toString());
    assertEquals("2024\nSinopse", ((TextView) bar.getChildAt(1)).getText().toString());
    // ready carries the URL actually playing, here the first candidate.
    assertEquals(url, await(ready, 1).getJSONObject("data").getString("url"));
    assertTrue(((PlayerView) view.getChildAt(0)).getPlayer().isPlaying());

    call(activity, "NativePlayer", "setBounds", "{\"left\":0,\"top\":0,\"width\":320,\"height\":180}");
    assertEquals(Math.round(180 * density), view.getLayoutParams().height);
    call(activity, "NativePlayer", "setFullscreen", "{\"fullscreen\":true}");
    await(expanded, 1);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
    call(activity, "NativePlayer", "setFullscreen", "{\"fullscreen\":false}");
    await(collapsed, 1);
    // Collapsing restores the bounds from the last setBounds, 320 CSS wide, not the ones given to
    // play.
    assertEquals(Math.round(320 * density), view.getLayoutParams().width);

    call(activity, "NativePlayer", "stop", "{}");
    JSONObject data = await(closed, 1).getJSONObject("data");
    // The 10-second file gives a duration of at least 9000 ms; stop also detaches the overlay from
    // its parent.
    assertTrue(data.getLong("durationMs") >= 9000);
    assertTrue(data.has("positionMs"));
    assertNull(view.getParent());
  }

  @Test
  public void everySourceIsTriedInOrderBeforeTheErrorReachesThePage() throws Exception {
    server = serve("not media".getBytes(), hits);
    activity = launch();
    String error = listen("error");
    String b = base(server);
    // The list repeats the first URL and holds an empty entry, yet the hits show each real path
    // requested once, in order, before the VOD error message.
    play("{\"url\":\"" + b + "/a.mp4\",\"urls\":[\"" + b + "/a.mp4\",\"\",\"" + b + "/b.mp4\"],"
        + "\"kind\":\"movie\"}");
    assertEquals("Não foi possível reproduzir.",
        await(error, 1).getJSONObject("data").getString("message"));
    assertEquals(Arrays.asList("/a.mp4", "/b.mp4"), hits);
    hits.clear();
    // Live without an extension: HLS first, then the same URL as progressive.
    play("{\"url\":\"" + b + "/live/1\",\"urls\":[null,\"" + b + "/live/2\"]}");
    assertEquals("Canal indisponível no momento.",
        await(error, 2).getJSONObject("data").getString("message"));
    assertEquals(Arrays.asList("/live/1", "/live/1", "/live/2", "/live/2"), hits);
    assertEquals("URL vazia", play("{\"url\":\" \"}").getString("rejected"));
  }

  @Test
  public void inFullscreenOkPausesAndBackCollapsesAndInMiniBackGoesToThePage() throws Exception {
    server = serve(silentWav(10), hits);
    activity = launch();
    String ready = listen("ready");
    String collapsed = listen("collapsed");
    String closed = listen("closed");
    play("{\"url\":\"" + base(server) + "/c.wav\",\"mode\":\"fullscreen\"}");
    await(ready, 1);
    Player player = ((PlayerView) overlay().getChildAt(0)).getPlayer();
    // Center pauses a playing player on key up; play/pause then resumes it.
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(player.getPlayWhenReady());
    key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(player.getPlayWhenReady());
    SCRIPTS.clear();
    // In fullscreen, BACK only collapses and the page gets no tvnav:back. In mini the plugin
    // declines BACK, so the next press reaches the page, and collapsed fires once.
    key(KeyEvent.KEYCODE_BACK);
    await(collapsed, 1);
    assertNull(script("tvnav:back"));
    assertFalse(NativePlayerPlugin.handleHardwareBack(activity));
    key(KeyEvent.KEYCODE_BACK);
    assertNotNull(script("tvnav:back"));
    assertEquals(1, answers(collapsed).size());

    call(activity, "NativePlayer", "stop", "{}");
    // A second stop finds no player and sends no second closed event.
    call(activity, "NativePlayer", "stop", "{}");
    assertEquals(1, answers(closed).size());
  }
}
