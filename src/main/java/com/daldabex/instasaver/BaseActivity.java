package com.daldabex.instasaver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.daldabex.instasaver.helpers.SettingsManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's activities: gives them the context, the settings and a main-thread handler,
 * and keeps them registered with EventBus while started. EventBus refuses a class without a
 * @Subscribe method, so every subclass needs one.
 */
public class BaseActivity extends AppCompatActivity {
    Context context;
    SettingsManager settingsManager;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so they are ready for anything the restore of the fragments
        // runs.
        context = this;
        settingsManager = new SettingsManager(this);
        handler = new Handler();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same object, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onStart, so a stopped activity receives no events.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
