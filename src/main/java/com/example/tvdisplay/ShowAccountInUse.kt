/*
 * Warns that the account is in use elsewhere, then forces a fresh login.
 */
package com.example.tvdisplay

import android.widget.Toast

internal fun MainActivity.showAccountInUse() {
    Toast.makeText(this, "该账号已在其他设备登录", Toast.LENGTH_LONG).show()
    clearLoginData()
    showLoginPage()
}
