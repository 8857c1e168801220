/*
 * Sets a WatchRule's scope, which defaults to APP_ALL there.
 */
package com.elnerix.core.model

enum class WatchScope { APP_ALL, GROUP, PERSON, PERSON_IN_GROUP }
