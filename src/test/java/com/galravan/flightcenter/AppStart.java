package com.galravan.flightcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravan.stubs.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-ins of stubs/server and the app in its host,
 * Robolectric, from the manifest's launcher activity, follows the activity it starts, writes target/screen.png and prints the
 * visible texts. -Dscreen=NAME opens another activity instead, with -Dextras=key=value,...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceStandIn.forApp();
        Context context = RuntimeEnvironment.getApplication();
        // Android hands a new connectivity receiver the current state: a sticky broadcast.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An empty name means starting from the launcher activity.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // A name without a dot is taken as a class in this package, so
            // screen=EquipmentActivity opens com.galravan.flightcenter.EquipmentActivity.
            intent = new Intent(context, Class.forName(screen.contains(".") ? screen : "com.galravan.flightcenter." + screen));
            // Split limit 2 keeps any further "=" in the value: extras=a=1,b=x=y gives a="1" and
            // b="x=y". An entry without "=" is skipped.
            for (String extra : System.getProperty("extras", "").split(",")) {
                String[] pair = extra.split("=", 2);
                if (pair.length == 2) {
                    intent.putExtra(pair[0], pair[1]);
                }
            }
        }
        Activity activity = open(intent);
        // Only one hop is followed, and only from the launcher. With -Dscreen set, the named
        // activity is drawn even if it starts another.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (screen.isEmpty() && next != null) {
            activity = open(next);
        }
        // Runs queued main-thread work so that posted updates and layouts are done before drawing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view's layout, set by the qualifiers: 360x640dp at xhdpi,
        // which is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A dialog draws in its own window, so the latest showing dialog is painted over the
        // screen separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvasAt(bitmap, top);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " drawn to " + png.getAbsolutePath());
        printTexts(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * setup() takes the activity through its lifecycle until it is visible, so its views are laid
     * out.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Dims the whole screen, then centres the dialog's decor view over a dark grey backing that is
     * clipped to the dialog's size.
     */
    private static void canvasAt(Bitmap bitmap, View top) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x99000000);
        canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
        canvas.clipRect(0, 0, top.getWidth(), top.getHeight());
        canvas.drawColor(0xFF424242);
        top.draw(canvas);
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any of its ancestors is hidden, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. Disabled views are marked, so greyed-out buttons can be told
        // apart.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : "  (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
