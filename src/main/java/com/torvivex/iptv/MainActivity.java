package com.torvivex.iptv;

import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    private boolean leavingForPip = false;

    // ═══════════════════════════════════════════════════════════
    // ═══ OTA (Atualização Rápida do Conteúdo) ═════════════════
    //  - Tenta cada base de conteúdo em ordem; a primeira que realmente
    //    ARMA o app (mostra), vira o destino da sessão.
    //  - Watchdog tenta a próxima fonte se a atual não armar em 8s.
    // ═══════════════════════════════════════════════════════════
    private static final String OTA_HTTP    = "https://ota-origin.example/uploads/app-proprio/web/";
    private static final String OTA_HTTP_IP = "https://203.0.113.10/uploads/app-proprio/web/";
    private static final String OTA_LOCAL   = "https://localhost/";
    private static final String[] OTA_FALLBACKS = { OTA_HTTP, OTA_HTTP_IP, OTA_LOCAL };

    private boolean otaPronto = false;   // fonte OTA mostrada ok pra esta sessão
    private int otaTentativa = 0;        // índice da fonte atual em OTA_FALLBACKS
    private final Handler otaHandler = new Handler(Looper.getMainLooper());
    private final Runnable otaWatchdog = this::tentarProximoOta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PictureInPicturePlugin.class);
        registerPlugin(DeviceIdentityPlugin.class);
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);
        aplicarImersivo();
        travarNavegacaoDentroDoApp();
        // Começa pela primeira fonte OTA; o watchdog troca de fonte se ela não armar.
        carregarOta(OTA_HTTP);
        agendarWatchdog();
    }

    @Override
    public void onStart() {
        super.onStart();
        travarNavegacaoDentroDoApp();
    }

    @Override
    public void onDestroy() {
        otaHandler.removeCallbacks(otaWatchdog);
        super.onDestroy();
    }

    private void agendarWatchdog() {
        otaHandler.removeCallbacks(otaWatchdog);
        otaHandler.postDelayed(otaWatchdog, 8000);
    }

    private void marcarOtaOk() {
        otaPronto = true;
        otaHandler.removeCallbacks(otaWatchdog);
    }

    /** Carrega uma base de conteúdo no WebView, ignorando erros. */
    private void carregarOta(String url) {
        try {
            if (getBridge() == null) return;
            final WebView wv = getBridge().getWebView();
            if (wv == null) return;
            wv.post(() -> {
                try { wv.stopLoading(); wv.loadUrl(url); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Watchdog: se a página atual ainda não armou, tenta a próxima fonte. */
    private void tentarProximoOta() {
        if (otaPronto) return;                 // já armou, nada a fazer
        otaTentativa++;
        if (otaTentativa >= OTA_FALLBACKS.length) return; // esgotou
        carregarOta(OTA_FALLBACKS[otaTentativa]);
        agendarWatchdog();                      // aguarda a nova tentar armar
    }

    /** True se a URL é vazia ou de uma das fontes (OTA ou local) — as únicas que podem tentar fallback. */
    private static boolean urlNossa(String url) {
        if (url == null || url.isEmpty()) return true;
        String u = String.valueOf(Uri.parse(url).getHost()).toLowerCase();
        return u.contains("ota-origin") || u.contains("203.0.113.10") || u.contains("localhost");
    }

    private void travarNavegacaoDentroDoApp() {
        try {
            if (getBridge() == null) return;
            WebView wv = getBridge().getWebView();
            if (wv == null) return;

            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setAllowFileAccess(true);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setUseWideViewPort(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setAllowFileAccessFromFileURLs(true);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
            wv.setBackgroundColor(0xFF0A0A12);
            wv.setVisibility(View.VISIBLE);

            // Detecção TV (UI_MODE_TYPE_TELEVISION ou feature leanback):
            // SOFTWARE em TV, HARDWARE nos demais aparelhos.
            boolean isTv = false;
            try {
                UiModeManager uimode =
                        (UiModeManager) getSystemService(UI_MODE_SERVICE);
                if (uimode != null && uimode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                    isTv = true;
                }
            } catch (Exception ignored) {}

            if (!isTv) {
                try {
                    isTv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
                } catch (Exception ignored) {}
            }

            wv.setLayerType(isTv ? WebView.LAYER_TYPE_SOFTWARE : WebView.LAYER_TYPE_HARDWARE, null);

            // Foco pro WebView no boot pra teclas de D-PAD funcionarem
            // imediatamente após o app abrir.
            wv.setFocusable(true);
            wv.setFocusableInTouchMode(true);
            wv.requestFocus();

            // Liga a identidade do dispositivo ao WebView.
            DeviceIdentityPlugin.attachToWebView(wv, this);

            // Client que troca de fonte OTA quando uma das nossas URLs falha no main frame
            // e não deixa schemes externos carregarem no WebView.
            final Bridge bridgeRef = getBridge();
            BridgeWebViewClient clientColado = new BridgeWebViewClient(bridgeRef) {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if (handler == null) return;

                    try { super.onReceivedSslError(view, handler, error); }
                    catch (Exception e) { handler.cancel(); }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Injeta a identidade do dispositivo na página.
                    DeviceIdentityPlugin.injectIntoPage(view, MainActivity.this);

                    // Marca a fonte OTA como ok quando a página tem #root ou #xenon-boot.
                    if (view == null || otaPronto) return;
                    if (!urlNossa(url)) return;
                    view.post(() -> view.evaluateJavascript(
                            "(function(){try{var r=document.getElementById('root');var b=document.getElementById('xenon-boot');return !!(b||r);}catch(e){return false;}})()",
                            resultado -> {
                                if (resultado != null && resultado.contains("true")) marcarOtaOk();
                            }));
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Falha do recurso principal numa fonte NOSSA → dispara o fallback direto (não
                    // depende do watchdog). Outro domínio → delega normal, sem fallback.
                    if (view != null && request != null && request.isForMainFrame()
                            && request.getUrl() != null && urlNossa(String.valueOf(request.getUrl()))) {
                        view.post(MainActivity.this::tentarProximoOta);
                        return;
                    }
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Fonte nossa que falhou → fallback. Qualquer outro domínio → delega de volta.
                    if (urlNossa(failingUrl)) {
                        if (view != null) view.post(MainActivity.this::tentarProximoOta);
                        return;
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Mesmo: HTTP ruim no main frame de fonte nossa → fallback. Outro domínio → delega.
                    if (view != null && request != null && request.isForMainFrame()
                            && request.getUrl() != null && urlNossa(String.valueOf(request.getUrl()))) {
                        view.post(MainActivity.this::tentarProximoOta);
                        return;
                    }
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request == null) return false;
                    return decidirNavegacao(view, request.getUrl());
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = url != null ? Uri.parse(url) : null;
                    return decidirNavegacao(view, uri);
                }

                private boolean decidirNavegacao(WebView view, Uri uri) {
                    if (uri == null) return false;
                    String scheme = uri.getScheme();
                    if (scheme == null) return false;

                    // Schemes internos do site -> WebView
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        return false;
                    }
                    // Schemes do app -> WebView também
                    if ("capacitor".equalsIgnoreCase(scheme) || "ionic".equalsIgnoreCase(scheme)
                        || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                        || "blob".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)) {
                        return false;
                    }
                    // Demais schemes (mailto:, tel:, intent:, etc) -> não carregam no WebView
                    return true;
                }
            };
            try { bridgeRef.setWebViewClient(clientColado); }
            catch (Exception e) { wv.setWebViewClient(clientColado); }
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        leavingForPip = false;
        if (!isInPip()) aplicarImersivo();

        // Garante WebView com foco pra ler teclas do D-PAD
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) {
            wv.setFocusable(true);
            wv.setFocusableInTouchMode(true);
            wv.requestFocus();
        }
    }

    // ── dispatchKeyEvent: garante foco no WebView para as teclas de navegação
    // e encaminha o BACK ao JS como evento 'tvnav:back'.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Overlay nativo de vídeo tem prioridade nas teclas.
        try {
            if (EmbeddedExoOverlay.get(this).dispatchKey(event)) {
                return true;
            }
        } catch (Exception ignored) {}

        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) {
            int keyCode = event.getKeyCode();

            // Garante que o WebView tem foco ANTES da tecla chegar.
            if (!wv.hasFocus()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    wv.requestFocus();
                }
            }

            // BACK: dispara 'tvnav:back' na camada player/detail aberta.
            if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
                wv.evaluateJavascript("(function(){var p=document.querySelector('[data-tv-layer=\"player\"]');if(p){p.dispatchEvent(new CustomEvent('tvnav:back',{cancelable:true}));return 'player';}var d=document.querySelector('[data-tv-layer=\"detail\"]');if(d){d.dispatchEvent(new CustomEvent('tvnav:back',{cancelable:true}));return 'detail';}return '0';})()", null);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        leavingForPip = true;
        PictureInPicturePlugin.tryEnterPip(this);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        leavingForPip = false;
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            String js = isInPictureInPictureMode
                ? "document.documentElement.classList.add('pip-mode');window.__xenonPip=true;var v=document.querySelector('video');if(v){try{v.play();}catch(e){}}"
                : "document.documentElement.classList.remove('pip-mode');window.__xenonPip=false;";
            wv.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
        if (!isInPictureInPictureMode) aplicarImersivo();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !isInPip()) aplicarImersivo();
    }

    private boolean isInPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode();
    }

    private void aplicarImersivo() {
        try {
            // Tela sempre ligada, edge-to-edge e barras do sistema ocultas.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            View decor = getWindow().getDecorView();
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), decor);
            if (c != null) {
                c.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                // Sem controller: flags de UI do sistema diretamente.
                decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }
        } catch (Exception ignored) {}
    }
}
