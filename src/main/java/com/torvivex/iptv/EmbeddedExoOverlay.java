package com.torvivex.iptv;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Player nativo embutido: uma PlayerView (Media3) sobre o WebView, na content view da Activity,
 * numa janela mini (posição e tamanho vindos da página, em px CSS) ou em tela cheia.
 *
 * Mesmas regras do {@link PlayerActivity}: buffers de live/VOD, cadeia de fallback das URLs,
 * HLS primeiro no live sem extensão e retomada do VOD. O andamento vai para o {@link Listener}
 * (o NativePlayerPlugin o transforma em eventos da página).
 */
public class EmbeddedExoOverlay {

  public interface Listener {
    void onClosed(long positionMs, long durationMs);
    void onExpanded();
    void onCollapsed();
    void onError(String message);
    void onReady(String url);
  }

  // Um overlay por Activity.
  private static final Map<Activity, EmbeddedExoOverlay> OVERLAYS = new WeakHashMap<>();

  public static synchronized EmbeddedExoOverlay get(Activity activity) {
    EmbeddedExoOverlay o = OVERLAYS.get(activity);
    if (o == null) {
      o = new EmbeddedExoOverlay(activity);
      OVERLAYS.put(activity, o);
    }
    return o;
  }

  // Fraca: o mapa acima não pode segurar a Activity pelo seu próprio valor.
  private final WeakReference<Activity> activityRef;
  private Listener listener;

  private FrameLayout container;
  private PlayerView playerView;
  private TextView titleView;
  private TextView infoView;
  private ExoPlayer player;

  private final List<String> candidatas = new ArrayList<>();
  private int tentativa = 0;
  private boolean tentouFonteAlt = false;
  private boolean prontoAvisado = false;
  private boolean aoVivo = true;
  private long resumeMs = 0;

  private boolean fullscreen = false;
  // Janela mini em px (CSS da página vezes a densidade).
  private int miniLeft = 0;
  private int miniTop = 0;
  private int miniWidth = ViewGroup.LayoutParams.MATCH_PARENT;
  private int miniHeight = ViewGroup.LayoutParams.MATCH_PARENT;

  private EmbeddedExoOverlay(Activity activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /** Toca url e depois as URLs de fallback (array JSON); um novo play substitui o anterior. */
  public void play(String url, String urlsJson, String title, String kind, long resumeMs,
      boolean startFullscreen, String vodInfo, boolean adulto) {
    Activity activity = activityRef.get();
    if (activity == null) return;
    liberarPlayer();
    aoVivo = PlayerActivity.ehAoVivo(kind);
    this.resumeMs = resumeMs;
    PlayerActivity.montarCandidatas(candidatas, url, urlsJson);
    tentativa = 0;
    tentouFonteAlt = false;

    montarViews(activity);
    titleView.setText(title != null && !title.isEmpty() ? title : "XENON PLAY");
    String info = adulto || aoVivo ? "" : textoVod(vodInfo);
    infoView.setText(info);
    infoView.setVisibility(info.isEmpty() ? TextView.GONE : TextView.VISIBLE);

    player = PlayerActivity.novoPlayer(activity, aoVivo);
    playerView.setPlayer(player);
    player.addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) {
          // Retomada de VOD, como no PlayerActivity.
          if (!aoVivo && EmbeddedExoOverlay.this.resumeMs > 5000 && player.getCurrentPosition() < 2000) {
            player.seekTo(EmbeddedExoOverlay.this.resumeMs);
            EmbeddedExoOverlay.this.resumeMs = 0;
          }
          if (!prontoAvisado && listener != null && tentativa < candidatas.size()) {
            prontoAvisado = true;
            listener.onReady(candidatas.get(tentativa));
          }
        } else if (state == Player.STATE_ENDED && !aoVivo) {
          stopAndNotify();
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        tentarProxima();
      }
    });

    fullscreen = false;
    if (startFullscreen) setFullscreen(true);
    else aplicarLimites();
    iniciarPlayback(candidatas.get(0));
  }

  /** Meta e sinopse do vodInfo (JSON com plot, poster, meta); o pôster não é baixado. */
  private static String textoVod(String vodInfo) {
    if (vodInfo == null || vodInfo.isEmpty()) return "";
    try {
      JSONObject o = new JSONObject(vodInfo);
      String meta = o.optString("meta", "").trim();
      String plot = o.optString("plot", "").trim();
      return meta.isEmpty() || plot.isEmpty() ? meta + plot : meta + "\n" + plot;
    } catch (Exception e) {
      return "";
    }
  }

  private void montarViews(Activity activity) {
    if (container == null) {
      container = new FrameLayout(activity);
      container.setBackgroundColor(Color.BLACK);
      playerView = new PlayerView(activity);
      playerView.setUseController(false);
      container.addView(playerView, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      LinearLayout barra = new LinearLayout(activity);
      barra.setOrientation(LinearLayout.VERTICAL);
      barra.setBackgroundColor(0xB3000000);
      int pad = Math.round(8 * activity.getResources().getDisplayMetrics().density);
      barra.setPadding(pad, pad, pad, pad);
      titleView = new TextView(activity);
      titleView.setTextColor(Color.WHITE);
      titleView.setTextSize(18);
      titleView.setMaxLines(1);
      infoView = new TextView(activity);
      infoView.setTextColor(0xFFCCCCCC);
      infoView.setTextSize(14);
      infoView.setMaxLines(4);
      barra.addView(titleView);
      barra.addView(infoView);
      container.addView(barra, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }
    if (container.getParent() == null) {
      ViewGroup content = activity.findViewById(android.R.id.content);
      content.addView(container);
    }
  }

  private void iniciarPlayback(String url) {
    if (player == null) return;
    prontoAvisado = false;
    try {
      player.setMediaSource(PlayerActivity.criarFonte(activityRef.get(), url, aoVivo, tentouFonteAlt));
      player.prepare();
      player.setPlayWhenReady(true);
    } catch (Exception e) {
      tentarProxima();
    }
  }

  /** Mesma ordem do PlayerActivity: live sem extensão tenta a mesma URL como progressivo. */
  private void tentarProxima() {
    if (tentativa < candidatas.size()) {
      String atual = candidatas.get(tentativa);
      if (aoVivo && PlayerActivity.urlSemExtensao(atual) && !tentouFonteAlt) {
        tentouFonteAlt = true;
        iniciarPlayback(atual);
        return;
      }
    }
    tentouFonteAlt = false;
    tentativa++;
    if (tentativa < candidatas.size()) {
      iniciarPlayback(candidatas.get(tentativa));
      return;
    }
    if (listener != null) {
      listener.onError(aoVivo ? "Canal indisponível no momento." : "Não foi possível reproduzir.");
    }
  }

  /** Janela mini na página, em px CSS; aplicada na hora se não estiver em tela cheia. */
  public void setBoundsCss(double left, double top, double width, double height) {
    Activity activity = activityRef.get();
    if (activity == null) return;
    float density = activity.getResources().getDisplayMetrics().density;
    miniLeft = (int) Math.round(left * density);
    miniTop = (int) Math.round(top * density);
    miniWidth = (int) Math.round(width * density);
    miniHeight = (int) Math.round(height * density);
    if (!fullscreen) aplicarLimites();
  }

  public void setFullscreen(boolean full) {
    if (!full) {
      collapseToMini();
      return;
    }
    fullscreen = true;
    aplicarLimites();
    if (listener != null) listener.onExpanded();
  }

  public void collapseToMini() {
    fullscreen = false;
    aplicarLimites();
    if (listener != null) listener.onCollapsed();
  }

  private void aplicarLimites() {
    if (container == null) return;
    FrameLayout.LayoutParams lp = fullscreen
        ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        : new FrameLayout.LayoutParams(miniWidth, miniHeight);
    if (!fullscreen) {
      lp.leftMargin = miniLeft;
      lp.topMargin = miniTop;
    }
    container.setLayoutParams(lp);
    container.bringToFront();
  }

  /** Para, libera o player, tira a view e avisa onClosed (uma vez por play). */
  public void stopAndNotify() {
    if (player == null) return;
    long pos = Math.max(0, player.getCurrentPosition());
    // Duração desconhecida (live) vem negativa e é informada como 0.
    long dur = Math.max(0, player.getDuration());
    liberarPlayer();
    fullscreen = false;
    if (container != null && container.getParent() instanceof ViewGroup) {
      ((ViewGroup) container.getParent()).removeView(container);
    }
    if (listener != null) listener.onClosed(pos, dur);
  }

  private void liberarPlayer() {
    if (playerView != null) playerView.setPlayer(null);
    if (player != null) {
      try { player.release(); } catch (Exception ignored) {}
      player = null;
    }
  }

  /** BACK: em tela cheia volta para a janela mini e consome; senão a página trata. */
  public boolean handleBack() {
    if (player == null || !fullscreen) return false;
    collapseToMini();
    return true;
  }

  /** Teclas vão primeiro ao player em tela cheia; na mini o D-pad segue com o WebView. */
  public boolean dispatchKey(KeyEvent event) {
    if (player == null || !fullscreen) return false;
    boolean up = event.getAction() == KeyEvent.ACTION_UP;
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK:
        if (up) handleBack();
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        if (up) {
          if (player.isPlaying()) player.pause(); else player.play();
        }
        return true;
      default:
        return false;
    }
  }
}
