/*
 * Tests PlayerActivity by building it from intents with Robolectric. Some tests serve bytes from a
 * local HttpServer whose request paths are collected in hits. The tests cover resuming playback,
 * pausing and resuming by key, the single closed event reported to a page listener, and building
 * the candidate URL list. They also cover the invalid URL message and how many attempts live and
 * episode sources get before their error text.
 */
package com.torvivex.iptv;

import static com.torvivex.iptv.PageHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

  /**
   * Thread-safe list, because requests arrive while the test thread polls and compares it.
   */
  private final List<String> hits = new CopyOnWriteArrayList<>();
  private HttpServer server;

  @After
  public void stopServer() {
    // Null when a test never started a server; zero delay stops it at once.
    if (server != null) server.stop(0);
  }

  /**
   * Extras alternate key and value; an odd count throws on extras[i + 1].
   */
  private static PlayerActivity start(String... extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
  }

  private static void keyUp(PlayerActivity activity, int keyCode) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  /**
   * Returns null while the error view is hidden, so until(() -> errorText(...) != null) waits for
   * it to appear.
   */
  private static String errorText(PlayerActivity activity) {
    View error = activity.findViewById(R.id.player_error);
    return error.getVisibility() == View.VISIBLE ? ((TextView) error).getText().toString() : null;
  }

  @Test
  public void playsFromAnIntentResumesAndReportsItsCloseToThePage() throws Exception {
    server = serve(silentWav(12), hits);
    // The closed listener is registered on the main page before the player starts, so the player's
    // close can be awaited through this handle.
    String closed = send(launch(), "NativePlayer", "addListener", "{\"eventName\":\"closed\"}");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
        .putExtra(PlayerActivity.EXTRA_URL, base(server) + "/filme.wav")
        .putExtra(PlayerActivity.EXTRA_TITLE, "Filme")
        .putExtra(PlayerActivity.EXTRA_KIND, "vod")
        .putExtra(PlayerActivity.EXTRA_RESUME_MS, 7000L);
    PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    assertEquals("Filme", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
    Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    // Waits until playback has started from the 7000 ms resume offset given in the intent.
    until(() -> player.isPlaying() && player.getCurrentPosition() >= 7000);

    // Centre pauses and shows the top bar; Enter, below, resumes.
    keyUp(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(player.getPlayWhenReady());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.player_top_bar).getVisibility());
    keyUp(activity, KeyEvent.KEYCODE_ENTER);
    assertTrue(player.getPlayWhenReady());

    // Back finishes the activity and sends one closed event with the position and the 12 s
    // duration of the served file, within 100 ms.
    keyUp(activity, KeyEvent.KEYCODE_BACK);
    assertTrue(activity.isFinishing());
    JSONObject data = await(closed, 1).getJSONObject("data");
    assertTrue(data.getLong("positionMs") >= 7000);
    assertEquals(12000, data.getLong("durationMs"), 100);
    // A further key after finishing must not report the close a second time.
    keyUp(activity, KeyEvent.KEYCODE_ESCAPE);
    assertEquals(1, answers(closed).size());
  }

  @Test
  public void theMainUrlComesFirstWithoutBlanksOrRepeats() {
    List<String> candidates = new ArrayList<>();
    // Main " b " is trimmed and put first. The list then adds a, skips b and the blank, skips the
    // repeated a and adds c, giving [b, a, c].
    PlayerActivity.montarCandidatas(candidates, " b ", "[\"a\",\"b\",\" \",\"a\",\"c\"]");
    assertEquals(Arrays.asList("b", "a", "c"), candidates);
    // The list is reused: its earlier contents must be gone, and a null main with unparseable JSON
    // adds nothing.
    PlayerActivity.montarCandidatas(candidates, null, "not json");
    assertEquals(Arrays.asList(), candidates);
  }

  @Test
  public void withoutAUrlItSaysSoAndBackStillCloses() {
    // The only candidate is empty, so no URL remains and the invalid URL text shows.
    PlayerActivity activity = start(PlayerActivity.EXTRA_URLS, "[\"\"]");
    assertEquals("URL inválida\nToque em Voltar.", errorText(activity));
    // The gamepad B button closes the activity just as Back does.
    keyUp(activity, KeyEvent.KEYCODE_BUTTON_B);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void liveTriesEachSourceAsHlsThenProgressiveBeforeItsErrorText() throws Exception {
    // Every path answers with bytes that are not media, so every attempt fails.
    server = serve("not media".getBytes(), hits);
    String b = base(server);
    PlayerActivity activity = start(PlayerActivity.EXTRA_URL, b + "/live/1",
        PlayerActivity.EXTRA_URLS, "[\"" + b + "/live/2\"]");
    until(() -> errorText(activity) != null);
    assertEquals("Canal indisponível no momento.\nToque em Voltar.", errorText(activity));
    // Without a kind, each source is requested twice in order, once as HLS and once as
    // progressive, before the live error text.
    assertEquals(Arrays.asList("/live/1", "/live/1", "/live/2", "/live/2"), hits);

    hits.clear();
    PlayerActivity vod = start(PlayerActivity.EXTRA_URL, b + "/ep/3", PlayerActivity.EXTRA_KIND, "episode");
    until(() -> errorText(vod) != null);
    assertEquals("Não foi possível reproduzir.\nToque em Voltar.", errorText(vod));
    // An episode source is requested once and gets its own message.
    assertEquals(Arrays.asList("/ep/3"), hits);
    // A manifest URL asking for m3u8 format gets an HLS source even though its path lacks that
    // extension.
    assertTrue(PlayerActivity.criarFonte(vod, b + "/ep/4.isml/manifest(format=m3u8-aapl)", false,
        false) instanceof HlsMediaSource);
  }
}
