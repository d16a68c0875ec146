/*
 * Shows the splash layout, waits two seconds on a worker thread, then starts MainActivity and
 * finishes itself, so Back does not return to the splash screen.
 */
package com.branedor.apkeextractor

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class SpashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_spash_screen)

        object : Thread() {
            override fun run() {
                try {

                    // If this sleep is interrupted, control jumps to the catch block and
                    // MainActivity is never started.
                    sleep(2000)
                    //open main view
                    val i = Intent(baseContext, MainActivity::class.java)
                    startActivity(i)

                    //remove SplashScreen from back stack
                    finish()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }
}
