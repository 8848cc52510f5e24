/*
 * Each screen's next activity is built from the intent the previous one recorded, since
 * Robolectric launches nothing by itself, and work done off the main thread is waited for with
 * waitFor. The server must be started first, because it sets the twitter4j properties the app
 * reads.
 */
package com.obtetix.tweetspie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.obtetix.tweetspie.model.TweetsObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.Supplier;

import twitterstub.TwitterStub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its host here, against the Twitter stand-in with
 * stubs/tweets.json. It signs in through AuthActivity, lets LoadingFragment load the timeline,
 * prints the top tweets MainActivity shows and saves a picture of the screen. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TwitterStub.start(new File("stubs/tweets.json"));

        // The launcher starts MainActivity; with no token yet it hands over to AuthActivity.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        // Building AuthActivity from the intent MainActivity recorded passes on whatever extras
        // MainActivity put in it.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        WebView web = (WebView) auth.findViewById(R.id.webview_auth);
        // The sign-in page only loads after background work, so this waits until the WebView has a
        // URL.
        waitFor(() -> shadowOf(web).getLastLoadedUrl());

        // Tap authorize; the stand-in approves at once and redirects to the app's callback.
        auth.findViewById(R.id.btn_authorize).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric's WebView fetches nothing, so the authorize URL is requested by hand with
        // redirects off. This reads the 302's Location header, which is handed to the app's
        // WebViewClient as if the WebView had followed it.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));

        // LoadingFragment loads the timeline, then opens MainActivity.
        Intent main = waitFor(() -> shadowOf(auth).getNextStartedActivity());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // On a first start the top tweet's drawer opens by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        ListView list = (ListView) activity.findViewById(R.id.list_top_tweets);
        System.out.println("Top tweets:");
        // Adapter positions include the list's header views, so counting starts after them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TweetsObject tweet = (TweetsObject) list.getAdapter().getItem(i);
            System.out.println(tweet.getName() + " @" + tweet.getScreenName() + ": " + tweet.getStatus()
                    + " [" + tweet.getNumberOfRetweets() + " retweets, " + tweet.getNumberOfFavs() + " favourites]");
        }

        View screen = activity.getWindow().getDecorView();
        // At w360dp-h640dp and xhdpi, twice the density of mdpi, the window is about 720 by 1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/tweetspie.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }

    /** Runs the main looper until the background work gives a value. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // It gives up after 1000 rounds of at least 10 ms each, about ten seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("the app did not get there");
    }
}
