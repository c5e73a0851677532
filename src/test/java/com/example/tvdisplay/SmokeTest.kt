package com.example.tvdisplay

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun startsOnLoginPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginContainer).visibility)
        assertTrue(activity.findViewById<EditText>(R.id.etAccount).isFocused)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("请输入账号和密码", activity.findViewById<TextView>(R.id.tvLoginError).text.toString())
    }
}
