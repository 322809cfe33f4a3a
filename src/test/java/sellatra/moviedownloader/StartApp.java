/*
 * Renders the launcher screen once for inspection. The app is started through its manifest launch
 * intent against a local SplashServer and given up to 10 s to fill the more-apps list. It is then
 * laid out at a fixed 480 by 800, its visible texts are printed and its pixels are drawn into a
 * PNG. Native graphics mode is needed so that the drawing produces real pixels.
 */
package sellatra.moviedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import sellatra.moviedownloader.stubs.SplashServer;

/**
 * Starts the app as the launcher does: the splash service stand-in answers, the launch intent comes
 * from the manifest, and the launcher screen is printed and written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Storage is reported as mounted before the activity is created, so the activity already
        // sees it during startup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashServer server = SplashServer.start(new File("target"));
        AppConfig.serviceUrl = server.baseUrl() + "/service";
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The screen class is taken from the intent rather than written as a literal, so whatever
        // the manifest launches is rendered.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.grid_More_Apps);
        // Up to 100 rounds of 100 ms, idling the main looper so that posted results are applied;
        // if nothing arrives, the screen is still rendered with an empty list.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Any load still in flight after this point fails against the stopped server.
        server.stop();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Depth-first walk that skips a non-visible view together with its whole subtree and prints
     * every non-empty TextView, which includes buttons.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
