package com.torvivex.iptv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Reprodutor nativo do app: ExoPlayer (Media3) com HLS/MP4/TS, suporte a uma
 * lista de URLs de fallback e um overlay simples (titulo + voltar +
 * buffering/erro).
 *
 * Centro/OK alterna play-pause e voltar fecha a tela.
 */
public class PlayerActivity extends AppCompatActivity {

  /**
   * EXTRA_URLS carries a JSON array of fallback URLs. EXTRA_RESUME_MS is a long position in
   * milliseconds.
   */
  public static final String EXTRA_URL = "url";
  public static final String EXTRA_URLS = "urls";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_KIND = "kind";
  public static final String EXTRA_RESUME_MS = "resume_ms";

  private static final String UA =
      "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

  private PlayerView playerView;
  private ExoPlayer player;
  private ProgressBar loading;
  private TextView errorView;
  private TextView titleView;
  private View topBar;
  private final Handler hideHandler = new Handler(Looper.getMainLooper());

  /**
   * Ordered playback sources. tentativa indexes the one in use and moves past the end once all
   * have failed.
   */
  private final List<String> candidatas = new ArrayList<>();
  private int tentativa = 0;
  // Stream sem extensao (Xtream live `/{senha}/{id}`): tenta HLS primeiro e,
  // se falhar (stream em .ts cru), cai para progressivo.
  private boolean tentouFonteAlt = false;
  private boolean aoVivo = true;
  private long resumeMs = 0;
  // Evita fechar e notificar o fechamento duas vezes.
  private boolean finishing = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player);
    aplicarImersivo();

    playerView = findViewById(R.id.player_view);
    loading = findViewById(R.id.player_loading);
    errorView = findViewById(R.id.player_error);
    titleView = findViewById(R.id.player_title);
    topBar = findViewById(R.id.player_top_bar);
    ImageButton btnBack = findViewById(R.id.btn_back);
    btnBack.setOnClickListener(v -> fechar());

    Intent intent = getIntent();
    String titulo = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
    titleView.setText(titulo != null && !titulo.isEmpty() ? titulo : "XENON PLAY");

    // With no intent the kind is live. Any kind other than vod, movie or episode, including null,
    // is also live.
    String kind = intent != null ? intent.getStringExtra(EXTRA_KIND) : "live";
    aoVivo = ehAoVivo(kind);
    resumeMs = intent != null ? intent.getLongExtra(EXTRA_RESUME_MS, 0) : 0;

    if (intent != null) {
      montarCandidatas(candidatas, intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_URLS));
    }
    // Returning here creates no player, so player stays null for the key and close handlers.
    if (candidatas.isEmpty()) {
      mostrarErro("URL inválida");
      return;
    }

    // Controles do Media3 sem auto-show; no live, sem botoes de
    // proximo/anterior/avancar/voltar.
    playerView.setControllerAutoShow(false);
    playerView.setControllerHideOnTouch(true);
    playerView.setControllerShowTimeoutMs(2500);
    if (aoVivo) {
      playerView.setShowNextButton(false);
      playerView.setShowPreviousButton(false);
      playerView.setShowFastForwardButton(false);
      playerView.setShowRewindButton(false);
    }

    // Must run before iniciarPlayback, which does nothing while player is null.
    criarPlayer();
    iniciarPlayback(candidatas.get(0));

    // Toque em qualquer área revela a barra de controles.
    View playerRoot = findViewById(R.id.player_root);
    playerRoot.setOnClickListener(v -> revelarBarra());

    // Controles do Media3 desligados; toque mostra só a barra custom (Voltar),
    // que esconde sozinha durante a reprodução.
    try {
      // Turning the controller off overrides the controller settings made above. A touch reveals
      // only the custom top bar.
      playerView.setUseController(false);
      playerView.setControllerAutoShow(false);
      playerView.hideController();
    } catch (Exception ignore) {}

    // Barra de controles começa escondida; aparece ao tocar.
    if (topBar != null) {
      topBar.setVisibility(View.GONE);
    }
  }

  /**
   * Une a URL principal com a lista de fallbacks (JSON em EXTRA_URLS), sem
   * repetidas; a URL principal fica em primeiro.
   */
  static void montarCandidatas(List<String> candidatas, String url, String urlsJson) {
    // For example, url "b" with ["a","b"] gives [b, a], and url "c" gives [c, a, b].
    candidatas.clear();
    if (url != null) {
      url = url.trim();
      if (!url.isEmpty()) candidatas.add(url);
    }
    if (urlsJson != null && !urlsJson.isEmpty()) {
      try {
        JSONArray arr = new JSONArray(urlsJson);
        for (int i = 0; i < arr.length(); i++) {
          // Entries are trimmed, and blank or repeated ones are dropped.
          String u = arr.optString(i, "").trim();
          if (!u.isEmpty() && !candidatas.contains(u)) candidatas.add(u);
        }
      } catch (Exception ignored) {}
    }
  }

  /** Live salvo vod, movie e episode (também usado pelo EmbeddedExoOverlay). */
  static boolean ehAoVivo(String kind) {
    return !("vod".equalsIgnoreCase(kind)
        || "movie".equalsIgnoreCase(kind)
        || "episode".equalsIgnoreCase(kind));
  }

  /** ExoPlayer com os buffers do tipo de stream (também usado pelo EmbeddedExoOverlay). */
  static ExoPlayer novoPlayer(Context ctx, boolean aoVivo) {
    // Buffers mais curtos no live (inicio rapido) e maiores no VOD.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            aoVivo ? 1500        : 3000,   // min buffer
            aoVivo ? 5000        : 15000,  // max buffer
            aoVivo ? 500         : 1000,   // playback after seek/start
            aoVivo ? 1000        : 2000)   // after rebuffer
        .build();

    return new ExoPlayer.Builder(ctx)
        .setLoadControl(loadControl)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(ctx))
        .build();
  }

  private void criarPlayer() {
    player = novoPlayer(this, aoVivo);
    playerView.setPlayer(player);
    player.addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_BUFFERING) {
          loading.setVisibility(View.VISIBLE);
          errorView.setVisibility(View.GONE);
        } else if (state == Player.STATE_READY) {
          loading.setVisibility(View.GONE);
          errorView.setVisibility(View.GONE);
          // Retomada de VOD: leva o usuario de volta ao ponto onde parou.
          if (!aoVivo && resumeMs > 5000 && player.getCurrentPosition() < 2000) {
            player.seekTo(resumeMs);
            resumeMs = 0;
          }
        } else if (state == Player.STATE_ENDED) {
          // Live streams never close at the end. VOD closes and reports its position.
          if (!aoVivo) fechar();
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        // Every playback error advances the fallback chain; the error type is not examined.
        tentarProxima();
      }

      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
          loading.setVisibility(View.GONE);
          // Hiding the bar is scheduled only once playback is actually running.
          agendarEsconderBarra();
        }
      }
    });
  }

  /**
   * Fonte de midia da URL: HLS, progressivo ou inferida pelo ExoPlayer (também usada pelo
   * EmbeddedExoOverlay).
   */
  static MediaSource criarFonte(Context ctx, String url, boolean aoVivo, boolean tentouFonteAlt) {
    // Timeouts de conexao/leitura: mais curtos no live.
    int connectTimeout = aoVivo ? 3500 : 6000;
    int readTimeout = aoVivo ? 8000 : 12000;
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setUserAgent(UA)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(connectTimeout)
        .setReadTimeoutMs(readTimeout);

    MediaItem item = MediaItem.fromUri(Uri.parse(url));
    String lower = url.toLowerCase();
    // Progressive goes by the path's extension, as urlSemExtensao reads it, so "?f=.mp4" alone
    // leaves the URL without extension.
    boolean isHls = lower.contains(".m3u8");
    boolean isProg = !isHls && !urlSemExtensao(url);
    boolean semExt = !isHls && !isProg;
    // Live sem extensao (Xtream): HLS na primeira tentativa; na fonte
    // alternativa a mesma URL vai como progressivo (.ts cru).
    boolean tentarHls = isHls || (aoVivo && semExt && !tentouFonteAlt);
    if (tentarHls) {
      return new HlsMediaSource.Factory(http).createMediaSource(item);
    } else if (isProg || tentouFonteAlt) {
      return new ProgressiveMediaSource.Factory(http).createMediaSource(item);
    } else {
      // Demais casos: deixa o ExoPlayer inferir o tipo.
      return new DefaultMediaSourceFactory(ctx).setDataSourceFactory(http).createMediaSource(item);
    }
  }

  private void iniciarPlayback(String url) {
    if (player == null || url == null || url.isEmpty()) return;
    loading.setVisibility(View.VISIBLE);
    errorView.setVisibility(View.GONE);
    try {
      MediaSource source = criarFonte(this, url, aoVivo, tentouFonteAlt);
      player.setMediaSource(source);
      player.prepare();
      player.setPlayWhenReady(true);
    } catch (Exception e) {
      // Setup failures are handled like playback errors and move on to the next source.
      tentarProxima();
    }
  }

  /** True quando a URL nao tem extensao conhecida (ex.: Xtream live `/{senha}/{id}`),
   * podendo ser tanto HLS quanto MPEG-TS progressivo. */
  static boolean urlSemExtensao(String url) {
    if (url == null) return true;
    String lower = url.toLowerCase();
    // Only the path before '?' is examined here, and ".ts" must end that path.
    int q = lower.indexOf('?');
    String path = q >= 0 ? lower.substring(0, q) : lower;
    // URL com extensao explicita sabe exatamente o tipo de stream.
    return !(path.contains(".m3u8") || path.endsWith(".ts")
        || path.contains(".mp4") || path.contains(".mkv") || path.contains(".avi"));
  }

  /**
   * Each source gets at most two attempts. For two extensionless live URLs the order is A as HLS,
   * A as progressive, B as HLS, B as progressive, then the error message.
   */
  private void tentarProxima() {
    // Live sem extensao: a primeira falha (ex.: HLS num `.ts` cru) tenta de
    // novo a MESMA URL como progressivo antes de passar para a proxima.
    if (tentativa < candidatas.size()) {
      String atual = candidatas.get(tentativa);
      if (aoVivo && urlSemExtensao(atual) && !tentouFonteAlt) {
        tentouFonteAlt = true;
        iniciarPlayback(atual);
        return;
      }
    }
    // Reset so the next source starts with its first attempt.
    tentouFonteAlt = false;
    tentativa++;
    if (tentativa < candidatas.size()) {
      iniciarPlayback(candidatas.get(tentativa));
      return;
    }
    mostrarErro(aoVivo ? "Canal indisponível no momento." : "Não foi possível reproduzir.");
  }

  private void mostrarErro(String msg) {
    loading.setVisibility(View.GONE);
    errorView.setVisibility(View.VISIBLE);
    errorView.setText(msg + "\nToque em Voltar.");
    revelarBarra();
  }

  private void revelarBarra() {
    topBar.setVisibility(View.VISIBLE);
    agendarEsconderBarra();
  }

  private void agendarEsconderBarra() {
    // Only one hide timer is pending at a time; each reveal restarts the countdown.
    hideHandler.removeCallbacksAndMessages(null);
    hideHandler.postDelayed(() -> {
      if (isFinishing() || player == null) return;
      // While paused or buffering, the bar stays visible until the next reveal.
      if (player.isPlaying()) topBar.setVisibility(View.GONE);
    }, aoVivo ? 2800 : 4000);
  }

  private void fechar() {
    // The back key, the back button and the end of VOD playback can all call this. Only the first
    // call reports and finishes.
    if (finishing) return;
    finishing = true;
    long pos = 0;
    long dur = 0;
    try {
      if (player != null) {
        // Read here because liberarPlayer below releases the player and sets it to null.
        pos = Math.max(0, player.getCurrentPosition());
        // An unknown duration, as on many live streams, comes back negative and is reported as 0.
        dur = Math.max(0, player.getDuration());
      }
    } catch (Exception ignored) {}
    NativePlayerPlugin.notifyClosed(pos, dur);
    liberarPlayer();
    finish();
  }

  private void liberarPlayer() {
    hideHandler.removeCallbacksAndMessages(null);
    if (playerView != null) playerView.setPlayer(null);
    if (player != null) {
      try { player.release(); } catch (Exception ignored) {}
      player = null;
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Handled on key release. Returning true keeps these keys from also reaching the default
    // handling.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_ESCAPE:
      case KeyEvent.KEYCODE_BUTTON_B:
        fechar();
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_BUTTON_A:
        if (player != null) {
          if (player.isPlaying()) player.pause(); else player.play();
          revelarBarra();
        }
        return true;
      default:
        return super.onKeyUp(keyCode, event);
    }
  }

  @Override
  public void onBackPressed() {
    fechar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Segundo plano: pausa a reproducao.
    if (player != null) {
      try { player.pause(); } catch (Exception ignored) {}
    }
  }

  @Override
  protected void onDestroy() {
    // Also runs after fechar, where the null checks make it a no-op. Destruction without fechar
    // releases the player but sends no close notification.
    liberarPlayer();
    super.onDestroy();
  }

  private void aplicarImersivo() {
    try {
      // Keeps the screen awake while the player window is shown.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
      View decor = getWindow().getDecorView();
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
      if (controller != null) {
        controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      } else {
        // Legacy flags are used only when no insets controller is available.
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    } catch (Exception ignored) {}
  }
}
