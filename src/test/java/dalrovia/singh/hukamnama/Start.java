/*
 * Prints the fetched screen rather than asserting it: the two dates and the page number, then each
 * section's heading and the body of the HTML its WebView was given. MainActivityTest imports await
 * from here to wait for fetches.
 */
package dalrovia.singh.hukamnama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import net.sgpc.StandInSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The start: launches the app's launcher activity under Robolectric, against the stand-in site
 * serving stubs/hukamnama.html (or -Dpage=FILE), and prints what the screen shows once the fetch has ended.
 * mvn -q test -Dtest=Start [-Dpage=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // The page file comes from the page system property and defaults to the bundled stub;
        // closing the site at the end frees port 80.
        try (StandInSite site = new StandInSite(Paths.get(System.getProperty("page", "stubs/hukamnama.html")))) {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The activity class is read from the launch intent, so the launcher activity is
            // started with that same intent.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // The latest dialog is taken to be the fetch's progress dialog, and the fetch has
            // ended once it closes.
            Dialog progress = ShadowDialog.getLatestDialog();
            await(() -> !progress.isShowing());
            for (int id : new int[]{R.id.tvDatePunjabi, R.id.tvDateEnglish, R.id.tvAngNo}) {
                System.out.println(((TextView) activity.findViewById(id)).getText());
            }
            int[][] sections = {{R.id.textView1, R.id.webView1}, {R.id.textView2, R.id.webView2}, {R.id.textView3, R.id.webView3}};
            for (int[] section : sections) {
                System.out.println("\n" + ((TextView) activity.findViewById(section[0])).getText());
                WebView webView = activity.findViewById(section[1]);
                // A section whose WebView never got HTML, as after a failed fetch, prints only its
                // heading.
                if (shadowOf(webView).getLastLoadDataWithBaseURL() != null) {
                    // (?s) lets the dot cross newlines, so the first alternative removes
                    // everything up to the end of the opening body tag and the second removes
                    // everything from the closing tag on, leaving the body's inner HTML.
                    System.out.println(shadowOf(webView).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*<body[^>]*>|</body>.*", "").trim());
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // 500 rounds of a 20 ms sleep make up the ten seconds; idling after each sleep runs work
        // other threads posted to the main looper, and the loop ends without error if the
        // condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
