/*
 * Hosts a full-screen WebView page whose address comes from a string resource, and lays a native
 * ExoPlayer layer over it that the page's JavaScript drives through the "AndroidPlayer" bridge.
 * The page calls play or playAt with a stream URL and an on-page rectangle; the activity keeps
 * these in the nativeCurrent fields so startNativePlayback can rebuild the media item on each
 * retry. Player errors go to scheduleNativeRetry, which replays after a growing, jittered delay up
 * to four times, and a READY state schedules the retry counter's reset a minute later. Back
 * presses, double taps and the expand button move the layer between its page rectangle and full
 * screen, while onStop stops the player and onStart prepares it again.
 */
package br.com.alnomex.player;

import android.app.Activity;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.Random;

public class MainActivity extends Activity {
    /**
     * Delay before the first retry; each later retry multiplies it by NATIVE_RETRY_BACKOFF once
     * per earlier retry, and the result is capped at NATIVE_RETRY_MAX_MS before jitter.
     */
    private static final long NATIVE_RETRY_BASE_MS = 9000;
    private static final long NATIVE_RETRY_MAX_MS = 45000;
    /**
     * Once nativeRetryCount reaches this, errors show the failure text; the count returns to zero
     * on a new play request or through the reset runnable.
     */
    private static final int NATIVE_RETRY_LIMIT = 4;
    private static final long NATIVE_RETRY_RESET_MS = 60000;
    private static final double NATIVE_RETRY_BACKOFF = 1.65;
    /**
     * The random factor ends up in the range [0.65, 1.35), so delays of equal retries spread
     * apart.
     */
    private static final double NATIVE_RETRY_JITTER = 0.35;

    private WebView webView;
    private FrameLayout root;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout nativePlayerLayer;
    private PlayerView nativePlayerView;
    private ExoPlayer exoPlayer;
    private TextView nativePlayerStatus;
    private TextView nativeExpandButton;
    /**
     * Copy of the last rectangle passed to applyNativePlayerBounds; full screen never overwrites
     * it, so leaving full screen can restore it.
     */
    private FrameLayout.LayoutParams nativePreviewLayout;
    /**
     * Last requested stream and rectangle; hideNativePlayer nulls the URL, which makes
     * startNativePlayback and scheduleNativeRetry return early.
     */
    private String nativeCurrentUrl;
    private String nativeCurrentTitle;
    private String nativeCurrentMimeType;
    private int nativeCurrentX;
    private int nativeCurrentY;
    private int nativeCurrentWidth;
    private int nativeCurrentHeight;
    private Handler mainHandler;
    /**
     * Non-null only while a retry is posted and has not yet run, which onStop reads to decide
     * whether to resume.
     */
    private Runnable nativeRetryRunnable;
    private Runnable nativeRetryResetRunnable;
    private final Random retryRandom = new Random();
    private int nativeRetryCount;
    private boolean nativePlayerFullscreen;
    /**
     * Written in onStop and consumed once in onStart.
     */
    private boolean nativeResumeOnStart;
    /**
     * Zero after a completed double tap, so a third quick tap starts a new pair instead of
     * toggling again.
     */
    private long lastNativePlayerTapAt;
    private long nativeCurrentStartPositionMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        mainHandler = new Handler(Looper.getMainLooper());

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // Offline, the method returns before setupWebView, so webView, exoPlayer and
        // nativePlayerLayer stay null; the back and lifecycle methods check for that.
        if (!hasNetwork()) {
            showOfflineState();
            return;
        }

        setupWebView();
        webView.loadUrl(getString(R.string.player_url));
    }

    private void setupWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);
        // Page scripts reach AndroidPlayerBridge through this global name; WebView calls its
        // methods off the UI thread, so each one posts its work with runOnUiThread.
        webView.addJavascriptInterface(new AndroidPlayerBridge(), "AndroidPlayer");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures cover the screen; failed subresources are ignored.
                if (request != null && request.isForMainFrame()) {
                    showLoadError("Falha ao abrir o player.\n\n" + error.getDescription());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request != null && request.isForMainFrame() && errorResponse != null) {
                    showLoadError("Servidor respondeu HTTP " + errorResponse.getStatusCode() +
                            ".\n\nVerifique a URL do player:\n" + getString(R.string.player_url));
                }
            }
        });

        webView.setWebChromeClient(new PlayerChromeClient());
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Runs after the WebView is added, so the native layer is a later child of the FrameLayout
        // and draws above the page.
        setupNativePlayer();
    }

    private void setupNativePlayer() {
        nativePlayerLayer = new FrameLayout(this);
        nativePlayerLayer.setBackgroundColor(Color.BLACK);
        nativePlayerLayer.setVisibility(View.GONE);
        nativePlayerLayer.setKeepScreenOn(true);
        // Taps on the layer and on the PlayerView feed the same double-tap detector.
        nativePlayerLayer.setOnClickListener(v -> handleNativePlayerTap());

        nativePlayerView = new PlayerView(this);
        nativePlayerView.setBackgroundColor(Color.BLACK);
        nativePlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        nativePlayerView.setUseController(true);
        nativePlayerView.setOnClickListener(v -> handleNativePlayerTap());

        // Connections time out after 18 s and reads after 45 s; redirects between http and https
        // are followed.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("AlnoMex/1.0")
                .setConnectTimeoutMs(18000)
                .setReadTimeoutMs(45000)
                .setAllowCrossProtocolRedirects(true);

        // Buffers at least 25 s and at most 90 s, starts after 2.5 s buffered and resumes after 8
        // s following a stall; the time thresholds govern rather than buffer size.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        25000,
                        90000,
                        2500,
                        8000
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        exoPlayer = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        nativePlayerView.setPlayer(exoPlayer);

        // Added after the PlayerView, so when visible it covers the video with loading, retry or
        // error text.
        nativePlayerStatus = new TextView(this);
        nativePlayerStatus.setTextColor(Color.WHITE);
        nativePlayerStatus.setTextSize(16);
        nativePlayerStatus.setGravity(Gravity.CENTER);
        nativePlayerStatus.setPadding(36, 36, 36, 36);
        nativePlayerStatus.setBackgroundColor(Color.BLACK);

        nativeExpandButton = new TextView(this);
        nativeExpandButton.setText("EXPANDIR");
        nativeExpandButton.setTextColor(Color.WHITE);
        nativeExpandButton.setTextSize(11);
        nativeExpandButton.setGravity(Gravity.CENTER);
        nativeExpandButton.setPadding(14, 8, 14, 8);
        nativeExpandButton.setBackgroundColor(0xAA000000);
        nativeExpandButton.setOnClickListener(v -> showNativePlayerFullscreen());

        nativePlayerLayer.addView(nativePlayerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        nativePlayerLayer.addView(nativePlayerStatus, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        FrameLayout.LayoutParams expandParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT
        );
        expandParams.setMargins(0, 0, 18, 18);
        nativePlayerLayer.addView(nativeExpandButton, expandParams);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // READY cancels any pending retry, starts the counter-reset timer (only if retries
                // happened) and reveals the video.
                if (playbackState == Player.STATE_READY) {
                    clearNativeRetry();
                    scheduleNativeRetryReset();
                    nativePlayerStatus.setVisibility(View.GONE);
                } else if (playbackState == Player.STATE_BUFFERING && nativePlayerLayer.getVisibility() == View.VISIBLE) {
                    nativePlayerStatus.setText("Ajustando buffer...");
                    nativePlayerStatus.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A retry is tried first; the error text appears only when none is scheduled, that
                // is with no current URL or after the limit.
                if (scheduleNativeRetry()) {
                    return;
                }
                nativePlayerStatus.setVisibility(View.VISIBLE);
                nativePlayerStatus.setText("Nao foi possivel reproduzir este canal.\n\n" + error.getErrorCodeName() +
                        "\n\nTente uma opcao HD/SD/H264 ou outro canal.");
            }
        });

        root.addView(nativePlayerLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * A null ConnectivityManager counts as online so the page still loads, no active network
     * counts as offline, otherwise the active network must report the INTERNET capability.
     */
    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void showOfflineState() {
        TextView message = new TextView(this);
        message.setText(R.string.offline_message);
        message.setTextColor(Color.WHITE);
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        message.setPadding(32, 32, 32, 32);
        root.addView(message, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Each call adds a new opaque full-size TextView above the WebView and the native layer;
     * nothing in this class removes it.
     */
    private void showLoadError(String text) {
        TextView message = new TextView(this);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        message.setPadding(36, 36, 36, 36);
        message.setBackgroundColor(Color.BLACK);
        root.addView(message, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public void onBackPressed() {
        // Order of back handling: a full-screen native player returns to its saved rectangle, a
        // visible one is hidden, then the HTML custom view closes, then WebView history goes back,
        // and only then does the activity use the default.
        if (nativePlayerLayer != null && nativePlayerLayer.getVisibility() == View.VISIBLE) {
            if (nativePlayerFullscreen && nativePreviewLayout != null) {
                applyNativePlayerBounds(
                        nativePreviewLayout.leftMargin,
                        nativePreviewLayout.topMargin,
                        nativePreviewLayout.width,
                        nativePreviewLayout.height
                );
                return;
            }
            hideNativePlayer();
            return;
        }
        if (customView != null) {
            hideCustomView();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * prepare reloads the item that stop kept, and play() earlier left playWhenReady set, so
     * playback continues without another bridge call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (nativeResumeOnStart && exoPlayer != null) {
            nativeResumeOnStart = false;
            exoPlayer.prepare();
        }
    }

    @Override
    protected void onStop() {
        // Resume later if a retry was pending or the player was in any state but idle; the pending
        // retry is then cancelled and stop puts the player into the idle state.
        nativeResumeOnStart = nativeRetryRunnable != null
                || (exoPlayer != null && exoPlayer.getPlaybackState() != Player.STATE_IDLE);
        clearNativeRetry();
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled first so neither runs against a released player.
        clearNativeRetry();
        clearNativeRetryReset();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Removes the page's full-screen view, tells WebView through its callback, and shows the
     * WebView again; does nothing when no custom view is shown.
     */
    private void hideCustomView() {
        if (customView == null) {
            return;
        }
        root.removeView(customView);
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    private class PlayerChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one view is shown is refused at once through its callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            root.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }

    private class AndroidPlayerBridge {
        @JavascriptInterface
        public void play(String url, String title, String mimeType, int x, int y, int width, int height) {
            runOnUiThread(() -> playNativeStream(url, title, mimeType, x, y, width, height));
        }

        @JavascriptInterface
        public void playAt(
                String url,
                String title,
                String mimeType,
                int x,
                int y,
                int width,
                int height,
                long startPositionMs
        ) {
            runOnUiThread(() -> playNativeStreamAt(url, title, mimeType, x, y, width, height, startPositionMs));
        }

        /**
         * Ignored while hidden or full screen, so page layout changes don't shrink an expanded
         * player; applying bounds would also leave full screen.
         */
        @JavascriptInterface
        public void resize(int x, int y, int width, int height) {
            runOnUiThread(() -> {
                if (nativePlayerLayer != null && nativePlayerLayer.getVisibility() == View.VISIBLE && !nativePlayerFullscreen) {
                    applyNativePlayerBounds(x, y, width, height);
                }
            });
        }

        @JavascriptInterface
        public void fullscreen() {
            runOnUiThread(MainActivity.this::showNativePlayerFullscreen);
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(MainActivity.this::hideNativePlayer);
        }
    }

    private void playNativeStream(String url, String title, String mimeType, int x, int y, int width, int height) {
        playNativeStreamAt(url, title, mimeType, x, y, width, height, 0);
    }

    /**
     * Blank or null URLs and a missing player are ignored; each accepted request resets retry
     * state and clamps the start position, so -500 becomes 0.
     */
    private void playNativeStreamAt(String url, String title, String mimeType, int x, int y, int width, int height, long startPositionMs) {
        if (nativePlayerLayer == null || exoPlayer == null || url == null || url.trim().isEmpty()) {
            return;
        }
        clearNativeRetry();
        clearNativeRetryReset();
        nativeRetryCount = 0;
        nativeCurrentUrl = url;
        nativeCurrentTitle = title;
        nativeCurrentMimeType = mimeType;
        nativeCurrentX = x;
        nativeCurrentY = y;
        nativeCurrentWidth = width;
        nativeCurrentHeight = height;
        nativeCurrentStartPositionMs = Math.max(0, startPositionMs);
        startNativePlayback();
    }

    /**
     * Shared by the first play and every retry; a blank title shows as "canal", and reapplying the
     * stored rectangle means a retry also leaves full screen.
     */
    private void startNativePlayback() {
        if (nativeCurrentUrl == null || nativeCurrentUrl.trim().isEmpty()) {
            return;
        }

        String name = nativeCurrentTitle == null || nativeCurrentTitle.trim().isEmpty() ? "canal" : nativeCurrentTitle;
        nativePlayerStatus.setText("Carregando " + name + "...");
        nativePlayerStatus.setVisibility(View.VISIBLE);

        applyNativePlayerBounds(nativeCurrentX, nativeCurrentY, nativeCurrentWidth, nativeCurrentHeight);
        nativePlayerLayer.setVisibility(View.VISIBLE);

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(nativeCurrentUrl)
                .setMimeType(normalizeMimeType(nativeCurrentMimeType))
                .build();
        // Stopping and clearing first drops the previous item and its error state before the new
        // item is set at the stored start position, prepared and played.
        exoPlayer.stop();
        exoPlayer.clearMediaItems();
        exoPlayer.setMediaItem(mediaItem, nativeCurrentStartPositionMs);
        exoPlayer.prepare();
        exoPlayer.play();
    }

    private boolean scheduleNativeRetry() {
        // Returning false tells the player listener to show the error text.
        if (nativeCurrentUrl == null || nativeCurrentUrl.trim().isEmpty() || nativeRetryCount >= NATIVE_RETRY_LIMIT) {
            return false;
        }
        clearNativeRetryReset();
        // Incremented before the delay is computed, so the first retry uses exponent 0 and the
        // full base delay.
        nativeRetryCount++;
        long delay = nextNativeRetryDelayMs();
        nativePlayerStatus.setVisibility(View.VISIBLE);
        nativePlayerStatus.setText("Sinal oscilou. Retomando " + nativeRetryCount + "/" + NATIVE_RETRY_LIMIT + "...");
        clearNativeRetry();
        // The runnable clears its own field first, then replays only if the layer is still
        // visible.
        nativeRetryRunnable = () -> {
            nativeRetryRunnable = null;
            if (nativePlayerLayer != null && nativePlayerLayer.getVisibility() == View.VISIBLE) {
                startNativePlayback();
            }
        };
        mainHandler.postDelayed(nativeRetryRunnable, delay);
        return true;
    }

    private long nextNativeRetryDelayMs() {
        // Worked values before jitter: retry 1 gives 9000 ms, 2 gives 14850, 3 gives 24502.5, 4
        // gives about 40429, so the 45000 cap is not reached within the limit; with a random draw
        // of 0.0, retry 2 becomes 9652.5 rounded to 9653 ms, and the result never drops below 1000
        // ms.
        double exponential = NATIVE_RETRY_BASE_MS * Math.pow(NATIVE_RETRY_BACKOFF, Math.max(0, nativeRetryCount - 1));
        double capped = Math.min(NATIVE_RETRY_MAX_MS, exponential);
        double jitter = 1.0 + (((retryRandom.nextDouble() * 2.0) - 1.0) * NATIVE_RETRY_JITTER);
        return Math.max(1000L, Math.round(capped * jitter));
    }

    /**
     * Does nothing when no retry is pending, so callers can use it freely before scheduling.
     */
    private void clearNativeRetry() {
        if (mainHandler != null && nativeRetryRunnable != null) {
            mainHandler.removeCallbacks(nativeRetryRunnable);
            nativeRetryRunnable = null;
        }
    }

    /**
     * Nothing is posted when no retries happened; otherwise, if no error cancels it within 60 s,
     * the counter returns to zero and later errors get all four retries again.
     */
    private void scheduleNativeRetryReset() {
        clearNativeRetryReset();
        if (mainHandler == null || nativeRetryCount == 0) {
            return;
        }
        nativeRetryResetRunnable = () -> {
            nativeRetryResetRunnable = null;
            nativeRetryCount = 0;
        };
        mainHandler.postDelayed(nativeRetryResetRunnable, NATIVE_RETRY_RESET_MS);
    }

    private void clearNativeRetryReset() {
        if (mainHandler != null && nativeRetryResetRunnable != null) {
            mainHandler.removeCallbacks(nativeRetryResetRunnable);
            nativeRetryResetRunnable = null;
        }
    }

    /**
     * Width and height are raised to at least 1 and offsets to at least 0, so (-10, 40, 0, 200)
     * becomes margins 0,40 with size 1x200; the copy becomes the restore point, full screen ends
     * and the expand button shows.
     */
    private void applyNativePlayerBounds(int x, int y, int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(safeWidth, safeHeight);
        params.leftMargin = Math.max(0, x);
        params.topMargin = Math.max(0, y);
        nativePreviewLayout = new FrameLayout.LayoutParams(params);
        nativePlayerFullscreen = false;
        nativePlayerLayer.setLayoutParams(params);
        nativeExpandButton.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves nativePreviewLayout untouched so the rectangle can be restored, and hides the expand
     * button while full screen.
     */
    private void showNativePlayerFullscreen() {
        if (nativePlayerLayer == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        nativePlayerFullscreen = true;
        nativePlayerLayer.setLayoutParams(params);
        nativeExpandButton.setVisibility(View.GONE);
    }

    private void handleNativePlayerTap() {
        long now = System.currentTimeMillis();
        // Two taps less than 360 ms apart toggle full screen: taps at 1000 and 1300 ms differ by
        // 300 and toggle; the first tap ever compares against 0 and is only recorded.
        if (now - lastNativePlayerTapAt < 360) {
            if (nativePlayerFullscreen && nativePreviewLayout != null) {
                applyNativePlayerBounds(
                        nativePreviewLayout.leftMargin,
                        nativePreviewLayout.topMargin,
                        nativePreviewLayout.width,
                        nativePreviewLayout.height
                );
            } else if (!nativePlayerFullscreen) {
                showNativePlayerFullscreen();
            }
            lastNativePlayerTapAt = 0;
            return;
        }
        lastNativePlayerTapAt = now;
    }

    /**
     * Cancels both timers, stops and clears the player, hides the layer and nulls the URL so a
     * retry that still runs returns early; the retry count is reset by the next play request.
     */
    private void hideNativePlayer() {
        clearNativeRetry();
        clearNativeRetryReset();
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        if (nativePlayerLayer != null) {
            nativePlayerLayer.setVisibility(View.GONE);
        }
        nativePlayerFullscreen = false;
        nativeCurrentUrl = null;
    }

    /**
     * The Apple HLS type maps to M3U8 and video/mp4 to MP4; any other value, null included, is
     * treated as MPEG-TS.
     */
    private String normalizeMimeType(String mimeType) {
        if ("application/vnd.apple.mpegurl".equals(mimeType)) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if ("video/mp4".equals(mimeType)) {
            return MimeTypes.VIDEO_MP4;
        }
        return MimeTypes.VIDEO_MP2T;
    }
}
