package com.elnerix.core.model

/** Watch rule scoped to a whole app, a group, a person, or a person in a group. */
data class WatchRule(
    val id: Long,
    val appPackage: String,
    val scope: WatchScope = WatchScope.APP_ALL,
    /** Group-chat name. */
    val groupName: String? = null,
    /** Person name. */
    val personName: String? = null,
    val alertMode: AlertMode = AlertMode.NORMAL,
    val soundEnabled: Boolean = false,
    val vibrationEnabled: Boolean = false,
    val enabled: Boolean = true
)
