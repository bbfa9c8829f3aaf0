/*
 * Hosts the React Native component registered as "Story" and, once the base activity has set up,
 * lays a full-size view painted with the splash color over the content area.
 */
package com.valrolia.story;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "Story";
    }

    /**
     * Shows a splash view beside the React root view until JavaScript calls
     * AppContext.hideSplashScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added to android.R.id.content only after super.onCreate, so it is stacked above whatever
        // that call placed there.
        View splash = new View(this);
        splash.setBackgroundResource(R.color.splash);
        ((ViewGroup) findViewById(android.R.id.content)).addView(splash,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
