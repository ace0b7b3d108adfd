/*
 * Runs a full-screen WebView that loads a configured server URL and gives its pages JSBridge.
 * Saved preferences decide the start. With a stored server URL it goes straight to setupWebview.
 * Otherwise a blocking dialog collects an id and a server, checks them with a GET to api/device on
 * a background thread, and saves them only when the server answers 200. loadUrl retries while the
 * network is down and shows error dialogs, and the splash image fades after the first finished
 * page.
 */
package com.elmenix.geolys.pad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "Webview";

    /**
     * These are preference keys. The device id key is the same string that JSBridge.getDeviceId
     * reads, so the page sees the id saved here.
     */
    private final String SERVERURL_KEY = "urlServeur";
    private final String DEVICEID_KEY = "deviceId";
    private final String AUTH_ENDPOINT = "api/device";

    private WebView mWebview;
    private ImageView mSplashscreen;
    /**
     * Static, so it can be read without the instance. init fills it from preferences, and the
     * dialog fills it from the input before the server has answered.
     */
    public static String deviceId;
    private String urlServeur;
    private SharedPreferences prefs;
    private TextView mLog;
    /**
     * Cleared by the first onPageFinished, so the splash fade runs once per activity instance.
     */
    private Boolean firstLaunch = true;

    /**
     * Counts the delayed network checks over this activity's life and is reset only in onCreate.
     * Once it reaches networkMaxTry, each later failed check shows the dialog and makes no more
     * quiet retries.
     */
    private int networkTry = 0;
    private final int networkMaxTry = 3;

    /**
     * loadUrl sets this to false when it finds no network and to true when it loads or retries.
     * The delayed check reads it.
     */
    private boolean isServerAvailable = false;

    private final String FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/geolys.properties";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        setContentView(R.layout.activity_main);

        // Allowing everything on the UI thread lets socket work run there without a StrictMode
        // violation, such as the SICPClient call that onPause makes.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mWebview = findViewById(R.id.webview);
        mSplashscreen = findViewById(R.id.splashscreen);
        mLog = findViewById(R.id.log);
        // Must run before any Utils.log call, including the one just below, because log uses the
        // stored activity.
        Utils.setContainer(this, mLog);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        networkTry = 0;

        Utils.log("MODEL : " + Build.MODEL);
        init();
    }

    /**
     * A saved server URL counts as a finished configuration, and the device id is read next to it.
     */
    private void init() {
        if(prefs.contains(SERVERURL_KEY)) {
            urlServeur = prefs.getString(SERVERURL_KEY, "");
            deviceId = prefs.getString(DEVICEID_KEY, "");
            setupWebview();
        } else {
            showConfigurationDialog();
        }
    }

    public void showConfigurationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable and with no dismiss button, so the dialog closes only after the server
        // accepts a configuration.
        builder.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.layout_configuration, null);

        builder.setView(view);

            final AlertDialog alert = builder.create();

            final EditText inputIdentifiant = view.findViewById(R.id.input_id);
            final EditText inputServer = view.findViewById(R.id.input_server);
            final TextView error = view.findViewById(R.id.configuration_error);
            Button buttonCreate = view.findViewById(R.id.button_create_configuration);

        buttonCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the error from the last attempt before a new one starts.
                    error.setVisibility(View.INVISIBLE);

                    // The fields are checked in order, and only the first empty one is flagged.
                    if (TextUtils.isEmpty(inputIdentifiant.getText().toString())) {
                        inputIdentifiant.setError(getString(R.string.configuration_empty_field));
                    } else if (TextUtils.isEmpty(inputServer.getText().toString())) {
                        inputServer.setError(getString(R.string.configuration_empty_field));
                    } else {
                        inputIdentifiant.setError(null);
                        inputServer.setError(null);

                        final String urlServer = inputServer.getText().toString();
                        // The static id takes the typed value before the server answers, so it
                        // keeps that value even if the check fails.
                        deviceId = inputIdentifiant.getText().toString();


                        // The callbacks arrive on the negotiation thread, so each one moves to the
                        // UI thread before it touches views, preferences or the WebView.
                        negotiateServerConnexion(urlServer, deviceId,  new OnServerNegotiation() {
                            @Override
                            public void onServerNegotationOk() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "Configuration OK, saving");

                                        urlServeur = urlServer;
                                        // Preferences are written only after a 200 answer, so a
                                        // failed check leaves the app unconfigured and the dialog
                                        // appears again on the next launch.
                                        prefs.edit().putString(SERVERURL_KEY, urlServer).apply();

                                        prefs.edit().putString(DEVICEID_KEY, deviceId).apply();

                                        setupWebview();

                                        if (alert != null && alert.isShowing()) {
                                            alert.dismiss();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onServerNegotationError() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "Configuration Error");
                                        error.setText(R.string.configuration_error);
                                        error.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void onServerNotAvailable() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "Configuration Error Not Available");
                                        error.setText(R.string.configuration_error_server);
                                        error.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                    }
                }
            });

            if (alert != null && !alert.isShowing()) {
                alert.show();
            }
    }

    /**
     * Shown when the main page fails to load. Its button reruns loadUrl, so the network check is
     * part of each retry.
     */
    private void showNetworkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.alert_dialog);
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.errordialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadUrl();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebview() {
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setSaveFormData(false);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setDefaultTextEncodingName("utf-8");
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setSupportZoom(true);
        // With no caching, every load is fetched from the server.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Page scripts reach JSBridge as the global object jsbridge, and only its
        // @JavascriptInterface methods can be called.
        mWebview.addJavascriptInterface(new JSBridge(this), "jsbridge");

        mWebview.setLongClickable(true);
        // Returning false leaves long presses to the WebView's default handling.
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The error text is logged only from API 23 upward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Utils.log(error.getDescription().toString());
                }
                // Failures of sub-resources, such as images, are only logged and do not open the
                // retry dialog.
                if (request.isForMainFrame()) {
                    showNetworkErrorDialog();
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(urlServeur).getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs only on the first finished page. The splash fades over 1000 ms and then
                // leaves the layout, so reloads do not touch it again.
                if (firstLaunch) {
                    firstLaunch = false;
                    mSplashscreen.animate()
                    .alpha(0f)
                    .setDuration(1000)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mSplashscreen.setVisibility(View.GONE);
                        }
                    })
                    .start();

                }
            }
        });
        mWebview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg)
            {
                // Each console message goes both to the on-screen log and to logcat, and returning
                // true marks it as handled.
                Utils.log(cmsg.message());
                Log.d(TAG, cmsg.messageLevel() + " : " + cmsg.message() + " :: line " + cmsg.lineNumber() );
                return true;
            }
        });



        loadUrl();
    }

    /**
     * Loads the server URL at once when a network is active. Otherwise it checks again after 3
     * seconds, and the counter decides between another quiet retry and an error dialog.
     */
    private void loadUrl() {
        if(!isNetworkAvailable()) {
            isServerAvailable = false;
            Utils.log("Network not available, retry after 3s");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    networkTry++;
                    // Trace: the first two failed checks move networkTry to 1 and 2 and retry
                    // quietly. The third moves it to 3 and shows the dialog, and each later retry
                    // that still finds no network shows the dialog again after 3 s.
                    if(networkTry >= networkMaxTry && !isServerAvailable) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.errordialog_title);
                        builder.setMessage(R.string.errordialog_networkunavaiable);
                        builder.setNeutralButton(R.string.errordialog_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadUrl();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Below the limit it retries quietly, and loadUrl sets the flag back to
                        // false if the network is still down.
                        isServerAvailable = true;
                        loadUrl();
                    }

                }
            }, 3000);
        } else {
            isServerAvailable = true;
            Utils.log("Loading url to webview : " + urlServeur);
            mWebview.loadUrl(urlServeur);
        }
    }

    /**
     * Returns false when the connectivity service is missing or no network is active. A network
     * that is still connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /** Asks the server on a thread of its own; the answer comes to onServerNegotiation on that thread. */
    private void negotiateServerConnexion(final String url, final String deviceId, final OnServerNegotiation onServerNegotiation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String endpoint;
                    if(url.endsWith("/")) {
                        endpoint = url.concat(AUTH_ENDPOINT);
                    } else {
                        endpoint = url.concat("/").concat(AUTH_ENDPOINT);
                    }

                    // The prefix picks the connection class, and both paths map status codes the
                    // same way.
                    if(endpoint.startsWith("https://")) {
                        negotiateHTTPS(endpoint, deviceId, onServerNegotiation);
                    } else {
                        negotiateHTTP(endpoint, deviceId, onServerNegotiation);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onServerNegotiation.onServerNotAvailable();
                }
            }
        }).start();
    }

    /**
     * Sends a GET with the id in a DeviceId header. A 200 means the check passed, 401 or 403 means
     * the id was refused, and 500 or any other code means not available. The position of default
     * in the switch does not matter, so it still excludes 401 and 403. The callback runs on the
     * calling thread before the connection is closed.
     */
    private void negotiateHTTP(String endpoint, String deviceId, OnServerNegotiation onServerNegotiation) throws IOException {
        URL url = new URL(endpoint);
        HttpURLConnection connect = (HttpURLConnection) url.openConnection();
        connect.setRequestProperty("DeviceId", deviceId);
        connect.setRequestMethod("GET");
        connect.connect();

        switch (connect.getResponseCode()) {
            case 200:
                onServerNegotiation.onServerNegotationOk();
                break;
            case 500:
            default:
                onServerNegotiation.onServerNotAvailable();
                break;
            case 401:
            case 403:
                onServerNegotiation.onServerNegotationError();
                break;
        }
        connect.disconnect();
    }

    /**
     * Makes the same request with the same status mapping as negotiateHTTP, over an
     * HttpsURLConnection.
     */
    private void negotiateHTTPS(String endpoint, String deviceId, OnServerNegotiation onServerNegotiation) throws IOException {
        URL url = new URL(endpoint);
        HttpsURLConnection connect = (HttpsURLConnection) url.openConnection();
        connect.setRequestProperty("DeviceId", deviceId);
        connect.setRequestMethod("GET");
        connect.connect();

        switch (connect.getResponseCode()) {
            case 200:
                onServerNegotiation.onServerNegotationOk();
                break;
            case 500:
            default:
                onServerNegotiation.onServerNotAvailable();
                break;
            case 401:
            case 403:
                onServerNegotiation.onServerNegotationError();
                break;
        }
        connect.disconnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only when the activity is finishing, not on every pause, so a brief pause leaves the
        // strip lit.
        if (isFinishing()) {
            SICPClient.switchLightsOff();
        }

    }
}
