// Starts the program here the way a user starts it: the stand-ins, then the launcher activity
// (MainActivity for TV, MobileActivity for phone, chosen by -Dlaunch=tv|phone) under Robolectric as
// the Android host, with native graphics. It prints the texts the screen shows, writes a PNG of the
// window under target/, then ends. Run it with: mvn -B -q test -Dtest=Launch -Dlaunch=phone
package tv.firstwave.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import tv.firstwave.player.MainActivity;
import tv.firstwave.player.MobileActivity;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        StandIns.start();
        boolean phone = "phone".equals(System.getProperty("launch", "tv"));
        RuntimeEnvironment.setQualifiers(phone ? "w411dp-h891dp-port-mdpi" : "w1280dp-h720dp-land-television-mdpi");
        Class<? extends MainActivity> type = phone ? MobileActivity.class : MainActivity.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The service config arrives on the app's own threads; the screen is read once it has.
        long end = System.currentTimeMillis() + 8_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View window = activity.getWindow().getDecorView();
        print(window);
        Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        File file = new File("target", "screen-" + (phone ? "phone" : "tv") + ".png");
        try (OutputStream out = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
