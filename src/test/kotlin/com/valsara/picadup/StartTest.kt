package com.valsara.picadup

import android.view.View
import com.valsara.picadup.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        TestDevice.resetApp()
        TestDevice.primaryStorage()
    }

    @Test
    fun splashShowsThePermissionViewBeforeAccess() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.permsStorage).visibility)
    }
}
