/*
 * Opens a remote-control web page from a server on the local network, or shows a setup screen for
 * finding that server first. On start, a stored base URL goes straight to openRemote; otherwise
 * einrichtung builds the setup form. From that form, a typed address is normalized and checked off
 * the UI thread by pruefenUndOeffnen, while suche scans the phone's /24 subnet and adds one button
 * per hit. openRemote saves the address and loads its /remote/ page. A main-frame load error or
 * the page's serverWechseln call returns to setup. The web field, the einst preferences and
 * mainHandler are shared, and mainHandler carries every result from a worker thread back to the UI
 * thread.
 */
package de.velvitia.mediaremote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * GLX Media Remote — dünner Client für GLX Media. Die Oberfläche der
 * Fernbedienung kommt vom Server und wird fullscreen in einer WebView
 * gezeigt; die Hülle sucht im Handy-WLAN nach dem Server (Port 8420
 * bzw. 8422) und merkt sich die Adresse.
 */
public class Haupt extends Activity {

  /**
   * Palette for the setup widgets; colorBackground also tints the status bar, the navigation bar
   * and the WebView.
   */
  static final int colorWhite = 0xFFFFFFFF;
  static final int colorBackground = 0xFF070D16;
  static final int colorSurface = 0xFF101A28;
  static final int colorAccent = 0xFF00E5FF;
  static final int colorTextMuted = 0xFF96AABE;

  /**
   * Views may only be touched on the main thread, so worker threads post their results through
   * this handler.
   */
  final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Private preferences; the key "server" holds the last base URL opened, written by openRemote
   * and read at start and by the setup form.
   */
  SharedPreferences einst;
  /**
   * Non-null only while the remote page is shown; onBackPressed uses this to tell which screen is
   * active.
   */
  WebView web;
  boolean isGerman;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setStatusBarColor(colorBackground);
    getWindow().setNavigationBarColor(colorBackground);
    einst = getSharedPreferences("glxremote", MODE_PRIVATE);
    // Decided once at creation; localize picks the German or English text from it.
    isGerman = Locale.getDefault().getLanguage().equals("de");
    String server = einst.getString("server", null);
    if (server != null) {
      openRemote(server);
    } else {
      // A null hint lets the setup screen start a scan on its own.
      einrichtung(null);
    }
  }

  // ── Kleines UI-Grundgerüst im Remote-Stil ──────────────────────────
  String localize(String de, String en) {
    return isGerman ? de : en;
  }

  int dpToPx(int x) {
    // Rounds to the nearest pixel: 12 dp at density 2.75 gives 33.0 + 0.5 = 33.5, truncated to 33.
    return (int) (x * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Builds the rounded 12 dp box with a 1 dp border that the buttons and the text field share.
   */
  GradientDrawable kasten(int farbe, int rand) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(farbe);
    g.setCornerRadius(dpToPx(12));
    g.setStroke(dpToPx(1), rand);
    return g;
  }

  /**
   * prim selects a filled accent button with dark text; otherwise the button uses the surface
   * colour with white text. Every button is full width with a 10 dp top margin, so stacked buttons
   * stay spaced.
   */
  Button makeButton(String t, boolean prim) {
    Button b = new Button(this);
    b.setText(t);
    b.setAllCaps(false);
    b.setTextSize(16);
    b.setTextColor(prim ? colorBackground : colorWhite);
    b.setBackground(kasten(prim ? colorAccent : colorSurface, colorAccent));
    b.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dpToPx(10);
    b.setLayoutParams(lp);
    return b;
  }

  TextView text(String t, int sp, int farbe) {
    TextView v = new TextView(this);
    v.setText(t);
    v.setTextSize(sp);
    v.setTextColor(farbe);
    v.setPadding(0, dpToPx(6), 0, dpToPx(6));
    return v;
  }

  // ── Verbindung herstellen: Server suchen oder Adresse eintippen ────
  void einrichtung(String hinweis) {
    // Destroying the WebView and clearing the field marks the setup screen as active for
    // onBackPressed.
    if (web != null) {
      web.destroy();
      web = null;
    }
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(colorBackground);
    scroll.setFillViewport(true);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dpToPx(22), dpToPx(36), dpToPx(22), dpToPx(22));
    scroll.addView(box);

    TextView titel = text("GLX Media Remote", 28, colorAccent);
    titel.setTypeface(Typeface.DEFAULT_BOLD);
    box.addView(titel);
    box.addView(text(localize("Fernbedienung für GLX Media. Handy und Fernseher " +
        "(oder GLX Media Server) müssen im selben WLAN sein.",
        "Remote for GLX Media. Phone and TV (or GLX Media Server) " +
        "must be on the same Wi-Fi."), 15, colorTextMuted));
    // Shown in red, for example the unreachable message passed in from onReceivedError.
    if (hinweis != null) box.addView(text(hinweis, 15, Color.rgb(255, 120, 120)));
    TextView status = text("", 15, colorWhite);
    box.addView(status);

    // Filled by treffer() with one button per server found by suche.
    final LinearLayout treffer = new LinearLayout(this);
    treffer.setOrientation(LinearLayout.VERTICAL);
    box.addView(treffer);
    final Button suchen = makeButton("🔍 " +
      localize("Im Heimnetz suchen", "Search home network"), true);
    box.addView(suchen);

    box.addView(text(localize(
      "Oder Adresse eintippen (z. B. 192.168.178.40:8420):",
      "Or type the address (e.g. 192.168.178.40:8420):"), 15, colorTextMuted));
    final EditText feld = new EditText(this);
    feld.setTextColor(colorWhite);
    feld.setHintTextColor(colorTextMuted);
    feld.setHint("192.168.178.40:8420");
    feld.setSingleLine(true);
    feld.setBackground(kasten(colorSurface, colorTextMuted));
    feld.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
    final String gemerkt = einst.getString("server", null);
    // Prefilled without the scheme, so the user only edits host and port.
    if (gemerkt != null) feld.setText(gemerkt.replaceFirst("^https?://", ""));
    box.addView(feld);
    final Button verbinden = makeButton("✓ " +
      localize("Verbinden", "Connect"), false);
    box.addView(verbinden);

    verbinden.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String eingabe = feld.getText().toString().trim();
        if (eingabe.length() == 0) return;
        if (!eingabe.startsWith("http")) eingabe = "http://" + eingabe;
        while (eingabe.endsWith("/")) eingabe = eingabe.substring(0, eingabe.length() - 1);
        // Looks only at the text after "//", so the colon of the scheme does not count as a port.
        if (!eingabe.substring(eingabe.indexOf("//") + 2).contains(":")) eingabe += ":8420";
        pruefenUndOeffnen(eingabe, status);
      }
    });
    suchen.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { suche(status, treffer, suchen); }
    });

    setContentView(scroll);
    // Scans automatically only on a first launch, with no hint shown and no stored address.
    if (hinweis == null && gemerkt == null) suche(status, treffer, suchen);
  }

  /**
   * Probes on a new thread because network calls are not allowed on the main thread; the outcome
   * is posted back to update the status or open the remote.
   */
  void pruefenUndOeffnen(final String adresse, final TextView status) {
    status.setText(localize("Prüfe ", "Checking ") + adresse + " …");
    new Thread(new Runnable() { public void run() {
      final boolean ok = istServer(adresse, 4000);
      mainHandler.post(new Runnable() { public void run() {
        if (ok) openRemote(adresse);
        else status.setText(localize(
          "Unter dieser Adresse antwortet kein GLX Media.",
          "No GLX Media answers at this address."));
      }});
    }}).start();
  }

  // Echter GLX-Media-Server antwortet auf /api/status mit Status-JSON.
  static boolean istServer(String basis, int timeoutMs) {
    // Any exception, such as an unreachable host, a timeout or a malformed URL, yields false; the
    // connection is always disconnected in finally.
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(basis + "/api/status").openConnection();
      con.setConnectTimeout(timeoutMs);
      con.setReadTimeout(timeoutMs);
      if (con.getResponseCode() != 200) return false;
      StringBuilder sb = new StringBuilder();
      InputStream in = con.getInputStream();
      byte[] buf = new byte[4096];
      // Only the first read, up to 4096 bytes, is examined; a 200 reply containing "{" counts as a
      // server.
      int n = in.read(buf);
      if (n > 0) sb.append(new String(buf, 0, n, "UTF-8"));
      return sb.toString().contains("{");
    } catch (Exception e) {
      return false;
    } finally {
      if (con != null) con.disconnect();
    }
  }

  /** Die lokale IPv4 im Heimnetz (WLAN bevorzugt, sonst erste passende). */
  String eigeneIp() {
    try {
      WifiManager wm = (WifiManager) getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
      // A zero address is treated as not being on Wi-Fi and falls through to the interface scan.
      int ip = (wm != null) ? wm.getConnectionInfo().getIpAddress() : 0;
      if (ip != 0) {
        // The int holds the first octet in its lowest byte, so the octets are read from the low
        // end upward.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." +
               ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
      }
    } catch (Exception e) { /* Fallback unten über die Netzwerkschnittstellen */ }
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress ad : Collections.list(ni.getInetAddresses())) {
          // Accepts only non-loopback, private-range IPv4 addresses; the first one in interface
          // order wins.
          if (ad instanceof Inet4Address && !ad.isLoopbackAddress()
              && ad.isSiteLocalAddress()) {
            return ad.getHostAddress();
          }
        }
      }
    } catch (Exception e) { /* kein Netzwerk */ }
    // Null makes suche report that no Wi-Fi was found.
    return null;
  }

  /** Fragt die ganze eigene /24 parallel auf den Ports 8420 und 8422 ab. */
  void suche(final TextView status, final LinearLayout treffer, final Button knopf) {
    final String ip = eigeneIp();
    if (ip == null) {
      status.setText(localize("Kein WLAN gefunden.", "No Wi-Fi found."));
      return;
    }
    // Disabled during a scan so that scans cannot overlap; it is re-enabled once the pool
    // finishes.
    knopf.setEnabled(false);
    treffer.removeAllViews();
    status.setText(localize("Suche im Netz ", "Searching ") +
      ip.substring(0, ip.lastIndexOf('.')) + ".x …");
    new Thread(new Runnable() { public void run() {
      // Keeps the trailing dot, so appending a host number yields a full address.
      final String basis = ip.substring(0, ip.lastIndexOf('.') + 1);
      // Synchronized because pool threads add to it concurrently.
      final List<String> gefunden = Collections.synchronizedList(new ArrayList<String>());
      // Erster Durchlauf über alle Hosts auf Port 8420, zweiter auf Port 8422.
      ExecutorService pool = Executors.newFixedThreadPool(48);
      for (int host = 1; host <= 508; host++) {
        // (host - 1) % 254 + 1 keeps 1..254 unchanged and maps 255..508 back onto 1..254; host 300
        // gives 299 % 254 + 1 = 46, probed on port 8422.
        final String h = basis + ((host - 1) % 254 + 1);
        final String url = "http://" + h + (host <= 254 ? ":8420" : ":8422");
        pool.execute(new Runnable() { public void run() {
          if (istServer(url, 1200)) {
            gefunden.add(url);
            // Each hit appears as a button as soon as it answers, in completion order.
            mainHandler.post(new Runnable() { public void run() { treffer(treffer, url); }});
          }
        }});
      }
      pool.shutdown();
      // Waits at most 40 seconds; the final message reflects whatever hits have arrived by then.
      try { pool.awaitTermination(40, TimeUnit.SECONDS); } catch (InterruptedException e) { /* egal */ }
      mainHandler.post(new Runnable() { public void run() {
        knopf.setEnabled(true);
        status.setText(gefunden.isEmpty()
          ? localize("Nichts gefunden. Läuft GLX Media auf dem Fernseher? " +
                     "Sonst Adresse eintippen.",
                     "Nothing found. Is GLX Media running on the TV? " +
                     "Otherwise type the address.")
          : localize("Gefunden – antippen zum Verbinden:", "Found – tap to connect:"));
      }});
    }}).start();
  }

  void treffer(LinearLayout treffer, final String url) {
    Button b = makeButton("📺 " + url.replace("http://", ""), false);
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { openRemote(url); }
    });
    treffer.addView(b);
  }

  // ── Fernbedienung laden ────────────────────────────────────────────
  void openRemote(String server) {
    // Saved before loading, so onReceivedError and the next start both see this address.
    einst.edit().putString("server", server).apply();
    web = new WebView(this);
    web.setBackgroundColor(colorBackground);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Lets the page start media without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    // Fixed at 100 so the system font scale does not change the page layout.
    s.setTextZoom(100);
    // The page reaches the Bruecke methods as window.GLXRemoteApp.
    web.addJavascriptInterface(new Bruecke(), "GLXRemoteApp");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only a failed main-frame load returns to setup; failed subresources are ignored.
        if (req.isForMainFrame()) {
          einrichtung(localize("Server nicht erreichbar: ", "Server not reachable: ") +
                      einst.getString("server", ""));
        }
      }
    });
    // The remote interface is served under /remote/ of the base URL.
    web.loadUrl(server + "/remote/");
    setContentView(web);
  }

  @Override
  public void onBackPressed() {
    if (web != null) {
      // Erst in der Remote versuchen, einen offenen Dialog zu schließen.
      web.evaluateJavascript(
        "(function(){var d=document.getElementById('dialog');"
        + "if(d&&!d.hidden){d.hidden=true;return 1}return 0})()",
        new ValueCallback<String>() { public void onReceiveValue(String r) {
          // With no dialog closed, the task moves to the background instead of finishing, so the
          // loaded remote stays alive.
          if (!"1".equals(r)) moveTaskToBack(true);
        }});
    } else {
      // On the setup screen, back behaves as usual.
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    // Releases the WebView if the remote is still open.
    if (web != null) web.destroy();
    super.onDestroy();
  }

  /** Brücke für das JavaScript der Remote-Seite (GLXRemoteApp). */
  class Bruecke {
    /**
     * Called by the page on a WebView background thread, so the screen switch is posted to the
     * main thread.
     */
    @JavascriptInterface
    public void serverWechseln() {
      mainHandler.post(new Runnable() { public void run() { einrichtung(null); }});
    }

    @JavascriptInterface
    public void vibrieren(int ms) {
      try {
        Vibrator buzzer = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (buzzer == null) return;
        // Clamps the duration to 5..200 ms: 1000 becomes 200 and 0 becomes 5.
        int dauer = Math.max(5, Math.min(ms, 200));
        // VibrationEffect exists from API 26; older systems use the plain duration overload.
        if (Build.VERSION.SDK_INT >= 26) {
          buzzer.vibrate(VibrationEffect.createOneShot(dauer,
            VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
          buzzer.vibrate(dauer);
        }
      } catch (Exception e) { /* kein Vibrator, egal */ }
    }

    /** Version dieses Handy-Builds. */
    @JavascriptInterface
    public String version() {
      // Lets the page read this build's version from BuildInfo.
      return BuildInfo.VERSION;
    }
  }
}
