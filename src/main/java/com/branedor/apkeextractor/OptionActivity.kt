/*
 * Shows a pop-up for one installed app, received as an ApplicationInfo extra, with its label and
 * icon and three actions: share a text link to the app's store page, open the system settings page
 * for that app, or copy its APK to a folder on external storage. Extraction first needs the
 * write-storage permission. If it is missing, the request is made and onRequestPermissionsResult
 * calls write once it is granted. write copies the file on a worker thread, then on the UI thread
 * shows the interstitial ad if it has loaded, reports the path and closes the pop-up.
 */
package com.branedor.apkeextractor

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import java.io.File
import java.io.IOException

class OptionActivity : Activity(), Constants {

    /**
     * Request code that onRequestPermissionsResult matches to know the answer belongs to the
     * extract button.
     */
    val REQUEST_PERMISSION = 1
    /**
     * Set in onCreate before any listener is attached, so the click handlers and
     * onRequestPermissionsResult can read it.
     */
    lateinit var appInfo: ApplicationInfo
    lateinit var mContext: Context

    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // get the screen size of device
        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // set the width & height for pop up window
        val params = window.attributes
        // The pop-up is smaller than the screen, for example 1080 x 1920 pixels gives a 980 x 1720
        // window.
        params.width = width - 100
        params.height = height - 200

        // set the parameters for pop up window
        window.attributes = params

        //Set the back ground color transparent
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_option)

        // The cast fails if the starting intent has no "ApplicationInfo" extra or holds another
        // type.
        appInfo = intent.getParcelableExtra<Parcelable>("ApplicationInfo") as ApplicationInfo
        mContext = this

        val mAppName: TextView = findViewById(R.id.title)
        mAppName.text = appInfo.loadLabel(mContext.packageManager)

        val mAppIcon: ImageView = findViewById(R.id.icon)
        mAppIcon.setImageDrawable(appInfo.loadIcon(mContext.packageManager))

        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = resources.getString(R.string.interstitial)
        }

        // Loading starts here so the ad can be ready by the time an extraction finishes.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        findViewById<View>(R.id.share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                    val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + appInfo.packageName)
                        sendIntent.type = "text/plain"
                    startActivity(Intent.createChooser(sendIntent, "Share image using"))

            }
        })

        findViewById<View>(R.id.info).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the settings page for this package. If no activity handles that, the
                // general list of applications opens instead.
                try {
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:"+appInfo.packageName)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                    startActivity(intent)
                }
            }
        })

        findViewById<View>(R.id.extract).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // When permission is missing, nothing is written here, and the copy happens later
                // in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@OptionActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
                } else {
                    write(appInfo)
                }
            }
        })

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == REQUEST_PERMISSION) {
            // An empty result means the request was cancelled. A denial falls through with no
            // message.
            if(grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                write(appInfo)
            }
        }
    }

    fun write(appInfo: ApplicationInfo) {
        // sourceDir is the path of the app's installed APK, which is the file being copied.
        val file: File = File(appInfo.sourceDir)

        // APP_DIR is read from the Constants interface this class implements.
        val dir:File = File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_DIR)

        if (!dir.exists()) {
            // mkdir creates only the last folder level.
            dir.mkdir()
        }

        // The copy is named after the app label, with characters a file name cannot hold made "_".
        // Two apps with the same label write to the same file.
        val newFile = File(dir.getAbsolutePath() + File.separator + appInfo.loadLabel(packageManager).toString().replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".apk")

        // The copy runs off the UI thread and reports back on it. overwrite = true replaces an
        // earlier extraction of the same app. The copy uses a 1024-byte buffer.
        Thread {
            try {
                file.copyTo(newFile, true, 1024)
            } catch (e: IOException) {
                // The pop-up stays open, so the user can try again.
                runOnUiThread { Toast.makeText(this, "Could not save : " + e.message, Toast.LENGTH_LONG).show() }
                return@Thread
            }
            runOnUiThread {
                // If the ad has not finished loading, only the toast is shown.
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                }

                Toast.makeText(this, "Save at : " + newFile.getAbsolutePath(), Toast.LENGTH_LONG).show()
                // Closing the pop-up here ends extraction. A toast remains visible after the
                // activity finishes.
                finish()
            }
        }.start()
    }
}
