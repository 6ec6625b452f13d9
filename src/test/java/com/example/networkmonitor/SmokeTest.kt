package com.example.networkmonitor

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun opens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("5", a.findViewById<EditText>(R.id.etTotalCount).text.toString())
    }
}
