/*
 * Gives each device a six-digit ID and a MAC-style string, lets JavaScript lock one chosen pair,
 * and classifies the device as phone, tablet, TV box, TV or projector. readLocked looks for a
 * locked pair across a prioritised list of files, then a Downloads MediaStore entry, then
 * SharedPreferences. writeLocked writes the same key=value payload to all of these places. When
 * nothing is locked, peekIdentity derives the pair from the board seed, so the values stay the
 * same as long as the seed does. The Capacitor methods, JsBridge and injectIntoPage all read
 * through readLocked or peekIdentity, so every route returns the same pair.
 */
package com.torvivex.iptv;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Identidade do aparelho no Android: trava um par (ID de 6 dígitos, MAC) e o grava em vários
 * lugares (SharedPreferences, arquivos em armazenamento externo/interno e MediaStore em Downloads).
 * Sem par travado, ID e MAC são derivados de forma determinística da semente do aparelho.
 *
 * A WebView lê os valores pelo bridge window.XenonDevice (getId/getMac) ou pelo global
 * window.__XENON_IDENTITY__ injetado por injectIntoPage.
 *
 * Expõe getIdentity() (Capacitor) e lockIdentity() (Capacitor).
 */
@CapacitorPlugin(name = "DeviceIdentity")
public class DeviceIdentityPlugin extends Plugin {

    /**
     * writeLocked, the migration in readLocked and resolveBoardSeed share these keys. P_SEED also
     * holds the saved board seed, so a seed passed to lockIdentity with at least four characters
     * becomes the board seed from then on.
     */
    private static final String PREFS = "xenon_device_lock_v2";
    private static final String P_ID = "locked_id";
    private static final String P_MAC = "locked_mac";
    private static final String P_SEED = "board_seed";
    /**
     * MEDIA_DIR names the subfolder under external storage, Documents and Downloads. MEDIA_DISPLAY
     * is the display name used to find and create the MediaStore row.
     */
    private static final String MEDIA_DIR = "XenonPlay";
    private static final String MEDIA_DISPLAY = "XenonPlay_device.lock";

    /**
     * readWiredMac probes the interfaces in this order and returns the first usable address.
     */
    private static final String[] WIRED_IFACES = {"eth0", "eth1", "lan0", "eth2"};

    // ===== Plugin Capacitor (exposto ao JS) =====

    @PluginMethod
    public void getAndroidId(PluginCall call) {
        // Delegates to getIdentity, so both JS method names resolve to the same object.
        getIdentity(call);
    }

    @PluginMethod
    public void getIdentity(PluginCall call) {
        // Builds one object from three independent sources: the board seed (put under three keys),
        // an optional wired MAC, and the locked or derived pair. peekId and peekMac equal lockedId
        // and lockedMac whenever a lock exists; otherwise they carry the pair derived from the
        // seed.
        try {
            Context ctx = getContext();
            // readLocked can write: if only SharedPreferences holds a valid pair, this read copies
            // it to the files and to MediaStore.
            LockedIdentity locked = readLocked(ctx);
            JSObject ret = new JSObject();
            String boardSeed = resolveBoardSeed(ctx);
            ret.put("androidId", boardSeed);
            ret.put("stableSeed", boardSeed);
            ret.put("boardSeed", boardSeed);
            // When no wired interface has a usable address, wiredMac and hardwareMac are left out
            // of the result rather than set to empty.
            String wired = readWiredMac();
            if (wired != null && !wired.isEmpty()) {
                ret.put("wiredMac", wired);
                ret.put("hardwareMac", wired);
            }
            LockedIdentity peek = peekIdentity(ctx);
            if (peek != null) {
                ret.put("peekId", peek.id);
                ret.put("peekMac", peek.mac);
            }
            if (locked != null) {
                ret.put("lockedId", locked.id);
                ret.put("lockedMac", locked.mac);
                ret.put("locked", true);
            } else {
                ret.put("locked", false);
            }
            call.resolve(ret);
        } catch (Exception e) {
            // Any exception rejects the call; the fallback text is used only when the exception
            // has no message.
            call.reject(e.getMessage() != null ? e.getMessage() : "Falha identidade");
        }
    }

    @PluginMethod
    public void lockIdentity(PluginCall call) {
        // Inputs are checked before any storage is touched: the id must be exactly six digits and
        // not all zeros, and the mac must normalize to 17 characters. For example,
        // "aa-bb-cc-dd-ee-ff" passes as AA:BB:CC:DD:EE:FF, while "12345" for the id or "ab:cd" for
        // the mac is rejected.
        try {
            String id = call.getString("id", "");
            String mac = call.getString("mac", "");
            String seed = call.getString("seed", "");
            if (id == null || !id.matches("\\d{6}") || "000000".equals(id)) {
                call.reject("id inválido");
                return;
            }
            String nmac = normalizeMac(mac);
            if (nmac.length() != 17 || "00:00:00:00:00:00".equals(nmac)) {
                call.reject("mac inválido");
                return;
            }
            Context ctx = getContext();
            // The first lock wins: once any location holds a valid pair, later calls return that
            // stored pair with alreadyLocked true and discard the new id and mac.
            LockedIdentity existing = readLocked(ctx);
            if (existing != null) {
                JSObject ret = new JSObject();
                ret.put("id", existing.id);
                ret.put("mac", existing.mac);
                ret.put("alreadyLocked", true);
                call.resolve(ret);
                return;
            }
            // Stores the normalized MAC, not the raw input, so every later read returns the colon
            // form.
            writeLocked(ctx, id, nmac, seed != null ? seed : "");
            JSObject ret = new JSObject();
            ret.put("id", id);
            ret.put("mac", nmac);
            ret.put("alreadyLocked", false);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Falha ao travar");
        }
    }

    // ===== Injeção direta na WebView =====

    /**
     * Registra o bridge JS (window.XenonDevice) na WebView.
     */
    public static void attachToWebView(WebView webView, Context ctx) {
        // Does nothing when either argument is null, and registration errors are swallowed so
        // WebView setup continues.
        if (webView == null || ctx == null) return;
        try {
            // Each JsBridge call reads the identity again, so the page sees a lock made after this
            // registration.
            webView.addJavascriptInterface(new JsBridge(ctx), "XenonDevice");
        } catch (Exception ignore) {
        }
    }

    /**
     * Injeta window.__XENON_IDENTITY__ = {id:'NNNNNN', mac:'AA:BB:CC:DD:EE:FF'} na WebView,
     * além do tipo de casca (window.__XENON_SHELL__) e das classes de plataforma no documento.
     */
    public static void injectIntoPage(final WebView webView, Context ctx) {
        if (webView == null || ctx == null) return;
        try {
            // The pair comes from peekIdentity, so an unlocked device still gets a derived id and
            // mac. Only a null result leaves __XENON_IDENTITY__ unset.
            LockedIdentity peek = peekIdentity(ctx);
            String shell = shellKind(ctx);
            StringBuilder js = new StringBuilder();
            // The script runs inside an immediately invoked function with a catch-all, so a
            // failure in the page is swallowed there.
            js.append("(function(){try{");
            if (peek != null) {
                js.append("window.__XENON_IDENTITY__={id:'").append(peek.id).append("',mac:'").append(peek.mac).append("'};");
            }
            // An empty shell kind skips both the shell globals and every class change, leaving the
            // page's own CSS detection in charge.
            if (shell != null && shell.length() > 0) {
                js.append("window.__XENON_SHELL__='").append(shell).append("';");
                if ("tvbox".equals(shell) || "android-tv".equals(shell) || "projector".equals(shell)) {
                    js.append("window.__XENON_TV_SHELL__=true;");
                }
                // Troca as classes de plataforma do documento conforme a casca (TV/projetor/box: modo TV + low-end).
                js.append("var r=document.documentElement;");
                // Removing every platform class first means repeated injections leave only the
                // classes for the current shell.
                js.append("r.classList.remove('is-phone','ui-celular','plat-mobile','plat-tablet','ui-tablet','plat-tvbox','plat-android-tv','plat-projector','ui-tv','low-end','tv-perf');");
                if ("mobile".equals(shell)) {
                    js.append("r.classList.add('plat-mobile','is-phone','ui-celular');");
                } else if ("tablet".equals(shell)) {
                    js.append("r.classList.add('plat-tablet','ui-tablet');");
                } else if ("android-tv".equals(shell)) {
                    js.append("r.classList.add('plat-android-tv','ui-tv','low-end','tv-perf');");
                } else if ("projector".equals(shell)) {
                    js.append("r.classList.add('plat-projector','ui-tv','low-end','tv-perf');");
                } else {
                    js.append("r.classList.add('plat-tvbox','ui-tv','low-end','tv-perf');");
                }
                js.append("r.dataset.platform='").append(shell).append("';");
            }
            js.append("}catch(e){}})();");
            // The script's return value is not needed, so no callback is passed.
            webView.evaluateJavascript(js.toString(), null);
        } catch (Exception ignore) {
        }
    }

    /** Nativo: TV-box/Android TV/projetor pelo hardware (não só pela largura da WebView). */
    public static boolean isTvShell(Context ctx) {
        // Only the three large-screen kinds count as TV; mobile, tablet and the empty result
        // return false.
        String k = shellKind(ctx);
        return "tvbox".equals(k) || "android-tv".equals(k) || "projector".equals(k);
    }

    /**
     * Classifica a casca Android: primeiro pelo nome do aparelho, depois por uimode/leanback,
     * e só então pelas dimensões da tela e recursos de telefonia/toque.
     *
     * @return mobile | tablet | tvbox | android-tv | projector | "" (desconhecido — usa só CSS)
     */
    public static String shellKind(Context ctx) {
        // The five build strings are joined with spaces and lowercased, and each pattern may match
        // anywhere in that text. Projector patterns are tried before TV and box patterns, so a
        // name matching more than one list classifies as projector.
        try {
            // Nome comercial: projetor/TV/TV-box mesmo com tela pequena
            String u = (Build.MODEL + " " + Build.MANUFACTURER + " " + Build.DEVICE + " " + Build.PRODUCT + " " + Build.BRAND).toLowerCase(Locale.US);
            if (u.matches(".*(projector|projetor|benq|epson|optoma|viewsonic|xgimi|nebula).*")) return "projector";
            if (u.matches(".*(bravia|shield|fire.?tv|aft|googletv|chromecast|android.?tv|philips.?tv|tcl.?tv|hisense).*")) return "android-tv";
            if (u.matches(".*(tv.?box|mibox|mi.?box|amlogic|h96|x96|mxq|formuler|tanix|mecool|beelink).*")) return "tvbox";
        } catch (Exception ignore) {}
        // A television UI mode, or a declared leanback or television feature, makes the device
        // android-tv. A lookup that throws only leaves its flag false.
        boolean leanback = false;
        boolean television = false;
        try {
            UiModeManager um = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                television = true;
            }
        } catch (Exception ignore) {}
        try {
            PackageManager pm = ctx.getPackageManager();
            leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            if (pm.hasSystemFeature("android.hardware.type.television")) {
                television = true;
            }
        } catch (Exception ignore) {}
        if (leanback || television) return "android-tv";
        // Screen rules in dp, tried in order. With telephony, a width under 600, or a portrait
        // screen up to 700 wide, is mobile. A landscape width of at least 700 is tvbox if there is
        // no touch screen or the width is 900 or more. A width from 600 to 899 is otherwise
        // tablet. Examples: 1280x800 with touch gives tvbox, and 800x480 with touch gives tablet.
        try {
            Configuration cfg = ctx.getResources().getConfiguration();
            int wDp = cfg.screenWidthDp;
            int hDp = cfg.screenHeightDp;
            PackageManager pm = ctx.getPackageManager();
            boolean telephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            boolean touch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            if (telephony && wDp > 0 && wDp < 600) return "mobile";
            if (telephony && hDp >= wDp && wDp <= 700) return "mobile";
            if (wDp >= 700 && wDp >= hDp) {
                if (!touch) return "tvbox";
                if (wDp >= 900) return "tvbox";
            }
            if (wDp >= 600 && wDp < 900) return "tablet";
        } catch (Exception ignore) {}
        // Reached when no rule matches, for example a width under 600 without telephony, or when
        // reading the configuration throws.
        return "";
    }

    /** Retorna o par travado (ou derivado sem gravar) — usado para injeção na WebView. */
    static LockedIdentity peekIdentity(Context ctx) {
        // A stored lock always wins. Derivation runs only when readLocked returns null, and the
        // derived pair is never written.
        LockedIdentity locked = readLocked(ctx);
        if (locked != null) return locked;
        String seed = resolveBoardSeed(ctx);
        // The "xenon:" prefix is hashed together with the seed. The MAC is then derived from the
        // ID alone, so two devices that share an ID also share a MAC.
        if (seed != null && seed.length() >= 4) {
            String id = idFromSeed("xenon:" + seed);
            return new LockedIdentity(id, macFromId(id));
        }
        // Returns null only when the seed is missing or shorter than four characters.
        return null;
    }

    /**
     * Holds an ID and a MAC. The constructor does no validation; each caller checks both values
     * first.
     */
    static final class LockedIdentity {
        final String id;
        final String mac;
        LockedIdentity(String id, String mac) {
            this.id = id;
            this.mac = mac;
        }
    }

    // ===== Bridge JS =====

    public static final class JsBridge {
        /**
         * Holds the application context, not the Context passed in.
         */
        private final Context ctx;

        public JsBridge(Context ctx) {
            this.ctx = ctx.getApplicationContext();
        }

        @JavascriptInterface
        public String getId() {
            // Each call resolves the identity again from files, MediaStore and preferences. An
            // empty string means no usable seed was found.
            LockedIdentity p = peekIdentity(ctx);
            return p != null ? p.id : "";
        }

        @JavascriptInterface
        public String getMac() {
            LockedIdentity p = peekIdentity(ctx);
            return p != null ? p.mac : "";
        }

        @JavascriptInterface
        public boolean isTvShell() {
            return DeviceIdentityPlugin.isTvShell(ctx);
        }

        @JavascriptInterface
        public String getShellKind() {
            String k = DeviceIdentityPlugin.shellKind(ctx);
            return k != null ? k : "";
        }
    }

    // ===== Leitura/escrita multi-diretório =====

    /** Lista de caminhos onde olhar/gravar o par travado, em ordem de prioridade. */
    private static List<File> identityFiles(Context ctx) {
        // The order sets the read priority (the first valid file wins), and the whole list is the
        // set of write targets. Each location is added inside its own try, so one failing
        // directory does not drop the rest. The app-private files directory comes last.
        List<File> list = new ArrayList<>();
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null) {
                list.add(new File(new File(ext, ".xenonplay"), "lock.dat"));
                list.add(new File(new File(ext, MEDIA_DIR), "device.lock"));
            }
        } catch (Exception ignore) {
        }
        try {
            File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (docs != null) list.add(new File(new File(docs, MEDIA_DIR), "device.lock"));
        } catch (Exception ignore) {
        }
        try {
            File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dl != null) list.add(new File(new File(dl, MEDIA_DIR), "device.lock"));
        } catch (Exception ignore) {
        }
        try {
            File extFiles = ctx.getExternalFilesDir(null);
            if (extFiles != null) list.add(new File(extFiles, "xenon_device.lock"));
        } catch (Exception ignore) {
        }
        try {
            list.add(new File(ctx.getFilesDir(), "xenon_device.lock"));
        } catch (Exception ignore) {
        }
        return list;
    }

    private static LockedIdentity readLocked(Context ctx) {
        // Lookup order is files, then MediaStore, then SharedPreferences. A file with a valid pair
        // hides any different pair stored further down the list.
        for (File f : identityFiles(ctx)) {
            LockedIdentity from = parseLockedFile(f);
            if (from != null) return from;
        }
        // API 29+: procura também o arquivo via MediaStore em Downloads.
        LockedIdentity media = readLockedMediaStore(ctx);
        if (media != null) {
            return media;
        }
        // Migração: se os arquivos ainda não existem mas o SharedPreferences tem um valor
        // travado, promove ele para os arquivos.
        try {
            // Only a pair that passes the same checks as lockIdentity is promoted. It is written
            // to every location, preferences included, before being returned.
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = p.getString(P_ID, "");
            String mac = p.getString(P_MAC, "");
            if (id != null && id.matches("\\d{6}") && !"000000".equals(id)) {
                String nmac = normalizeMac(mac);
                if (nmac.length() == 17 && !"00:00:00:00:00:00".equals(nmac)) {
                    writeLocked(ctx, id, nmac, p.getString(P_SEED, ""));
                    return new LockedIdentity(id, nmac);
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Each target is written separately and failures are ignored, so some files may stay absent
     * after a lock. readLocked then uses whichever copy exists.
     */
    private static void writeLocked(Context ctx, String id, String mac, String seed) {
        // SharedPreferences (principal)
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // commit() writes synchronously, so the preferences are stored before the file copies
            // start.
            p.edit().putString(P_ID, id).putString(P_MAC, mac).putString(P_SEED, seed).commit();
        } catch (Exception ignore) {
        }
        // Arquivos (redundância/multi-diretório)
        String payload = "id=" + id + "\nmac=" + mac + "\nseed=" + (seed == null ? "" : seed) + "\n";
        // The payload is line-based key=value text read back by parseLockedFile and
        // readLockedMediaStore. The seed line is stored, but neither parser reads it.
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        for (File f : identityFiles(ctx)) {
            try {
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // Opened with append set to false, so an existing file is replaced rather than
                // extended.
                FileOutputStream out = new FileOutputStream(f, false);
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    out.close();
                }
                f.setReadable(true, false);
            } catch (Exception ignore) {
            }
        }
        // MediaStore em Downloads (Android 10+)
        writeLockedMediaStore(ctx, bytes);
    }

    private static LockedIdentity readLockedMediaStore(Context ctx) {
        // MediaStore.Downloads exists only from API 29 (Q), so older devices skip this source
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        Cursor c = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            String[] proj = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
            // Matches on display name only, and reads the first row returned when several rows
            // share that name.
            c = cr.query(collection, proj, MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{MEDIA_DISPLAY}, null);
            if (c == null || !c.moveToFirst()) return null;
            long id = c.getLong(0);
            Uri item = Uri.withAppendedPath(collection, String.valueOf(id));
            InputStream in = cr.openInputStream(item);
            if (in == null) return null;
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                String lid = null;
                String mac = null;
                // A later id= or mac= line overwrites an earlier one, and unknown lines are
                // ignored.
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("id=")) lid = line.substring(3).trim();
                    else if (line.startsWith("mac=")) mac = line.substring(4).trim();
                }
                if (lid != null && lid.matches("\\d{6}") && !"000000".equals(lid)) {
                    String nmac = normalizeMac(mac);
                    if (nmac.length() == 17 && !"00:00:00:00:00:00".equals(nmac)) {
                        return new LockedIdentity(lid, nmac);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    private static void writeLockedMediaStore(Context ctx, byte[] bytes) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // Reuses an existing row with the same display name, so repeated locks update one
            // entry instead of adding copies.
            Cursor c = cr.query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{MEDIA_DISPLAY}, null);
            Uri target = null;
            try {
                if (c != null && c.moveToFirst()) {
                    target = Uri.withAppendedPath(collection, String.valueOf(c.getLong(0)));
                }
            } finally {
                if (c != null) c.close();
            }
            // New rows are placed under Downloads/XenonPlay through RELATIVE_PATH.
            if (target == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, MEDIA_DISPLAY);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/" + MEDIA_DIR);
                target = cr.insert(collection, values);
            }
            if (target == null) return;
            // Mode "wt" truncates before writing, so a shorter payload leaves no trailing bytes
            // from an older one.
            OutputStream out = cr.openOutputStream(target, "wt");
            if (out == null) return;
            try {
                out.write(bytes);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception ignore) {
        }
    }

    private static LockedIdentity parseLockedFile(File f) {
        try {
            // Missing entries, files under 8 bytes and files over 2048 bytes are skipped without
            // being opened.
            if (f == null || !f.isFile() || f.length() < 8 || f.length() > 2048) return null;
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            try {
                String line;
                String id = null, mac = null;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("id=")) id = line.substring(3).trim();
                    else if (line.startsWith("mac=")) mac = line.substring(4).trim();
                }
                // Uses the same checks as lockIdentity, so a malformed file reads as absent and
                // readLocked tries the next location.
                if (id != null && id.matches("\\d{6}") && !"000000".equals(id)) {
                    String nmac = normalizeMac(mac);
                    if (nmac.length() == 17 && !"00:00:00:00:00:00".equals(nmac)) {
                        return new LockedIdentity(id, nmac);
                    }
                }
            } finally {
                br.close();
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /** Semente do aparelho: valor salvo, senão ANDROID_ID, serial (API < 26) ou UUID aleatório. */
    private static String resolveBoardSeed(Context ctx) {
        // Resolution order: a saved seed of at least four characters, then ANDROID_ID (saved),
        // then a serial before API 26 (not saved), then a random UUID (saved). Because the UUID is
        // random, losing the preferences gives a new seed and therefore a new derived ID.
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String saved = p.getString(P_SEED, "");
            if (saved != null && saved.length() >= 4) return saved;
        } catch (Exception ignore) {
        }
        String aid = readAndroidId(ctx);
        if (aid != null && !aid.isEmpty()) {
            try {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(P_SEED, aid).apply();
            } catch (Exception ignore) {
            }
            return aid;
        }
        String serial = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                serial = String.valueOf(Build.SERIAL);
            }
        } catch (Exception ignore) {
        }
        // An empty value, "unknown" and one fixed value are rejected. Any other serial is
        // lowercased and prefixed with "serial:".
        if (serial != null && !serial.isEmpty() && !"unknown".equalsIgnoreCase(serial)
                && !"0123456789ABCDEF".equalsIgnoreCase(serial)) {
            return "serial:" + serial.toLowerCase(Locale.US);
        }
        // Hyphens are removed, giving "uuid:" followed by 32 hex characters.
        String gen = "uuid:" + UUID.randomUUID().toString().replace("-", "");
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(P_SEED, gen).apply();
        } catch (Exception ignore) {
        }
        return gen;
    }

    // ===== Derivação =====

    /** Deriva de 6 dígitos (000000-999999) por hash FNV-1a 32-bit do seed. */
    private static String idFromSeed(String seed) {
        // FNV-1a: each UTF-16 char is XORed into the hash, then the hash is multiplied by the FNV
        // prime, wrapping at 32 bits.
        int h = 0x811c9dc5;
        for (int i = 0; i < seed.length(); i++) {
            h ^= seed.charAt(i);
            h = (int) ((h * 0x01000193L) & 0xFFFFFFFFL);
        }
        // Reads the signed int as unsigned before the modulo, so the remainder is never negative.
        // For example, u = 4294967295 gives "967295", and u = 1234 gives "001234".
        long u = h & 0xFFFFFFFFL;
        return String.format(Locale.US, "%06d", u % 1000000L);
    }

    /** Deriva um MAC estável (locally administered, unicast) a partir do ID. */
    private static String macFromId(String id) {
        int h = 0;
        // Folds the ID as h*31 + char, wrapping on int overflow.
        for (int i = 0; i < id.length(); i++) h = h * 31 + id.charAt(i);
        StringBuilder sb = new StringBuilder(17);
        // First octet: bit 0 is cleared (unicast) and bit 1 is set (locally administered). A low
        // byte of 0x35 or 0x37 becomes 0x36.
        sb.append(String.format(Locale.US, "%02X", (h & 0xFE) | 0x02));
        for (int i = 1; i < 6; i++) {
            // Each later octet mixes the running value with a shift, a fixed multiplier and the
            // octet index, then keeps the low 8 bits. The result is six uppercase hex octets
            // joined by colons.
            h = (h ^ (h >>> 13)) * 1540483477 + i;
            sb.append(':').append(String.format(Locale.US, "%02X", (h & 0xFF)));
        }
        return sb.toString();
    }

    // ===== Leitura de hardware =====

    private static String readAndroidId(Context ctx) {
        try {
            // A null, empty or failing lookup returns "", and so does one fixed value, so
            // resolveBoardSeed moves on to the next source. Any other value is trimmed and
            // lowercased.
            String androidId = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) return "";
            if ("9774d56d682e549c".equalsIgnoreCase(androidId)) return "";
            return androidId.trim().toLowerCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }

    private static String readWiredMac() {
        // For each interface, the sysfs file is read first and NetworkInterface is the fallback.
        // The first usable address is returned normalized; if none is found, the result is "".
        for (String name : WIRED_IFACES) {
            String mac = macFromSysFs(name);
            if (isUsableMac(mac)) return normalizeMac(mac);
            mac = macFromNetworkInterface(name);
            if (isUsableMac(mac)) return normalizeMac(mac);
        }
        return "";
    }

    private static String macFromNetworkInterface(String name) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(name);
            if (nif == null) return "";
            return bytesToMac(nif.getHardwareAddress());
        } catch (Exception e) {
            return "";
        }
    }

    private static String macFromSysFs(String iface) {
        try {
            // Reads the first line of /sys/class/net/<iface>/address; a missing file or read error
            // gives "".
            BufferedReader br = new BufferedReader(new FileReader("/sys/class/net/" + iface + "/address"));
            try {
                String line = br.readLine();
                return line == null ? "" : line.trim();
            } finally {
                br.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    private static String bytesToMac(byte[] mac) {
        // Arrays shorter than six bytes give "", and only the first six bytes are used. %02X
        // prints a byte as unsigned, so -1 becomes FF.
        if (mac == null || mac.length < 6) return "";
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.US, "%02X", mac[i]));
        }
        return sb.toString();
    }

    private static boolean isUsableMac(String mac) {
        if (mac == null) return false;
        // Normalizing first means addresses with dashes or no separators are accepted. The
        // all-zero address, 02:00:00:00:00:00 and the broadcast address are rejected.
        String n = normalizeMac(mac);
        if (n.length() != 17) return false;
        if ("00:00:00:00:00:00".equals(n)) return false;
        if ("02:00:00:00:00:00".equals(n)) return false;
        if ("FF:FF:FF:FF:FF:FF".equals(n)) return false;
        return n.matches("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$");
    }

    private static String normalizeMac(String mac) {
        if (mac == null) return "";
        // After uppercasing, every character that is not a hex digit is dropped, and exactly 12
        // digits must remain. "aa-bb-cc-dd-ee-ff" becomes AA:BB:CC:DD:EE:FF, while "ab:cd" becomes
        // "". Callers test for length 17 to detect that empty result.
        String hex = mac.trim().toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
        if (hex.length() != 12) return "";
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
