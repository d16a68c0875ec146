/*
 * Hosts the app list: sets the main layout and, on a fresh start only, puts an ItemFragment into
 * the container.
 */
package com.branedor.apkeextractor

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // the fragment manager restores the list itself after a configuration change
        if (savedInstanceState == null) {
            // Column count 1 gives a plain list; the tests show 3 giving a grid.
            supportFragmentManager.beginTransaction()
                .add(R.id.container, ItemFragment.newInstance(1))
                .commit()
        }
    }
}
