package com.elnerix.app.sharing

import android.content.Context

/** 分享服务发给本机的令牌，保存在应用私有设置中。 */
class ShareCredentials(context: Context) {
    private val prefs = context.getSharedPreferences("elnerix_share_credentials", Context.MODE_PRIVATE)

    /** Null until a token has been saved. */
    fun loadToken(): String? = prefs.getString("token", null)

    fun saveToken(token: String) {
        prefs.edit().putString("token", token).apply()
    }
}
