package br.com.alnomex.player;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host: launches MainActivity on a device whose network
 * has internet and prints the URL that the WebView loaded. Given -Dstream (and optionally -Dtitle,
 * -DmimeType), it calls play on the "AndroidPlayer" bridge as the web player page would, then lets
 * time run and prints each new status of the native player layer. Asserts nothing.
 * Run: mvn -q test -Dtest=Start -Dstream=URL
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Launches MainActivity as the host does, on a device whose network has internet. */
    static ActivityController<MainActivity> launchOnline() {
        // Without an active network reporting INTERNET, the activity shows the offline message
        // instead of loading the page.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The activity's root layout: the WebView first, then the native player layer. */
    static ViewGroup root(MainActivity activity) {
        // The content frame's first child is the app's own root layout.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the "AndroidPlayer" bridge object as the web player page would. */
    static void bridge(WebView webView, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidPlayer");
        // The first public method with the name wins, so overloads are not told apart. Arguments
        // must fit its parameters.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Needed when the bridge's class is not public, even though the method is.
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launchOnline().get();
        ViewGroup root = root(activity);
        WebView webView = (WebView) root.getChildAt(0);
        System.out.println("Player page: " + shadowOf(webView).getLastLoadedUrl());

        String stream = System.getProperty("stream");
        // Without -Dstream only the page URL is printed.
        if (stream == null || stream.isEmpty()) {
            return;
        }
        // The layer is placed at 0,0 with size 640×360; the mime type defaults to MP2T.
        bridge(webView, "play", stream, System.getProperty("title", ""), System.getProperty("mimeType", "video/mp2t"),
                0, 0, 640, 360);

        ViewGroup layer = (ViewGroup) root.getChildAt(1);
        TextView status = (TextView) layer.getChildAt(1);
        String last = null;
        // 1800 steps of 100 ms let 180 s of looper time pass.
        for (int step = 0; step < 1800; step++) {
            String now = (layer.getVisibility() == View.VISIBLE ? "layer shown" : "layer hidden") + ", status "
                    + (status.getVisibility() == View.VISIBLE ? "'" + status.getText() + "'" : "hidden");
            // Only changes are printed, so a steady state shows once.
            if (!now.equals(last)) {
                System.out.println(now);
                last = now;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
