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
import org.robolectric.shadows.ShadowNetworkCapabilities;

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
    @Test
    public void start() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        System.out.println("Player page: " + shadowOf(webView).getLastLoadedUrl());

        String stream = System.getProperty("stream");
        if (stream == null || stream.isEmpty()) {
            return;
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidPlayer");
        java.lang.reflect.Method play = bridge.getClass().getMethod("play",
                String.class, String.class, String.class, int.class, int.class, int.class, int.class);
        play.setAccessible(true);
        play.invoke(bridge, stream, System.getProperty("title", ""), System.getProperty("mimeType", "video/mp2t"),
                0, 0, 640, 360);

        ViewGroup layer = (ViewGroup) root.getChildAt(1);
        TextView status = (TextView) layer.getChildAt(1);
        String last = null;
        for (int step = 0; step < 1800; step++) {
            String now = (layer.getVisibility() == View.VISIBLE ? "layer shown" : "layer hidden") + ", status "
                    + (status.getVisibility() == View.VISIBLE ? "'" + status.getText() + "'" : "hidden");
            if (!now.equals(last)) {
                System.out.println(now);
                last = now;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
