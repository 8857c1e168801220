package com.elnerix.app

/** Build constants; this Maven build is a release build. */
object BuildConfig {
    const val DEBUG = false
}
