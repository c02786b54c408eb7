// Stand-in for the host game engine's com.m2.m2frame.MainAppBaseData: the engine's application, which the game's
// Application extends; it keeps itself for NOVASDKUtil to read.
package com.m2.m2frame;

import android.app.Application;

public class MainAppBaseData extends Application {
    private static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static Application getApplication() {
        return application;
    }
}
