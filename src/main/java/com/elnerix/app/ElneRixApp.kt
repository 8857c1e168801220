package com.elnerix.app

import android.app.Application
import androidx.work.Configuration
import com.elnerix.app.di.AppContainer

/**
 * Application class: builds the dependency container in onCreate. It also gives WorkManager its
 * configuration, WorkManager's own on-demand start, since nothing here runs androidx.startup.
 */
class ElneRixApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    /** 进程启动时刻。 */
    val processStartMs: Long = System.currentTimeMillis()

    override fun onCreate() {
        super.onCreate()
        // Reading container before this line throws UninitializedPropertyAccessException.
        container = AppContainer(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
