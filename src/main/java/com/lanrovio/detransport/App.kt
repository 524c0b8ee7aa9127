/*
 * Keeps the running Application in a global so code without a Context can reach resources.
 */
package com.lanrovio.detransport

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }


    companion object {
        lateinit var instance: App
    }
}
