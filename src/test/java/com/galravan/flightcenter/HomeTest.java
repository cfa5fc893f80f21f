/*
 * Drives the home screen, LaunchActivity, against ServiceStandIn, which records each call it
 * answers and keeps accounts and messages. Each test opens the screen, clicks its views, idles the
 * main looper so that dialogs and task results are delivered, and checks the views, the stored
 * Settings and the recorded calls. Tasks run on the thread that starts them because of the
 * executor override. The @After method clears the static Settings caches, so one test's values
 * don't leak into the next. The last two tests call the private methods gotLogin and updateEvents
 * by reflection.
 */
package com.galravan.flightcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightclient.model.EventDto;
import com.galravan.stubs.ServiceStandIn;
import com.galravan.uav.data.DisplayUnits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The home screen's account, licence, messages and settings, with the service
 * stand-in answering; then the login status alerts and the event merge they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Set up anew before each test. Accounts and messages are added to it before the home screen
     * opens.
     */
    private ServiceStandIn service;
    /**
     * Set by openHome.
     */
    private LaunchActivity home;

    @Before
    public void startService() throws IOException {
        // The lists are emptied so the assertions see only this test's calls and reads.
        service = ServiceStandIn.forApp();
        service.calls.clear();
        service.readEvents.clear();
        // Tasks run as they are started; their results wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android hands the sticky connectivity broadcast to a receiver as it registers.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Settings keeps some values in static fields, which outlive a test's preferences. */
    @After
    public void forgetCachedSettings() {
        // Set to null so that the next read goes back to the preferences.
        ReflectionHelpers.setStaticField(Settings.class, "hasShownIntro", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Settings.class, "cache").clear();
        // settingsAboutAndHelp turns debug mode on, so it is switched off again for later tests.
        Settings.setDebugMode(false);
    }

    @Test
    public void logInAndOut() {
        service.accounts.put("pilot@home.test", "secret");
        openHome();
        // A wrong password gets the same alert as an unknown user.
        logIn(home, "pilot@home.test", "wrong");
        assertEquals(home.getString(R.string.login_unknown_message), alertMessage());
        logIn(home, "pilot@home.test", "secret");
        assertEquals("pilot@home.test", Settings.getUserEmail(home));
        assertEquals("pilot@home.test", text(R.id.account_id));
        assertEquals(View.GONE, visibility(R.id.launch_login));

        click(R.id.launch_logout);
        // Logging out asks first; the positive button confirms and idle runs the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Settings.getUserEmail(home));
        // The licence features go along with the account.
        assertNull(Settings.getFeatures(home));
        assertEquals(View.GONE, visibility(R.id.launch_logout));
        assertEquals(View.VISIBLE, visibility(R.id.launch_login));
        assertEquals(View.GONE, visibility(R.id.launch_unlock));
        assertEquals(home.getString(R.string.password_reset), text(R.id.account_id));
    }

    @Test
    public void registerChecksEmailThenLogsIn() {
        service.accounts.put("taken@home.test", "other");
        openHome();
        click(R.id.launch_account);
        // The register form is a framework DialogFragment, found through the framework
        // FragmentManager.
        View form = ((DialogFragment) home.getFragmentManager().findFragmentByTag(LaunchActivity.REGISTER_USER)).getView();
        fill(form, "taken@home.test", "fresh");
        form.findViewById(R.id.ok_button).performClick();
        idle();
        // The taken email stops everything before registering; the form stays open and is filled
        // again.
        assertEquals(home.getString(R.string.register_email_taken), alertMessage());

        fill(form, "new@home.test", "fresh");
        form.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals("fresh", service.accounts.get("new@home.test"));
        // Each submit checks the email first. Only the second goes on to register, add the device
        // and post the update, so registering also logs the user in.
        assertEquals(Arrays.asList("checkEmailAvailable", "checkEmailAvailable", "registerTyphoonUser",
                "addDevice", "postUpdate"), service.calls);
        assertEquals("new@home.test", Settings.getUserEmail(home));
        assertEquals(View.VISIBLE, visibility(R.id.launch_logout));
        // A successful registration closes the form.
        assertNull(home.getFragmentManager().findFragmentByTag(LaunchActivity.REGISTER_USER));
    }

    @Test
    public void refusedLicenceRefreshUnlocksNothing() {
        service.accounts.put("unpaid@home.test", "secret");
        openHome();
        logIn(home, "unpaid@home.test", "secret");
        // The log-in runs the update even without a licence.
        assertTrue(service.calls.contains("postUpdate"));
        // No licence gives an empty feature set rather than null.
        assertTrue(Settings.getFeatures(home).isEmpty());
        for (int id : new int[]{R.id.launch_telemetry, R.id.launch_stats, R.id.launch_media,
                R.id.launch_cable, R.id.launch_mission}) {
            assertFalse(home.findViewById(id).isEnabled());
        }
        // The update's equipment catalogue opens the equipment screens, which need no licence.
        assertTrue(home.findViewById(R.id.launch_equipment).isEnabled());
        // No expiry notice or info link shows for a licence that was never granted.
        assertEquals(View.GONE, visibility(R.id.expired_id));
        assertEquals(View.GONE, visibility(R.id.info_url));

        click(R.id.launch_unlock);
        DialogFragment unlock = (DialogFragment) home.getFragmentManager().findFragmentByTag(LaunchActivity.UNLOCK);
        // The refresh is refused and the dialog closes, with no feature gained.
        unlock.getView().findViewById(R.id.unlock_btn).performClick();
        idle();
        assertNull(home.getFragmentManager().findFragmentByTag(LaunchActivity.UNLOCK));
    }

    @Test
    public void messagesAreReadNewestFirstAndMarkedRead() {
        service.accounts.put("reader@home.test", "secret");
        // The second message is created 86400000 ms, one day, later, so it is shown first.
        service.addMessage("reader@home.test", "NOTIFICATION", 0, "Older");
        service.addMessage("reader@home.test", "NOTIFICATION", 86400000, "Newer");
        openHome();
        logIn(home, "reader@home.test", "secret");
        // The count shows the two unconsumed messages in brackets.
        assertEquals("(2)", text(R.id.mail_count));
        click(R.id.mail_icon);
        // Each pair is the message text and the positive button label: Next while messages remain,
        // Done on the last.
        for (String[] shown : new String[][]{{"Newer", "Next"}, {"Older", "Done"}}) {
            AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(shown[0], alertMessage());
            assertEquals(shown[1], message.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("(0)", text(R.id.mail_count));
        // One read is recorded per message, in the order shown: id 2, then id 1.
        assertEquals(Arrays.asList("[2]", "[1]"), service.readEvents);
        for (EventDto event : Settings.getEvents(home)) {
            assertTrue(event.isConsumed());
        }
        click(R.id.mail_icon);
        // With every message consumed, the icon shows no_new_messages instead.
        assertEquals(home.getString(R.string.no_new_messages), alertMessage());
    }

    @Test
    public void settingsAboutAndHelp() {
        // A map style stored by another version, which this one doesn't have, shows as the default.
        Context context = RuntimeEnvironment.getApplication();
        // Writes a value straight into the settings file, bypassing Settings.
        context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE)
                .edit().putString("map.tile_source", "TOPO").commit();
        openHome();
        click(R.id.launch_settings);
        View settings = ((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).getView();
        // The unknown style falls back to position 0.
        assertEquals(0, ((Spinner) settings.findViewById(R.id.settings_map_spinner)).getSelectedItemPosition());
        ((Spinner) settings.findViewById(R.id.settings_map_spinner)).setSelection(1, false);
        ((Spinner) settings.findViewById(R.id.settings_units_spinner)).setSelection(1, false);
        // Idling runs the spinners' listeners, which store the choices.
        idle();
        // Clearing the caches makes the getters below prove the choices were stored and not only
        // cached.
        forgetCachedSettings();
        assertEquals(TileSource.BING_HYBRID, Settings.getTileSource(home));
        assertEquals(DisplayUnits.IMPERIAL, Settings.getDisplayUnits(home));

        TextView heading = settings.findViewById(R.id.general_heading);
        // Debug mode is still off before each of the seven clicks, and on only after the seventh.
        for (int i = 0; i < 7; i++) {
            assertFalse(Settings.getDebugMode());
            heading.performClick();
        }
        assertTrue(Settings.getDebugMode());
        assertEquals(home.getString(R.string.debug_mode), heading.getText().toString());
        settings.findViewById(R.id.logs_button).performClick();
        idle();
        // The log goes to a viewer, or, on a host without logcat, an alert says it was not saved.
        assertTrue(shadowOf(home).getNextStartedActivity() != null
                || home.getString(R.string.log_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        settings.findViewById(R.id.done_button).performClick();
        idle();
        // Done closes the settings dialog.
        assertNull(home.getFragmentManager().findFragmentByTag("dialog"));

        // The app icon and the help icon each show an alert.
        click(R.id.uav_icon);
        assertEquals(home.getString(R.string.about_message), alertMessage());
        click(R.id.online_help_icon);
        assertEquals(home.getString(R.string.online_help_message), alertMessage());
    }

    @Test
    public void loginStatusAlerts() {
        openHome();
        // statuses[i] goes with messages[i]: a wrong password and an unknown user share one
        // message.
        String[] statuses = {"INVALID_PASSWORD", "UNKNOWN_USER", "MAXIMUM_DEVICES_REACHED", "MAXIMUM_USERS_REACHED", "ERROR"};
        int[] messages = {R.string.login_unknown_message, R.string.login_unknown_message,
                R.string.max_device_message, R.string.max_user_message, R.string.login_error_message};
        for (int i = 0; i < statuses.length; i++) {
            // gotLogin is private; it gets a status, an email and a device name.
            ReflectionHelpers.callInstanceMethod(home, "gotLogin", from(String.class, statuses[i]),
                    from(String.class, "pilot@home.test"), from(String.class, "device"));
            assertEquals(home.getString(messages[i]), alertMessage());
            // Every failing status hides the loading panel and stores no email.
            assertEquals(View.GONE, visibility(R.id.loading_panel));
            assertNull(Settings.getUserEmail(home));
        }
    }

    @Test
    public void updateEventsKeepsNewNotificationsOldestFirst() throws IOException {
        // One stored event: id 1, created at 5000, with data "Held".
        Settings.storeEvents(events("[{id:1,created:5000,eventType:'NOTIFICATION',data:'Held'}]"), RuntimeEnvironment.getApplication());
        openHome();
        // In the merge, id 1 keeps its stored data, the EXPIRE_MESSAGE event id 2 is dropped, and
        // ids 3 and 4 are added. The result is sorted by created time: 4 at 1000, 1 at 5000, 3 at
        // 9000.
        ReflectionHelpers.callInstanceMethod(home, "updateEvents", from(List.class, events(
                "[{id:1,created:5000,eventType:'NOTIFICATION',data:'Again'},{id:2,created:0,eventType:'EXPIRE_MESSAGE'},"
                        + "{id:3,created:9000,eventType:'NOTIFICATION'},{id:4,created:1000,eventType:'NOTIFICATION'}]")));
        List<Object> kept = new ArrayList<>();
        for (EventDto event : ReflectionHelpers.<List<EventDto>>getField(home, "knownEvents")) {
            kept.add(event.getId() + " " + event.getData());
        }
        // Events sent without data show it as null.
        assertEquals(Arrays.asList("4 null", "1 Held", "3 null"), kept);
        // The count covers all three kept notifications.
        assertEquals("(3)", text(R.id.mail_count));
    }

    private void openHome() {
        home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Checks that the screen is ready for login before a test goes on.
        assertTrue(home.findViewById(R.id.launch_login).isEnabled());
    }

    /** Logs in through the home screen's dialog, and runs the log-in and the update it starts. */
    static void logIn(LaunchActivity home, String email, String password) {
        home.findViewById(R.id.launch_login).performClick();
        // Lets the login dialog appear before it is looked up.
        MapActivityTest.run();
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(login.findViewById(android.R.id.content), email, "");
        // The positive button stays disabled while the password is empty.
        assertFalse(login.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        fill(login.findViewById(android.R.id.content), email, password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapActivityTest.run();
    }

    private static void fill(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email_edit)).setText(email);
        ((EditText) form.findViewById(R.id.password_edit)).setText(password);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    /**
     * Reads the message of the latest alert, which is the one the last step opened.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Events as the service sends them. */
    private static List<EventDto> events(String json) throws IOException {
        // Lenient parsing accepts the single quotes and unquoted names of the test strings. The
        // TypeReference keeps the list's element type.
        return new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
                .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
                .readValue(json, new TypeReference<List<EventDto>>() { });
    }
}
