package de.velvitia.mediaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HauptTest {

  static final String SERVER = "http://127.0.0.1:8420";

  /**
   * Each server started by stub, kept so stubsStoppen can close it; otherwise the next test's stub
   * could not bind the same port.
   */
  final List<HttpServer> stubs = new ArrayList<>();

  /** Points the phone's Wi-Fi at 127.0.0.1, so that every scan probes loopback alone. */
  @Before
  public void wlanAufLoopback() throws Exception {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    Context app = RuntimeEnvironment.getApplication();
    // The app's WifiManager shadow now reports this address, from which the scan takes its range,
    // shown as "Searching 127.0.0.x …".
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
  }

  @After
  public void stubsStoppen() {
    for (HttpServer s : stubs) s.stop(0);
  }

  /** Starts the media server stand-in of stubs/ (MediaServer, default package). */
  void stub(String address, int port) throws Exception {
    // Reflection is needed because MediaServer sits in the default package, which a named package
    // cannot import; setAccessible opens its package-private start.
    Method start = Class.forName("MediaServer").getDeclaredMethod("start", String.class, int.class);
    start.setAccessible(true);
    // The receiver is null because start is static.
    stubs.add((HttpServer) start.invoke(null, address, port));
  }

  /** Creates the activity as the launcher does: from the manifest's launch intent. */
  @SuppressWarnings("unchecked")
  static ActivityController<Haupt> starten() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<?> activity = Class.forName(launch.getComponent().getClassName());
    // setup runs create, start and resume, so the views exist and any first scan has begun when
    // this returns.
    return Robolectric.buildActivity((Class<Haupt>) activity, launch).setup();
  }

  static void merken(String server) {
    // commit writes synchronously, so the value is in place before starten creates the activity;
    // the key is the one tests later read back through einst.
    RuntimeEnvironment.getApplication().getSharedPreferences("glxremote", Context.MODE_PRIVATE)
      .edit().putString("server", server).commit();
  }

  /** Runs the main looper until the condition holds; fails after 30 s. */
  static void warten(BooleanSupplier bedingung) throws InterruptedException {
    // 1500 rounds of 20 ms sleep give about 30 s. idle runs tasks posted to the paused main
    // looper, such as scan results from background threads, before each check of the condition.
    for (int i = 0; i < 1500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (bedingung.getAsBoolean()) return;
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  /**
   * Depth-first and pre-order, so results follow screen order; Button and EditText are TextViews
   * and are collected too.
   */
  static List<TextView> texte(View v, List<TextView> alle) {
    if (v instanceof TextView) alle.add((TextView) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texte(((ViewGroup) v).getChildAt(i), alle);
    }
    return alle;
  }

  /**
   * Returns the first TextView whose text starts with beginn, or null when none does.
   */
  static TextView text(Haupt a, String beginn) {
    for (TextView t : texte(a.getWindow().getDecorView(), new ArrayList<>())) {
      if (t.getText().toString().startsWith(beginn)) return t;
    }
    return null;
  }

  /**
   * The first EditText in the tree, which is the setup screen's address field.
   */
  static EditText feld(Haupt a) {
    for (TextView t : texte(a.getWindow().getDecorView(), new ArrayList<>())) {
      if (t instanceof EditText) return (EditText) t;
    }
    return null;
  }

  /** Waits until the scan that the setup screen runs has ended. */
  static void sucheAbwarten(Haupt a) throws InterruptedException {
    // The search button is disabled while a scan runs and enabled again when it ends.
    warten(() -> text(a, "🔍").isEnabled());
  }

  static Haupt.Bruecke bruecke(Haupt a) {
    return (Haupt.Bruecke) shadowOf(a.web).getJavascriptInterface("GLXRemoteApp");
  }

  /**
   * Every method of the proxy returns hauptseite, so isForMainFrame reports whether the failed
   * request was the main page.
   */
  static WebResourceRequest anfrage(boolean hauptseite) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> hauptseite);
  }

  @Test
  public void ersterStartZeigtEinrichtungUndSuchtSelbst() throws Exception {
    stub("127.0.0.1", 8420);
    Haupt a = starten().get();
    // A null web means the setup screen is shown instead of the remote.
    assertNull(a.web);
    assertNotNull(text(a, "GLX Media Remote"));
    assertNotNull(text(a, "Remote for GLX Media."));
    assertNotNull(text(a, "Or type the address (e.g. 192.168.178.40:8420):"));
    assertEquals("192.168.178.40:8420", feld(a).getHint().toString());
    assertNotNull(text(a, "✓ Connect"));
    sucheAbwarten(a);
    assertNotNull(text(a, "Found – tap to connect:"));
    // Each server found becomes a button labelled with its host and port.
    assertTrue(text(a, "📺 127.0.0.1:8420") instanceof Button);
  }

  @Test
  public void gemerkterServerOeffnetRemoteSofort() throws Exception {
    merken(SERVER);
    Haupt a = starten().get();
    assertEquals(SERVER + "/remote/", shadowOf(a.web).getLastLoadedUrl());
    assertSame(a.web, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    WebSettings s = a.web.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    assertEquals(100, s.getTextZoom());
    assertFalse(s.getMediaPlaybackRequiresUserGesture());
    assertNotNull(bruecke(a));
  }

  @Test
  public void getippteAdresseWirdGeprueftGeoeffnetUndGemerkt() throws Exception {
    stub("127.0.0.1", 8420);
    Haupt a = starten().get();
    sucheAbwarten(a);
    // Spaces, a trailing slash and the missing scheme and port must all be normalized, giving
    // SERVER.
    feld(a).setText(" 127.0.0.1/ ");
    text(a, "✓ Connect").performClick();
    // The status appears at once on click, before the background check finishes.
    assertNotNull(text(a, "Checking " + SERVER + " …"));
    warten(() -> a.web != null);
    assertEquals(SERVER + "/remote/", shadowOf(a.web).getLastLoadedUrl());
    // The address is stored only after the check succeeds.
    assertEquals(SERVER, a.einst.getString("server", null));
  }

  @Test
  public void ohneServerMeldenSucheUndPruefungDasUndLeeresFeldTutNichts() throws Exception {
    Haupt a = starten().get();
    sucheAbwarten(a);
    assertNotNull(text(a, "Nothing found. Is GLX Media running on the TV?"));
    // With an empty field the click changes nothing, so the scan's message stays.
    text(a, "✓ Connect").performClick();
    assertNotNull(text(a, "Nothing found."));
    feld(a).setText("http://127.0.0.1:1//");
    text(a, "✓ Connect").performClick();
    assertNotNull(text(a, "Checking http://127.0.0.1:1 …"));
    warten(() -> text(a, "No GLX Media answers at this address.") != null);
    assertNull(a.web);
    assertNull(a.einst.getString("server", null));
  }

  @Test
  public void sucheFindetServerAufBeidenPortsUndTippenOeffnet() throws Exception {
    stub("127.0.0.1", 8420);
    stub("127.0.0.254", 8422);
    Haupt a = starten().get();
    sucheAbwarten(a);
    TextView knopf = text(a, "🔍");
    knopf.performClick();
    assertFalse(knopf.isEnabled());
    // A new scan clears the earlier result buttons before it starts.
    assertNull(text(a, "📺"));
    assertNotNull(text(a, "Searching 127.0.0.x …"));
    sucheAbwarten(a);
    assertNotNull(text(a, "Found – tap to connect:"));
    assertNotNull(text(a, "📺 127.0.0.1:8420"));
    text(a, "📺 127.0.0.254:8422").performClick();
    assertEquals("http://127.0.0.254:8422/remote/", shadowOf(a.web).getLastLoadedUrl());
    assertEquals("http://127.0.0.254:8422", a.einst.getString("server", null));
  }

  @Test
  public void ladefehlerDerHauptseiteFuehrtZurEinrichtung() throws Exception {
    merken(SERVER);
    Haupt a = starten().get();
    WebView web = a.web;
    // An error on a subresource leaves the remote open; only a main-page error returns to setup.
    shadowOf(web).getWebViewClient().onReceivedError(web, anfrage(false), null);
    assertSame(web, a.web);
    shadowOf(web).getWebViewClient().onReceivedError(web, anfrage(true), null);
    assertNull(a.web);
    assertTrue(shadowOf(web).wasDestroyCalled());
    TextView hinweis = text(a, "Server not reachable: " + SERVER);
    // The failure hint is shown in light red, and the field is prefilled with host and port,
    // without the scheme.
    assertEquals(Color.rgb(255, 120, 120), hinweis.getCurrentTextColor());
    assertEquals("127.0.0.1:8420", feld(a).getText().toString());
    assertTrue(text(a, "🔍").isEnabled());
  }

  @Test
  public void seiteWechseltDenServer() throws Exception {
    merken(SERVER);
    Haupt a = starten().get();
    bruecke(a).serverWechseln();
    // Lets any work the bridge call queued on the main looper run before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(a.web);
    assertEquals("127.0.0.1:8420", feld(a).getText().toString());
    assertTrue(text(a, "🔍").isEnabled());
  }

  @Test
  public void seiteLaesstVibrierenZwischen5Und200Ms() throws Exception {
    merken(SERVER);
    Haupt a = starten().get();
    Vibrator buzzer = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
    // The duration is clamped: 1000 becomes 200 and 0 becomes 5.
    bruecke(a).vibrieren(1000);
    assertEquals(200, shadowOf(buzzer).getMilliseconds());
    bruecke(a).vibrieren(0);
    assertEquals(5, shadowOf(buzzer).getMilliseconds());
  }

  @Test
  public void seiteErfaehrtDieVersion() throws Exception {
    merken(SERVER);
    assertEquals(BuildInfo.VERSION, bruecke(starten().get()).version());
  }

  @Test
  public void zurueckSchliesstErstDenDialogDannGehtDieAppNachHinten() throws Exception {
    merken(SERVER);
    Haupt a = starten().get();
    a.onBackPressed();
    // Back first asks the page whether its dialog is open; the callback's "1" means the page
    // handled it, so the app stays in front.
    assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("getElementById('dialog')"));
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(shadowOf(a).isTaskMovedToBack());
    a.onBackPressed();
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    // With "0" the task moves to the back instead of finishing, so the WebView and its page
    // survive.
    assertTrue(shadowOf(a).isTaskMovedToBack());
    assertNotNull(a.web);
    assertFalse(a.isFinishing());
  }

  @Test
  public void zurueckAufDerEinrichtungBeendet() throws Exception {
    Haupt a = starten().get();
    sucheAbwarten(a);
    a.onBackPressed();
    // On the setup screen, back finishes the activity.
    assertTrue(a.isFinishing());
  }

  @Test
  public void beimBeendenWirdDieWebViewFreigegeben() throws Exception {
    merken(SERVER);
    ActivityController<Haupt> c = starten();
    WebView web = c.get().web;
    // Destroying the activity must also destroy its WebView.
    c.destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  @Config(qualifiers = "de")
  public void deutscheTexteUnterDeutscherSprache() throws Exception {
    Haupt a = starten().get();
    sucheAbwarten(a);
    assertNotNull(text(a, "Fernbedienung für GLX Media."));
    assertNotNull(text(a, "🔍 Im Heimnetz suchen"));
    assertNotNull(text(a, "✓ Verbinden"));
    assertNotNull(text(a, "Nichts gefunden."));
  }

  @Test
  public void istServerVerlangt200UndJson() throws Exception {
    stub("127.0.0.1", 8420);
    // istServer accepts only a 200 answer with JSON from /api/status below the given base address.
    assertTrue(Haupt.istServer(SERVER, 1000));
    // A path in front of /api/status makes the stand-in answer 404.
    assertFalse(Haupt.istServer(SERVER + "/x", 1000));
    // Behind '#' the /api/status is no part of the request: the stand-in's remote page, 200
    // without JSON, answers.
    assertFalse(Haupt.istServer(SERVER + "/remote/#", 1000));
  }
}
