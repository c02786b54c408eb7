// Stand-in for the host game engine's com.m2.m2frame.AppActivity: the engine's main activity, which the game's
// activity extends; it keeps the one last created for NOVASDKUtil to read.
package com.m2.m2frame;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    private static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    public static Activity getActivity() {
        return activity;
    }
}
