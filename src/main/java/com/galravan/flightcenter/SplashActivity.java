/*
 * Makes sure storage is set up, then opens LaunchActivity and finishes, so the back button does
 * not return to this screen.
 */
package com.galravan.flightcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galravan.flightcenter.components.FileUtils;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileUtils.checkStorageSetup();

        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
        finish();
    }
}
