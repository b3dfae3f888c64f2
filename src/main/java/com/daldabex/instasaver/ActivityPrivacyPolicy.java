package com.daldabex.instasaver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.daldabex.instasaver.helpers.SFUtils;

/**
 * Shows the privacy policy; the text itself comes from the layout's string resource.
 */
public class ActivityPrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that every view inflated afterwards takes its
        // styles.
        setTheme(R.style.AppThemeInsta);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        // The title is set first, so its text view exists when the font is applied.
        toolbar.setTitle(R.string.privacy_policy_title);
        SFUtils.setCustomFontOnToolbar(this, toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only closes this screen, which returns to the one below it in the
                // back stack.
                finish();
            }
        });
    }
}
