package com.ralledor.example

import android.app.Application
import android.util.Log
import com.ralledor.sdk.NovaKit

/** The host game's application: hands its creation to the SDK. */
class GameApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NovaKit.onApplicationCreate(this)
        Log.i(GameActivity.TAG, "application created, NovaKit.onApplicationCreate done")
    }
}
