/*
 * Drives the real launch under Robolectric, resolving each activity class by name from the intents
 * the app itself produces, and prints the main list one line per row.
 */
package com.branedor.apkeextractor

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, not a test: Robolectric plays the phone. It launches the manifest's launcher
 * activity, lets the splash run, opens the activity that the splash started and prints the rows
 * of the main screen. Run it with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent; !! stops the run if the package has none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(launcher, launch).setup()

        // the splash waits on its own thread before it starts the main screen
        var next = shadowOf(app).nextStartedActivity
        // No time limit: the loop waits as long as the splash takes, and spins forever if it never
        // starts anything.
        while (next == null) {
            Thread.sleep(100)
            next = shadowOf(app).nextStartedActivity
        }
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        // Idling lets the list fragment attach and lay out its rows before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val list = main.findViewById<RecyclerView>(R.id.list)
        println("${main.javaClass.simpleName}: ${list.childCount} rows")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Each row prints its label, package and version text joined by bars.
            val text = listOf(R.id.id, R.id.content, R.id.version).map { row.findViewById<TextView>(it).text }
            println(text.joinToString(" | "))
        }
    }
}
