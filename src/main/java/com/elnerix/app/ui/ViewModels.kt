package com.elnerix.app.ui

import android.app.Application

import com.elnerix.app.ElneRixApp
import com.elnerix.app.storage.AppDatabase

/**
 * Throws ClassCastException if the Application is not a ElneRixApp.
 */
private fun db(app: Application): AppDatabase = (app as ElneRixApp).container.database
