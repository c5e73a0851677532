/*
 * Shows an expired-login toast, clears the stored login and returns to login.
 */
package com.example.tvdisplay

import android.widget.Toast

internal fun MainActivity.showLoginExpired() {
    Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_LONG).show()
    clearLoginData()
    showLoginPage()
}
