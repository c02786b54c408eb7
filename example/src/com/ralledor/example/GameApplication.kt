package com.ralledor.example

import android.util.Log
import com.m2.m2frame.MainAppBaseData
import com.ralledor.sdk.NovaKit

/** The host game's application, the engine's own extended: hands its creation to the SDK. */
class GameApplication : MainAppBaseData() {
    override fun onCreate() {
        super.onCreate()
        NovaKit.onApplicationCreate(this)
        Log.i(GameActivity.TAG, "application created, NovaKit.onApplicationCreate done")
    }
}
