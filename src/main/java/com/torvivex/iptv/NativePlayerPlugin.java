/*
 * Connects the web page to the native embedded player overlay. Each plugin method reads its call
 * arguments on the calling thread, then switches to the UI thread to act on the overlay. The
 * overlay is fetched from the activity when first needed and cached. Whenever it is obtained, one
 * listener is wired that turns its callbacks into "closed", "expanded", "collapsed", "error" and
 * "ready" page events. A static reference to the last loaded instance lets notifyClosed send the
 * same "closed" event from outside the bridge.
 */
package com.torvivex.iptv;

import android.app.Activity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin Capacitor "NativePlayer": expõe o overlay ExoPlayer embutido
 * ({@link EmbeddedExoOverlay}) para o app web.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /** O plugin que o bridge carregou por último: notifyClosed avisa a página por ele. */
    private static volatile NativePlayerPlugin carregado;

    private EmbeddedExoOverlay overlay;

    @Override
    public void load() {
        // Set before the activity check, so notifyClosed can reach this instance even when no
        // overlay could be obtained yet.
        carregado = this;
        Activity act = getActivity();
        if (act != null) {
            // With no activity at load time, the overlay stays null and ensureOverlay retries on
            // the first method call.
            overlay = EmbeddedExoOverlay.get(act);
            wireListener();
        }
    }

    /**
     * Returns the cached overlay, obtaining and wiring it on first use; the result is still null
     * only when there is no activity, which callers treat as unavailable or skip.
     */
    private EmbeddedExoOverlay ensureOverlay() {
        if (overlay == null) {
            Activity act = getActivity();
            if (act != null) {
                overlay = EmbeddedExoOverlay.get(act);
                wireListener();
            }
        }
        return overlay;
    }

    private void wireListener() {
        if (overlay == null) return;
        // Each wiring installs a listener that forwards the overlay's callbacks to this instance's
        // page listeners; null message or url values are sent as empty strings so the page always
        // gets a string field.
        overlay.setListener(new EmbeddedExoOverlay.Listener() {
            @Override public void onClosed(long positionMs, long durationMs) {
                enviarFechado(positionMs, durationMs);
            }
            @Override public void onExpanded() { notifyListeners("expanded", new JSObject()); }
            @Override public void onCollapsed() { notifyListeners("collapsed", new JSObject()); }
            @Override public void onError(String message) {
                JSObject data = new JSObject();
                data.put("message", message != null ? message : "");
                notifyListeners("error", data);
            }
            @Override public void onReady(String url) {
                JSObject data = new JSObject();
                data.put("url", url != null ? url : "");
                notifyListeners("ready", data);
            }
        });
    }

    /** Devolve true se o overlay consumiu o botão BACK. */
    public static boolean handleHardwareBack(Activity act) {
        if (act == null) return false;
        // Any exception while getting the overlay or handling back counts as not consumed, so the
        // key falls through to normal handling.
        try { return EmbeddedExoOverlay.get(act).handleBack(); } catch (Exception e) { return false; }
    }

    private void enviarFechado(long positionMs, long durationMs) {
        JSObject data = new JSObject();
        data.put("positionMs", positionMs);
        data.put("durationMs", durationMs);
        notifyListeners("closed", data);
    }

    /** Fechamento do PlayerActivity: a página recebe o mesmo 'closed' que o overlay envia. */
    public static void notifyClosed(long positionMs, long durationMs) {
        // Reads the volatile field once, so the null check and the call use the same instance;
        // with no loaded plugin the event is dropped.
        NativePlayerPlugin p = carregado;
        if (p != null) p.enviarFechado(positionMs, durationMs);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void play(PluginCall call) {
        Activity act = getActivity();
        if (act == null) { call.reject("Sem Activity"); return; }

        String url = call.getString("url", "");
        // A missing, null or whitespace-only url is rejected before any UI work; the accepted
        // value is trimmed further down.
        if (url == null || url.trim().isEmpty()) { call.reject("URL vazia"); return; }

        String title = call.getString("title", "XENON PLAY");
        String kind = call.getString("kind", "live");
        String mode = call.getString("mode", "mini");

        // vodInfo: prefere a string JSON enviada pelo JS; senão monta a partir dos campos.
        String vodInfo = call.getString("vodInfo", "");
        // Without a vodInfo string, a JSON object with plot, poster and meta keys is built, each
        // missing field becoming an empty string.
        if (vodInfo == null || vodInfo.isEmpty()) {
            vodInfo = "";
            try {
                JSONObject o = new JSONObject();
                o.put("plot", call.getString("plot", ""));
                o.put("poster", call.getString("poster", ""));
                o.put("meta", call.getString("meta", ""));
                vodInfo = o.toString();
            } catch (Exception ignored) {}
        }

        double resume = call.getDouble("resume", 0.0d);
        // resume is in seconds: 12.5 becomes 12500 ms, and any negative value clamps to 0.
        long resumeMs = (long) Math.max(0d, resume * 1000d);

        // Any mode other than "fullscreen" (case-insensitive), including the default "mini",
        // starts in the small layout.
        boolean startFs = "fullscreen".equalsIgnoreCase(mode);

        // Cadeia de fallback (URLs em ordem). Vem como JSArray de strings;
        // entradas nulas, vazias ou "null" são puladas.
        String urlsJson = "[]";
        try {
            JSArray arr = call.getArray("urls");
            if (arr != null && arr.length() > 0) {
                JSONArray ja = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    // Example: ["a", null, " ", "null", " b "] yields ["a","b"]; if nothing
                    // survives, "[]" is still what gets passed on.
                    String u = arr.isNull(i) ? "" : String.valueOf(arr.get(i)).trim();
                    if (!u.isEmpty() && !"null".equals(u)) ja.put(u);
                }
                urlsJson = ja.toString();
            }
        } catch (Exception ignore) { /* urls opcional: cai no URL único + sem fallback */ }

        final Double left = call.getDouble("left", null);
        final Double top = call.getDouble("top", null);
        final Double width = call.getDouble("width", null);
        final Double height = call.getDouble("height", null);

        final String fUrl = url.trim();
        final String fUrls = urlsJson;

        final String fTitle = title != null ? title : "XENON PLAY";
        final String fKind = kind != null ? kind : "live";
        final String fVod = vodInfo != null ? vodInfo : "";
        // Boolean.TRUE.equals turns a null result into false.
        final boolean fAdulto = Boolean.TRUE.equals(call.getBoolean("adulto", false));

        act.runOnUiThread(() -> {
            EmbeddedExoOverlay o = ensureOverlay();
            if (o == null) { call.reject("Overlay indisponível"); return; }
            // Bounds are applied only when all four values are present; otherwise the overlay
            // keeps its current placement.
            if (left != null && top != null && width != null && height != null) {
                o.setBoundsCss(left, top, width, height);
            }
            // Inicia o play e resolve logo em seguida; o andamento chega pelos eventos do listener.
            o.play(fUrl, fUrls, fTitle, fKind, resumeMs, startFs, fVod, fAdulto);
            // Resolves right after starting playback, not when it is ready; readiness and failures
            // arrive later as "ready" and "error" events.
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setBounds(PluginCall call) {
        Activity act = getActivity();
        if (act == null) { call.reject("Sem Activity"); return; }
        // Unlike play, missing coordinates here default to 0 and are always applied.
        double left = call.getDouble("left", 0d);
        double top = call.getDouble("top", 0d);
        double width = call.getDouble("width", 0d);
        double height = call.getDouble("height", 0d);
        act.runOnUiThread(() -> {
            EmbeddedExoOverlay o = ensureOverlay();
            // The call resolves even when no overlay is available.
            if (o != null) o.setBoundsCss(left, top, width, height);
            call.resolve();
        });
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        Activity act = getActivity();
        if (act == null) { call.reject("Sem Activity"); return; }
        // Defaults to true; false collapses the overlay to the mini layout instead of leaving
        // fullscreen some other way.
        boolean full = Boolean.TRUE.equals(call.getBoolean("fullscreen", true));
        act.runOnUiThread(() -> {
            EmbeddedExoOverlay o = ensureOverlay();
            if (o != null) {
                if (full) o.setFullscreen(true);
                else o.collapseToMini();
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Activity act = getActivity();
        // With no activity the call still resolves, so stopping counts as done rather than failed.
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(() -> {
            EmbeddedExoOverlay o = ensureOverlay();
            if (o != null) o.stopAndNotify();
            call.resolve();
        });
    }
}
