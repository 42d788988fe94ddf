/*
 * Keeps the signed-in user's state in the private "user" preferences file: a login marker, the
 * name, the token and a refresh flag. Every setter writes with commit, so the change reaches disk
 * before the call returns. Whether a user is logged in depends only on whether the "login" key
 * exists, so removing that key is what ends the session. refreshToken runs only while that key
 * exists; it posts the current token and later saves any token the answer returns through
 * setToken.
 */
package com.zalnefen.pa.util

import android.content.Context
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson

object Login {
    data class UserInfo(var name: String)

    /**
     * Tests only whether the key exists; the "true" string written by setLogin is never read back.
     */
    fun isLogin(context: Context): Boolean {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        return pre.contains("login")
    }

    fun setLogin(context: Context, name: String, token: String) {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val editor = pre.edit()
        editor.putString("login", "true")
        editor.putString("name", name)
        editor.putString("token", token)

        editor.commit()
    }

    fun setToken(context: Context, token: String) {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val editor = pre.edit()
        editor.putString("token", token)
        editor.commit()
    }

    fun setNeedRefresh(context: Context) {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val editor = pre.edit()
        editor.putBoolean("need_fresh", true)
        editor.commit()
    }

    fun clearNeedRefresh(context: Context) {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val editor = pre.edit()
        editor.putBoolean("need_fresh", false)
        editor.commit()
    }

    /**
     * Defaults to true, so a refresh counts as needed until clearNeedRefresh has run at least
     * once.
     */
    fun isNeedRefresh(context: Context): Boolean {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        return pre.getBoolean("need_fresh", true)
    }

    /**
     * The name and the refresh flag are kept, so getLoginInfo still returns the last name after
     * logout.
     */
    fun logout(context: Context) {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val editor = pre.edit()
        editor.remove("login")
        editor.remove("token")
        editor.commit()
    }

    fun getLoginInfo(context: Context): UserInfo {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        return UserInfo(pre.getString("name", ""))
    }

    fun getToken(context: Context): String {
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        return pre.getString("token", "")
    }

    // Exchanges the stored token for a fresh one and saves it
    fun refreshToken(context: Context) {
        // When the user is not logged in, no request is sent and nothing is saved; otherwise the
        // token header is read now, while the answer is handled later in Fuel's callback.
        if(isLogin(context)) {
            Fuel.post("https://auth.service.example/api/auth-refresh")
                    .header(mapOf("token" to getToken(context.applicationContext)))
                    .responseJson { _, _, result ->
                        val (json, _) = result
                        // A failed request leaves json null, an answer without a token has no
                        // "token" field, and in both cases the old token stays stored.
                        if (json != null) {
                            if (json.obj().has("token")) {
                                val token = json.obj().getString("token")
                                setToken(context, token)
                            }
                        }
                    }
        }
    }

}
