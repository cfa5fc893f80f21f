/*
 * Application subclass that prepares crash reporting at startup. It hands the stored user email to
 * FileUtils, then initialises ACRA. The @ReportsCrashes settings make ACRA show a dialog built
 * from the app's strings and send reports to the given form URI.
 */
package com.galravan.flightcenter;

import android.app.Application;
import android.content.Context;

import com.galravan.flightcenter.components.FileUtils;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formUri = "https://crashreports.example/report.php",
        resDialogText = R.string.crash_dialog_text,
        resToastText = R.string.crash_toast_text,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogTheme = R.style.AppTheme_Report,
        mode = ReportingInteractionMode.DIALOG)

public class FlightCenter extends Application
{
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before the Application's onCreate, so the email
        // is set and ACRA is active from the earliest point of startup.
        FileUtils.setEmail(Settings.getUserEmail(this));
        ACRA.init(this);
    }

}
