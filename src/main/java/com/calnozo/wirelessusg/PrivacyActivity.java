package com.calnozo.wirelessusg;

import android.app.Activity;
import android.os.Bundle;

/** The privacy policy, opened from the privacy popup's link; extra USER_PRIVACY is its title. */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_screen);
        String title = getIntent().getStringExtra("USER_PRIVACY");
        if (title != null)
            setTitle(title);
    }
}
