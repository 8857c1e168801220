package com.elnerix.app

import android.app.Application
import com.elnerix.app.di.AppContainer

/** Application class: builds the dependency container in onCreate. */
class ElneRixApp : Application() {
    lateinit var container: AppContainer
        private set

    /** 进程启动时刻。 */
    val processStartMs: Long = System.currentTimeMillis()

    override fun onCreate() {
        super.onCreate()
        // Reading container before this line throws UninitializedPropertyAccessException.
        container = AppContainer(this)
    }
}
