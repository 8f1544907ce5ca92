/*
 * Robolectric tests that launch MainActivity and drive it the way its web page would, through the
 * "AndroidPlayer" bridge object called by reflection via Start. Before each test a loopback HTTP
 * server serves a bundled MPEG-TS sample and generated HLS playlists; the flakyFails flag, written
 * by tests and read on the server's thread, decides whether the /flaky paths answer. Tests find
 * views by child position: the WebView and the player layer in the root, and inside the layer the
 * PlayerView, status text and expand button. They advance the main looper's clock in small steps,
 * with short real sleeps so ExoPlayer's own threads keep up. After each test the activity is taken
 * through pause, stop and destroy, and the server stops.
 */
package br.com.alnomex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Status texts are compared with equals, so any change in the activity's wording makes these
     * tests fail.
     */
    private static final String BUFFERING = "Ajustando buffer...";
    /**
     * Status of the first of four retries; the tests write the later counts 2/4 and 4/4 as
     * literals.
     */
    private static final String FIRST_RETRY = "Sinal oscilou. Retomando 1/4...";

    /**
     * Created per test on an ephemeral loopback port.
     */
    private HttpServer server;
    /**
     * Ends with a slash so that paths such as "sample.ts" can be appended directly.
     */
    private String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile boolean flakyFails = true;
    /**
     * Left null by a test that has already destroyed the activity itself, so that the teardown
     * skips it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;

    /** An HLS playlist of 30 segments of 4 s, each the test stream under /name.ts. */
    private static byte[] playlist(String name) {
        // Target duration 4 matches the 4.0 s given to every entry.
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n");
        // Thirty entries of 4 s give 120 s of listed media.
        for (int i = 0; i < 30; i++) {
            // Each entry replays the same file, so its timestamps start over, hence a
            // discontinuity before every entry but the first. The query ?i only makes each URI
            // distinct, since the server reads getPath, which drops it; for "flaky", entry 2 is
            // "flaky.ts?2".
            list.append(i == 0 ? "" : "#EXT-X-DISCONTINUITY\n").append("#EXTINF:4.0,\n").append(name).append(".ts?").append(i).append('\n');
        }
        return list.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Serves the test stream as /sample.ts and /sample.m3u8, and as /flaky.* while flakyFails is false; else 404.
     * ExoPlayer's cache of decoders outlives a test: each test starts with none.
     */
    @Before
    public void serveMedia() throws Exception {
        MediaCodecUtil.clearDecoderInfoCache();
        byte[] ts;
        // Read once per test and then served from memory for every request.
        try (InputStream in = getClass().getResourceAsStream("/sample.ts")) {
            ts = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The text between the leading slash and the last dot: "/sample.ts" gives "sample". A
            // path without a dot gives lastIndexOf -1, which max turns into 1, so the name is
            // empty and the request gets 404.
            String name = path.substring(1, Math.max(1, path.lastIndexOf('.')));
            // "sample" is always served and "flaky" only while flakyFails is false. Then .ts
            // returns the sample and .m3u8 a playlist built for that name; any other extension,
            // such as sample.mp4, gets 404.
            byte[] body = !name.equals("sample") && !(name.equals("flaky") && !flakyFails) ? null
                    : path.endsWith(".ts") ? ts : path.endsWith(".m3u8") ? playlist(name) : null;
            // A length of -1 sends no body, which is used for 404; a 200 declares the exact body
            // length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        if (controller != null) {
            // Tears the activity down before the server goes away.
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private void launch(boolean online) {
        // The offline branch sets no network capabilities, so the activity sees no internet and
        // shows its offline message.
        controller = online ? Start.launchOnline() : Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = Start.root(activity);
    }

    /**
     * The WebView is child 0 of the root and the player layer is child 1; messages are added after
     * them (see lastText).
     */
    private WebView webView() {
        return (WebView) root.getChildAt(0);
    }

    private ViewGroup layer() {
        return (ViewGroup) root.getChildAt(1);
    }

    private TextView status() {
        return (TextView) layer().getChildAt(1);
    }

    private TextView expandButton() {
        return (TextView) layer().getChildAt(2);
    }

    private ExoPlayer player() {
        return (ExoPlayer) ((PlayerView) layer().getChildAt(0)).getPlayer();
    }

    private void bridge(String name, Object... args) throws Exception {
        Start.bridge(webView(), name, args);
    }

    private void play(String path, String mimeType) throws Exception {
        // Empty title; preview bounds x 10, y 20, 320 by 180.
        bridge("play", base + path, "", mimeType, 10, 20, 320, 180);
    }

    private String statusShown() {
        // Null while the status is hidden, so statusShown() == null means the status has cleared.
        return status().getVisibility() == View.VISIBLE ? status().getText().toString() : null;
    }

    /** Lets the main looper's clock run in small steps, with ExoPlayer's threads, until the condition holds. */
    private void runUntil(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // Each step advances the looper clock 100 ms and sleeps 5 ms of real time, so results from
        // ExoPlayer's threads can reach the main looper. A limit of 20000 allows up to 200 steps.
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a condition met on the last step passes.
        assertTrue("condition not met in " + maxMs + " ms", condition.getAsBoolean());
    }

    private void runFor(long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        // The extra 100 ms lets the final step land past the end.
        runUntil(() -> SystemClock.uptimeMillis() >= end, ms + 100);
    }

    private void assertBounds(int x, int y, int width, int height) {
        // The layer's position and size are kept as the margins and size of its FrameLayout
        // parameters.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer().getLayoutParams();
        assertEquals(x, params.leftMargin);
        assertEquals(y, params.topMargin);
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }

    private boolean fullscreen() {
        // Fullscreen means the layer matches the parent's width and the expand button is gone;
        // preview has an explicit width.
        return layer().getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT
                && expandButton().getVisibility() == View.GONE;
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame varies between callers; the other members return fixed values.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("http://127.0.0.1/"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private String lastText() {
        // Null when the last child is not a TextView, for example while the player layer is last.
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    @Test
    public void startOnlineLoadsPlayerPageWithBridge() {
        launch(true);
        WebSettings settings = webView().getSettings();
        assertEquals(activity.getString(R.string.player_url), shadowOf(webView()).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertNotNull(shadowOf(webView()).getJavascriptInterface("AndroidPlayer"));
    }

    @Test
    public void startOfflineShowsMessageInsteadOfPage() {
        launch(false);
        // Offline, the root holds only the message, with no WebView.
        assertEquals(1, root.getChildCount());
        assertEquals(activity.getString(R.string.offline_message), lastText());
    }

    @Test
    public void mainFrameLoadErrorsShowMessages() {
        launch(true);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onReceivedError(webView(), request(true), error());
        assertEquals("Falha ao abrir o player.\n\nnet::ERR_NAME_NOT_RESOLVED", lastText());
        client.onReceivedHttpError(webView(), request(true),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        assertEquals("Servidor respondeu HTTP 502.\n\nVerifique a URL do player:\n"
                + activity.getString(R.string.player_url), lastText());
    }

    @Test
    public void playShowsLayerAtBoundsUntilReady() throws Exception {
        launch(true);
        // A blank URL is ignored and the layer stays hidden.
        bridge("play", "  ", "Canal", "video/mp2t", 10, 20, 320, 180);
        assertEquals(View.GONE, layer().getVisibility());

        play("sample.ts", "video/mp2t");
        assertEquals(View.VISIBLE, layer().getVisibility());
        assertBounds(10, 20, 320, 180);
        assertEquals(BUFFERING, statusShown());
        assertEquals(base + "sample.ts", player().getCurrentMediaItem().localConfiguration.uri.toString());
        runUntil(() -> statusShown() == null, 20000);
        assertEquals(Player.STATE_READY, player().getPlaybackState());

        // Leaving the app stops the stream; coming back plays it again.
        controller.pause().stop();
        // Stopping the activity takes the player to IDLE.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        controller.restart().resume();
        runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 20000);
        assertEquals(View.VISIBLE, layer().getVisibility());
    }

    @Test
    public void playAtStartsAtPosition() throws Exception {
        launch(true);
        // The last argument is the start position in milliseconds.
        bridge("playAt", base + "sample.ts", "Canal", "video/mp2t", 0, 0, 320, 180, 700L);
        assertEquals(700, player().getCurrentPosition());
    }

    @Test
    public void resizeFullscreenAndBackToPreview() throws Exception {
        launch(true);
        play("sample.ts", "video/mp2t");
        bridge("resize", 5, 6, 200, 100);
        assertBounds(5, 6, 200, 100);
        bridge("fullscreen");
        assertTrue(fullscreen());
        // Back from fullscreen restores the bounds from the latest resize, not those passed to
        // play.
        activity.onBackPressed();
        assertBounds(5, 6, 200, 100);
        assertEquals(View.VISIBLE, expandButton().getVisibility());
        assertEquals(View.VISIBLE, layer().getVisibility());
    }

    @Test
    public void stopAndBackHidePlayer() throws Exception {
        launch(true);
        play("sample.ts", "video/mp2t");
        bridge("stop");
        assertEquals(View.GONE, layer().getVisibility());
        assertEquals(0, player().getMediaItemCount());

        play("sample.ts", "video/mp2t");
        // Back while video plays only stops and hides the player; the activity does not finish.
        activity.onBackPressed();
        assertEquals(View.GONE, layer().getVisibility());
        assertEquals(0, player().getMediaItemCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playbackErrorRetriesThenGivesUp() throws Exception {
        launch(true);
        // The server answers 404 for this path, so playback fails and retries start.
        play("missing.ts", "video/mp2t");
        runUntil(() -> FIRST_RETRY.equals(statusShown()), 20000);
        // No retry while the app is in the background; it comes when the app is back.
        controller.pause().stop();
        // Twenty seconds of looper time in the background do not move the retry count.
        runFor(20000);
        assertEquals(FIRST_RETRY, statusShown());
        controller.restart().resume();
        runUntil(() -> "Sinal oscilou. Retomando 2/4...".equals(statusShown()), 20000);
        // The remaining retries get up to 200 s of looper time in all.
        runUntil(() -> "Sinal oscilou. Retomando 4/4...".equals(statusShown()), 200000);
        runUntil(() -> String.valueOf(statusShown()).startsWith("Nao foi possivel reproduzir este canal."), 200000);
        // The final message names the ExoPlayer error code.
        assertTrue(statusShown().contains("ERROR_CODE_IO_BAD_HTTP_STATUS"));
        assertEquals(View.VISIBLE, layer().getVisibility());
    }

    @Test
    public void webVideoFullscreenCoversPageUntilBack() {
        launch(true);
        View video = new View(activity);
        int[] hidden = {0};
        // The callback counts how many times the page is told to hide the custom view.
        shadowOf(webView()).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertSame(video, root.getChildAt(root.getChildCount() - 1));
        assertEquals(View.GONE, webView().getVisibility());

        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView().getVisibility());
        // Back removes the view and runs its hide callback exactly once.
        assertEquals(1, hidden[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesThroughHistoryThenCloses() {
        launch(true);
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeReleasesPlayerAndWebView() {
        launch(true);
        ExoPlayer player = player();
        WebView webView = webView();
        controller.pause().stop().destroy();
        // Cleared so that @After does not destroy the activity a second time.
        controller = null;
        assertTrue(player.isReleased());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void mimeTypesReachExoPlayerAndHlsPlays() throws Exception {
        launch(true);
        // The server answers 404 for sample.mp4; only the media item's MIME type is checked here.
        play("sample.mp4", "video/mp4");
        assertEquals(MimeTypes.VIDEO_MP4, player().getCurrentMediaItem().localConfiguration.mimeType);
        // With no MIME type given, this .ts URL still ends up as MP2T.
        play("sample.ts", null);
        assertEquals(MimeTypes.VIDEO_MP2T, player().getCurrentMediaItem().localConfiguration.mimeType);
        play("sample.m3u8", "application/vnd.apple.mpegurl");
        assertEquals(MimeTypes.APPLICATION_M3U8, player().getCurrentMediaItem().localConfiguration.mimeType);
        runUntil(() -> statusShown() == null, 20000);
        assertEquals(Player.STATE_READY, player().getPlaybackState());
    }

    @Test
    public void negativeStartResizeInFullscreenAndTaps() throws Exception {
        launch(true);
        bridge("playAt", base + "sample.ts", "Canal", "video/mp2t", 10, 20, 320, 180, -500L);
        // A negative start position ends up as 0.
        assertEquals(0, player().getCurrentPosition());

        bridge("fullscreen");
        // A resize during fullscreen is not kept: back returns to the bounds given to playAt.
        bridge("resize", 1, 2, 3, 4);
        assertTrue(fullscreen());
        activity.onBackPressed();
        assertBounds(10, 20, 320, 180);

        expandButton().performClick();
        assertTrue(fullscreen());
        activity.onBackPressed();

        // One tap on the preview layer leaves it in preview; the second tap enters fullscreen, and
        // two more taps return to the preview bounds.
        layer().performClick();
        assertFalse(fullscreen());
        layer().performClick();
        assertTrue(fullscreen());
        layer().performClick();
        layer().performClick();
        assertBounds(10, 20, 320, 180);
    }

    @Test
    public void retryDelayIsJitteredAndCountRestartsAfterReady() throws Exception {
        // A decoder, so that the video renders and meets a failed segment once its buffer runs dry.
        MediaFormat avc = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 32, 32);
        // Registers a 32x32 H.264 decoder with no profile levels and the flexible YUV 4:2:0 color
        // format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Input and output buffers of 65536 bytes each; the codec copies every input buffer to its
        // output.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        launch(true);
        play("flaky.m3u8", "application/vnd.apple.mpegurl");
        runUntil(() -> FIRST_RETRY.equals(statusShown()), 20000);
        // The delay is measured from the moment the first-retry status appears.
        long failedAt = SystemClock.uptimeMillis();
        // From now on the flaky playlist and segments are served, so the retry loads and the
        // buffering status shows.
        flakyFails = false;
        runUntil(() -> BUFFERING.equals(statusShown()), 20000);
        long delay = SystemClock.uptimeMillis() - failedAt;
        // A 9000 ms base with ±35% jitter, plus one 100 ms step either way, gives a window of 5750
        // to 12250 ms.
        assertTrue("first retry after " + delay + " ms", delay >= 9000 * 0.65 - 100 && delay <= 9000 * 1.35 + 100);

        runUntil(() -> statusShown() == null, 20000);
        // Playing 61 s drains the buffer toward the level at which the player loads more segments.
        runFor(61000);
        // The player loads the rest of the playlist only once its 90 s buffer falls under 25 s.
        flakyFails = true;
        runUntil(() -> String.valueOf(statusShown()).startsWith("Sinal oscilou."), 60000);
        // After a successful READY, the next failure shows 1/4 again, so the retry count has
        // restarted.
        assertEquals(FIRST_RETRY, statusShown());
    }

    @Test
    public void subframeErrorsShowNothingAndSecondCustomViewIsRefused() {
        launch(true);
        // Child count taken before the subframe errors, to show that they add no message.
        int children = root.getChildCount();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onReceivedError(webView(), request(false), error());
        client.onReceivedHttpError(webView(), request(false),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(children, root.getChildCount());

        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        View first = new View(activity);
        View second = new View(activity);
        int[] hidden = {0, 0};
        chrome.onShowCustomView(first, () -> hidden[0]++);
        chrome.onShowCustomView(second, () -> hidden[1]++);
        // The refused second view gets its hide callback once and is never attached, while the
        // first view stays in the root.
        assertEquals(1, hidden[1]);
        assertNull(second.getParent());
        assertSame(root, first.getParent());
        assertEquals(0, hidden[0]);
    }
}
