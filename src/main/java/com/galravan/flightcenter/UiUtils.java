/*
 * Gathers the app's UI helpers. Screenshot capture feeds saveBitmap, which numbers files through
 * getScreenshotName and reports the result through the alert helpers. The icon helpers all tint
 * through the same mutate-then-SRC_IN colour filter step, and promptUser backs both editNote and
 * the shorter promptUser overload. The dialogs are built with AlertDialog.Builder and shown at
 * once with a transparent window background, so callers need a Context that can host a window,
 * normally an Activity.
 */
package com.galravan.flightcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravan.flightcenter.components.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Static helpers for dialogs, drawable tinting, screenshots and network checks; every method needs
 * a Context or view from the caller, and only the screenshot's shutter sound is kept for reuse.
 */
public class UiUtils {

    private static final String TAG = "UiUtils";
    /**
     * Created on the first screenshot and then reused for every later shutter click.
     */
    private static MediaActionSound shutterSound;

    static public void addScreenshot(View v, Context context) {
        // Takes the root view so the whole window is captured, not just the view passed in.
        v = v.getRootView();
        v.setDrawingCacheEnabled(true);
        // Copies the cache bitmap before caching is switched off, because disabling the drawing
        // cache releases the cached bitmap.
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        if (shutterSound == null) {
            shutterSound = new MediaActionSound();
        }
        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        saveBitmap(b, context);
    }

    static public boolean confirmAirplaneModeOff(Context context) {
        boolean ok = false;
        // A missing setting reads as the default 0, so the method then reports airplane mode as
        // off.
        if (Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
            ok = true;

        }
        return ok;
    }

    static public boolean confirmWiFiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Reports whether a Wi-Fi connection is possible, not whether one is currently
        // established.
        return info.isAvailable();
    }

    static public Drawable convertDrawableToColour(Drawable drawable, int colour) {
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the filter does not spread to other
        // drawables loaded from the same resource.
        drawable = drawable.mutate();

        // SRC_IN paints every non-transparent pixel in the given colour and keeps its alpha, so
        // the icon's shape stays the same.
        drawable.setColorFilter(colour, PorterDuff.Mode.SRC_IN);

        return drawable;
    }

    static public Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();

        // Same tinting as convertDrawableToColour, fixed to gray to mark a disabled control.
        drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        return drawable;
    }

    static public Drawable convertDrawableToSelected(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();

        // Same tinting as convertDrawableToColour, fixed to green to mark a selected item.
        drawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        return drawable;
    }

    static public void editNote(final String filePath, final Context context, final OnNoteEdit noteEdit) {
        String currentNote = NoteManager.getNoteFor(filePath,context);
        // The wrapper always returns true, so the prompt closes after any entry, trimmed empty
        // text included. The note is stored first and the caller is told afterwards.
        promptUser(currentNote, R.string.edit_note, 0, context, new OnNoteEdit() {
            @Override
            public boolean onEdited(String note) {
                NoteManager.setNoteFor(filePath, note, context);
                noteEdit.onEdited(note);
                return true;
            }
        });
    }

    public static void editSettings(Activity context){
        FragmentTransaction ft = context.getFragmentManager()
                .beginTransaction();
        Fragment prev =  context.getFragmentManager().
                findFragmentByTag("dialog");
        // Removes any earlier fragment tagged "dialog", so a single settings dialog is shown at a
        // time.
        if (prev != null) {
            ft.remove(prev);
        }
        // Puts the transaction on the back stack, so Back removes the settings dialog again.
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment dialogFragment = new SettingsFragment();
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Picks the next free name by scanning the folder for the highest existing screenshot number.
     */
    private static String getScreenshotName(File dir) {
        File files[] = dir.listFiles();
        int max = 0;
        for (int i = 0; i < files.length; i++) {
            Log.i(TAG, "Got file " + files[i].getName());
            String name = files[i].getName();
            if (files[i].isFile() && name.startsWith(ScreenshotList.SCREENSHOT_PREFIX)
                    && name.length() > 15) {
                try {
                    // Reads the four characters at index 11 to 14 as the number. Names whose
                    // characters there are not digits are ignored.
                    int num = Integer.valueOf(name.substring(11, 15));
                    if (num > max) {
                        max = num;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        // The name is the prefix, the number zero-padded to four digits, then ".png". If the
        // highest number found is 41, the new name ends in "0042.png". An empty folder gives
        // "0001".
        return ScreenshotList.SCREENSHOT_PREFIX + String.format("%04d", max + 1) + ".png";
    }

    static public String getWifiName(Context context) {
        WifiManager manager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo
                        .getSupplicantState());
                // An SSID is returned only while connected or still obtaining an address. Every
                // other state, and Wi-Fi being off, gives the empty string.
                if (state == NetworkInfo.DetailedState.CONNECTED
                        || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return "";
    }

    /**
     * Draws d once into a new ARGB_8888 bitmap and wraps it, so the result no longer shares state
     * with d. d needs a positive intrinsic width and height, which Bitmap.createBitmap requires.
     */
    public static Drawable newDrawable(Drawable d, Resources r) {
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // Also changes the bounds of the drawable that was passed in.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        return new BitmapDrawable(r, b);
    }

    static public void promptUser(String text, int title, int error, Context context, OnNoteEdit noteEdit) {
        // Neutral text 0 and a null listener mean no neutral button is added.
        promptUser(text, title, error, 0, null, context, noteEdit);
    }

    static public void saveBitmap(Bitmap b, Context context) {
        File folder = FileUtils.getScreenshotDir();
        // Creates a missing folder. If creation fails, or the path exists but is not a directory,
        // an alert is shown and nothing is written.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                UiUtils.showAlert(R.string.screen_error,
                        R.string.screen_no_dir, context);
                return;
            }
        }
        if (!folder.isDirectory()) {
            UiUtils.showAlert(R.string.screen_error, R.string.screen_not_dir,
                    context);
            return;
        }
        String path = getScreenshotName(folder);
        File image = new File(folder, path);
        try {
            // A failed encoding or write is reported as a failed save.
            try (FileOutputStream fos = new FileOutputStream(image)) {
                // PNG is lossless, so the quality value 90 has no effect on the output.
                if (!b.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                    throw new IOException("Screenshot not written");
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            Resources r = context.getResources();
            String message = r.getString(R.string.screen_saved_as) + "  "
                    + path;
            builder.setMessage(message)
                    .setTitle(R.string.screen_saved);
            builder.setPositiveButton(R.string.ok, null);
            Dialog diag = builder.create();
            diag.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            diag.show();
        } catch (IOException ie) {
            Log.e(TAG, "Couldn't save file", ie);
            UiUtils.showAlert(R.string.screen_error,
                    R.string.screen_save_error, context);
        }
    }

    private static void sendEmail(Context context){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The subject and body are URI-encoded so their spaces and apostrophe survive inside the
        // mailto query.
        intent.setData(Uri.parse("mailto:" + "feedback@support.example" + "?subject=" + Uri.encode("Flight Center") + "&body=" + Uri.encode("I'm testing Flight Center and...")));
        context.startActivity(intent);
    }

    static public void setImageButtonEnabled(Context context, boolean enabled,
                                             ImageButton button, int id) {
        button.setEnabled(enabled);
        // A fresh drawable is loaded on every call, so re-enabling the button shows the untinted
        // icon rather than the earlier gray copy.
        Drawable d = context.getResources().getDrawable(id);
        if (!enabled) {
            d = convertDrawableToGrayScale(d);
        }
        button.setImageDrawable(d);
    }

    public static void setImageViewIcon(ImageView imageView,
                                        MenuState status, int resource, Context context, Map<String, Drawable> cache) {
        // The key joins the state name and resource id, so state SELECTED with resource 42 becomes
        // "SELECTED42". Each pair is tinted once and then shared by every ImageView that uses it.
        String cacheKey = status.name() + resource;
        Drawable d = cache.get(cacheKey);
        if (d == null) {
            d = context.getResources().getDrawable(resource);
            // States other than the four named here keep the resource's own colours.
            switch (status) {
                case DISABLED:
                    d = convertDrawableToGrayScale(d);
                    break;
                case SELECTED:
                    d = convertDrawableToSelected(d);
                    break;
                case FORCE_WHITE:
                    d = convertDrawableToColour(d, Color.WHITE);
                    break;
                case FORCE_CYAN:
                    d = convertDrawableToColour(d, Color.CYAN);
                    break;
            }
            cache.put(cacheKey, d);
        }
        imageView.setImageDrawable(d);
        // Only DISABLED turns the view off. Tinted states such as SELECTED stay enabled.
        imageView.setEnabled(status != MenuState.DISABLED);
    }

    public static void setMenuItemIcon(Menu menu, int itemId, MenuState state, int resource, Context context) {
        // A null menu or an id that is not in the menu is ignored without error.
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            return;
        }
        Drawable d = context.getResources().getDrawable(resource);
        // Unlike setImageViewIcon, only DISABLED and SELECTED are tinted here, and nothing is
        // cached.
        switch (state) {
            case DISABLED:
                d = UiUtils.convertDrawableToGrayScale(d);
                break;
            case SELECTED:
                d = UiUtils.convertDrawableToSelected(d);
                break;
        }
        item.setEnabled(state != MenuState.DISABLED);
        item.setIcon(d);
    }

    public static void showAbout(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String versionName;

        versionName = context.getString(R.string.about_title) + " ";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, the title keeps only the about title followed by a
            // trailing space.
            versionName += packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        builder.setMessage(R.string.about_message)
                .setTitle(versionName);

        // Add OK button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Nothing to do, the dialog closes by itself
            }
        });

        // The negative button is used as the email button and opens a feedback email through
        // sendEmail.
        builder.setNegativeButton(R.string.email, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               sendEmail(context);
            }
        });
        // Get the AlertDialog from create()

        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    /**
     * Returns the shown dialog so callers can dismiss it themselves.
     */
    static public Dialog showAlert(int title, int message, Context context) {
        Dialog diag = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message).setPositiveButton(R.string.ok, null)
                .create();
        diag.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        diag.show();
        return diag;
    }

    static public void showConfirm(int title, int message,
                                   final ConfirmListener listener, Context context) {
        Dialog diag = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs only for OK. Cancel just closes the dialog.
                        listener.onConfirm();
                    }
                }).create();
        diag.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        diag.show();
    }

    public static void showDebug(Exception e, Context context) {
        showDebug(null, e, context);
    }

    /**
     * text is the starting text of the input, and title is used as the dialog title. The dialog
     * closes only when noteEdit.onEdited returns true; otherwise the error line is shown and the
     * input stays open.
     */
    public static void promptUser(String text, int title, int error,
                                  int neutralButtonText, final PromptEventListener listener,
                                  Context context, final OnNoteEdit noteEdit) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Layout holding an error line and an EditText to get user input
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView errorView = new TextView(context);
        errorView.setTextSize(20);
        errorView.setVisibility(View.GONE);
        // The error text is set now but stays hidden until an entry is rejected. With error 0 the
        // line has no text.
        if (error != 0) {
            errorView.setText(context.getText(error));
        }
        final EditText input = new EditText(context);
        input.setText(text);
        input.setTextSize(20);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(8, 8, 8, 8);
        layout.addView(errorView, p);
        layout.addView(input);
        builder.setView(layout);
        // Null handlers here only make the buttons exist. OK and neutral get their real handlers
        // after show.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        if (neutralButtonText != 0) {
            builder.setNeutralButton(neutralButtonText, null);
        }
        final AlertDialog dialog = builder.create();
        // Places the cursor at the end of the starting text, or at 0 when the text is null.
        input.setSelection(text != null ? text.length() : 0);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // The Done key runs the same accept-or-show-error check as OK.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.i(TAG, "Got DONE");
                    String entry = input.getText().toString().trim();
                    if (noteEdit.onEdited(entry)) {
                        dialog.dismiss();
                    } else { //Error
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

                // handled is never set, so false is returned and the editor action is also left to
                // the view's default handling.
                return handled;
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.show();
        // Replace the OK handler so the dialog only closes on a valid entry
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "Got OK click");
                if (noteEdit.onEdited(input.getText().toString().trim())) {
                    dialog.dismiss();
                } else { //Error
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The neutral button is wired only when a listener is given. Pressing it leaves the dialog
        // open, and the value buttonPressed returns is not used.
        if (listener != null) {
            button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.buttonPressed(input);
                }
            });
        }
    }

    public static void showDebug(String message, Exception e, Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Describes the active network, which may be null when there is none.
        NetworkInfo info = cm.getActiveNetworkInfo();
        StringWriter stringWriter = new StringWriter();
        if (message != null) {
            stringWriter.append(message).append("\n");
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            stringWriter.append("Version : " + packageInfo.versionCode + "\n");

        } catch (PackageManager.NameNotFoundException e1) {
            stringWriter.append("No package for version \n");
        }

        if (info != null) {
            stringWriter.append("Network : " + info.getTypeName() + " ");
            stringWriter.append(info.isConnected() ? "is" : "isn't");
            stringWriter.append(" connected (" + info.getDetailedState().name() + ") \n");

            if (info.isConnected()) {
                // getWifiName gives an empty SSID unless that connection is Wi-Fi.
                stringWriter.append("SSID: " + getWifiName(context));
            }

        } else {
            stringWriter.append("No active network\n");
        }
        // The stack trace is written into the same StringWriter, after the version and network
        // lines.
        PrintWriter printWriter = new PrintWriter(stringWriter);
        if (e != null) {
            e.printStackTrace(printWriter);
        }
        Dialog diag = new AlertDialog.Builder(context)
                .setTitle(R.string.debug_title)
                .setMessage(stringWriter.toString())
                .setPositiveButton(R.string.ok, null).create();
        diag.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        Display display = diag.getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // The display size is read before show, and it is used only when an exception is given, to
        // make room for the trace.
        display.getSize(size);
        diag.show();
        if (e != null) {
            // Resizes after show so the size is applied to the created window. A 1080 by 1920
            // display gives 810 by 1728.
            diag.getWindow().setLayout(size.x * 3 / 4,
                    size.y * 9 / 10);
        }
        TextView textView = diag.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }

    /**
     * Same as the other showAlert, but takes a ready-made message string and does not return the
     * dialog.
     */
    static public void showAlert(int title, String message, Context context) {
        Dialog diag = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message).setPositiveButton(R.string.ok, null)
                .create();
        diag.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        diag.show();
    }

    public interface ConfirmListener {

        void onConfirm();
    }

    public interface OnNoteEdit {

        /**
         * Returns true to accept the text and close the prompt, or false to keep it open with the
         * error line shown.
         */
        boolean onEdited(String text);
    }
    public interface PromptEventListener {

        /**
         * Gets the prompt's EditText so the handler can read or change the text.
         */
        boolean buttonPressed(EditText input);
    }
}
