/*
 * Robolectric tests of MainActivity's start. With no saved settings, a dialog asks for a device id
 * and server URL, checks the device against the server's /api/device, and saves deviceId and
 * urlServeur in the default SharedPreferences only on success. With settings saved, the activity
 * loads the URL in its WebView straight away. The other tests drive the WebViewClient callbacks,
 * the no-network retry and the log view. serve starts a JDK HttpServer whose handler runs on its
 * own thread, records each request and answers with the shared status field. The static helpers
 * are also used by JSBridgeTest and Launcher.
 */
package com.elmenix.geolys.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only compared with what the shadow WebView recorded; no server is started for it.
     */
    static final String URL = "http://127.0.0.1:8080/kiosk";

    private HttpServer server;
    private MainActivity activity;
    /**
     * Volatile because the server thread reads it while the test thread may change it between
     * requests.
     */
    private volatile int status;
    /**
     * The server thread appends while the test thread reads, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the activity unconfigured, with a server on loopback that answers {@link #status}; returns its URL. */
    private String serve(int answer) throws IOException {
        status = answer;
        // Port 0 lets the system pick a free port, which the return line reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records e.g. "/api/device pad-1"; a request without the DeviceId header records
            // "null" as the id.
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("DeviceId"));
            // Length -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Built after the server is up; the activity starts unconfigured because Robolectric gives
        // each test empty preferences.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MainActivity startConfigured(String deviceId) {
        // apply updates the in-memory preferences at once, so the activity built next already
        // reads both values and skips the dialog.
        prefs().edit().putString("urlServeur", URL).putString("deviceId", deviceId).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    static Dialog configure(String deviceId, String url) {
        // Assumes the latest dialog is the configuration dialog, i.e. the activity started
        // unconfigured.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_id)).setText(deviceId);
        ((EditText) dialog.findViewById(R.id.input_server)).setText(url);
        dialog.findViewById(R.id.button_create_configuration).performClick();
        return dialog;
    }

    /** Waits for the server's answer to reach the dialog, which the button left unchanged: it doesn't wait for the server. */
    static Dialog answered(Dialog dialog) throws InterruptedException {
        // Right after the click the dialog is still open with no error, which shows the click did
        // not wait for the server.
        assertTrue(dialog.isShowing());
        assertNull(errorLine(dialog));
        // Polls at most 200 times at 25 ms, about 5 s. It stops when the dialog closes on success
        // or an error line appears on failure. Each pass runs main-looper tasks already due, which
        // is how the server's answer reaches the dialog. On timeout it returns anyway and the
        // caller's asserts fail.
        for (int i = 0; i < 200 && dialog.isShowing() && errorLine(dialog) == null; i++) {
            Thread.sleep(25);
            idle(Duration.ZERO);
        }
        return dialog;
    }

    private static void idle(Duration duration) {
        // Robolectric's paused main looper runs only tasks due within the duration; ZERO runs
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String errorLine(Dialog dialog) {
        TextView error = dialog.findViewById(R.id.configuration_error);
        // Hidden or gone error text counts as no error.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void startShowsConfigurationDialogWhoseFieldsAreRequired() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(errorLine(dialog));

        // Each empty field gets the configuration_empty_field error while the other is filled, and
        // the dialog stays open.
        configure("", URL);
        assertEquals(string(R.string.configuration_empty_field), ((EditText) dialog.findViewById(R.id.input_id)).getError());
        configure("pad-1", "");
        assertEquals(string(R.string.configuration_empty_field), ((EditText) dialog.findViewById(R.id.input_server)).getError());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void knownDeviceIsSavedAndTheWebViewLoadsTheServer() throws Exception {
        // The trailing slash checks that the exact typed URL is saved and loaded, while the
        // recorded path stays "/api/device" with no doubled slash.
        String url = serve(200) + "/";
        Dialog dialog = answered(configure("pad-1", url));
        // Exactly one request, carrying the typed id in the DeviceId header.
        assertEquals(List.of("/api/device pad-1"), requests);
        assertEquals("pad-1", prefs().getString("deviceId", null));
        assertEquals(url, prefs().getString("urlServeur", null));
        assertFalse(dialog.isShowing());
        assertTrue(((WebView) activity.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getJavascriptInterface("jsbridge") instanceof JSBridge);
        assertEquals(url, webView(activity).getLastLoadedUrl());
    }

    @Test
    public void refusedDeviceOrFailingServerShowsAnErrorAndSavesNothing() throws Exception {
        String url = serve(403);
        // 403 gives the refused-device message; 500, 404 and a stopped server all give
        // configuration_error_server.
        assertEquals(string(R.string.configuration_error), errorLine(answered(configure("pad-2", url))));
        // Changed on the running server; the next request reads it.
        status = 500;
        assertEquals(string(R.string.configuration_error_server), errorLine(answered(configure("pad-2", url))));
        status = 404;
        assertEquals(string(R.string.configuration_error_server), errorLine(answered(configure("pad-2", url))));
        server.stop(0);
        assertEquals(string(R.string.configuration_error_server), errorLine(answered(configure("pad-2", url))));
        // Three entries, not four: the request to the stopped server never arrived.
        assertEquals(List.of("/api/device pad-2", "/api/device pad-2", "/api/device pad-2"), requests);
        // No failure saved anything.
        assertFalse(prefs().contains("urlServeur"));
    }

    @Test
    public void startWhenConfiguredLoadsTheSavedUrlWithoutDialog() {
        MainActivity activity = startConfigured("pad-1");
        // No dialog was shown since the start of this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(URL, webView(activity).getLastLoadedUrl());
        WebView webView = activity.findViewById(R.id.webview);
        // A link under the saved URL stays in the WebView (false); one to another host is
        // intercepted (true).
        assertFalse(webView(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/kiosk/next"));
        assertTrue(webView(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/"));
    }

    @Test
    public void splashScreenFadesOutOnceTheFirstPageHasLoaded() {
        MainActivity activity = startConfigured("pad-1");
        View splash = activity.findViewById(R.id.splashscreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        webView(activity).getWebViewClient().onPageFinished(activity.findViewById(R.id.webview), URL);
        // Two seconds of looper time let the fade-out finish, after which the splash is GONE
        // rather than just transparent.
        idle(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void pageLoadErrorShowsDialogWhoseButtonLoadsTheUrlAgain() {
        MainActivity activity = startConfigured("pad-1");
        WebView webView = activity.findViewById(R.id.webview);
        WebResourceError error = new WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        webView(activity).getWebViewClient().onReceivedError(webView, request(false), error);
        // An error on a subresource shows no dialog; only the main frame's error does.
        assertNull(ShadowDialog.getLatestDialog());
        webView(activity).getWebViewClient().onReceivedError(webView, request(true), error);
        // Loading another page first means the later assert proves the button itself loaded the
        // URL again.
        webView.loadUrl("about:blank");
        assertRetryButtonLoadsTheUrl(activity);
    }

    private static WebResourceRequest request(boolean forMainFrame) {
        // Every method call on the proxy returns forMainFrame, so only boolean methods such as
        // isForMainFrame may be used on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
    }

    private static void assertRetryButtonLoadsTheUrl(MainActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.errordialog_button), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the click posted before checking the dialog and the load.
        idle(Duration.ZERO);
        assertFalse(dialog.isShowing());
        assertEquals(URL, webView(activity).getLastLoadedUrl());
    }

    @Test
    public void noNetworkRetriesEveryThreeSecondsThenShowsDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = startConfigured("pad-1");
        // No dialog within 6 s of looper time, yet one by 9 s, and no URL was loaded while
        // offline.
        idle(Duration.ofSeconds(6));
        assertNull(ShadowDialog.getLatestDialog());
        idle(Duration.ofSeconds(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.errordialog_networkunavaiable),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(webView(activity).getLastLoadedUrl());

        // The network must be back before the retry button is pressed, or the reload would fail
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertRetryButtonLoadsTheUrl(activity);
    }

    @Test
    public void logViewShowsWhatTheAppLogs() {
        MainActivity activity = startConfigured("pad-1");
        String log = ((TextView) activity.findViewById(R.id.log)).getText().toString();
        // The log view shows the model line and the URL load that the activity logs at start.
        assertTrue(log, log.contains("MODEL : "));
        assertTrue(log, log.contains("Loading url to webview : " + URL));
    }
}
