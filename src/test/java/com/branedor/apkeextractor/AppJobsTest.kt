/*
 * Robolectric tests that drive the whole app on a simulated device: the splash, the app list with
 * its menu, search and sort, and the per-app options screen with share, info and APK extraction.
 * Before each test four fake packages are installed beside the app itself, two of them flagged as
 * system apps, each pointing at a cache file with known text. Most tests open MainActivity, take
 * its ItemFragment, press items of its options menu and read rows back from the RecyclerView after
 * idling the main looper. Results that arrive from another thread are polled with waitFor before
 * asserting, and menu choices are checked again in the APP_PREF shared preferences.
 */
package com.branedor.apkeextractor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

// a screen tall enough that every row of the list is laid out
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * Robolectric's application; its shadow reports started activities and takes granted
     * permissions for every helper.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app under test is itself installed, so it always lists under this label beside the four
     * fakes.
     */
    private val self = "APK Extractor"

    /**
     * Runs before every test, so each starts with five rows: three user apps (the app itself,
     * Zoom, apple) and two system apps.
     */
    @Before
    fun installApps() {
        // Labels and codes are chosen so the two sorts differ: by label Camera, Maps, Zoom, apple
        // (capitals first); by code Maps 5, apple 10, Camera 20, Zoom 30.
        install("com.example.zoom", "Zoom", 30, 0)
        install("com.example.apple", "apple", 10, 0)
        // Camera carries FLAG_SYSTEM and Maps FLAG_UPDATED_SYSTEM_APP; the tests expect both under
        // system apps.
        install("com.example.camera", "Camera", 20, ApplicationInfo.FLAG_SYSTEM)
        install("com.example.maps", "Maps", 5, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
    }

    private fun install(name: String, label: String, code: Int, appFlags: Int) {
        // A real file with known text sits behind sourceDir, so the extract test can compare the
        // copied APK's contents.
        val apk = File(app.cacheDir, "$name.apk").apply { writeText("apk of $name") }
        // versionName is built from the code, so Zoom shows as 30.0; the label goes in
        // nonLocalizedLabel, which is read without any string resource.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            versionCode = code
            versionName = "$code.0"
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
                flags = appFlags
                sourceDir = apk.path
            }
        })
    }

    /**
     * Runs every task queued on the main looper, such as layout passes and posted adapter updates.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // for work that runs on its own thread and reports through the main looper
    private fun waitFor(done: () -> Boolean) {
        // Up to 50 tries 100 ms apart, about five seconds; on timeout it returns quietly and the
        // caller's next assertion fails instead.
        for (i in 0 until 50) {
            idle()
            if (done()) return
            Thread.sleep(100)
        }
    }

    private fun openList(): ItemFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The cast fails loudly if anything but an ItemFragment sits in the container.
        return main.supportFragmentManager.findFragmentById(R.id.container) as ItemFragment
    }

    /**
     * view picks which text of each row to read: the label by default, or the package or version
     * field.
     */
    private fun rows(fragment: ItemFragment, view: Int = R.id.id): List<String> {
        idle()
        val list = fragment.recyclerView
        // Only attached children are read, which the tall screen makes every row; a hidden field
        // reads as an empty string, which is how the toggle tests see it switched off.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(view) }
            .map { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    }

    /**
     * Acts as a tap on the menu item with that id, running the fragment's menu handling.
     */
    private fun select(fragment: ItemFragment, id: Int) = fragment.optionsMenu.performIdentifierAction(id, 0)

    private fun prefs() = app.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)

    private fun openOptions(label: String): OptionActivity {
        val fragment = openList()
        // The position is the label's index in rows(), so the label must be unique and on screen;
        // a missing one gives -1 and the click fails.
        val position = rows(fragment).indexOf(label)
        fragment.recyclerView.getChildAt(position).performClick()
        // The click must have started OptionActivity, and that same intent is used to build it.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(OptionActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(OptionActivity::class.java, intent).setup().get()
    }

    private fun sharedText(chooser: Intent): String {
        // Sharing goes through a chooser; the real send intent and its text sit inside
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun launchShowsSplashThenStartsMainActivity() {
        val splash = Robolectric.buildActivity(SpashScreen::class.java).setup().get()
        // The first child of the content root must be a TextView showing the app's label.
        assertEquals(self, (splash.findViewById<View>(android.R.id.content) as android.view.ViewGroup)
            .getChildAt(0).let { (it as TextView).text.toString() })
        var next: Intent? = null
        // The splash starts MainActivity only after a wait, so the started-activity queue is
        // polled until it holds an intent.
        waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun listShowsEveryInstalledAppWithPackageAndVersion() {
        val fragment = openList()
        assertEquals(setOf(self, "Zoom", "apple", "Camera", "Maps"), rows(fragment).toSet())
        // zoom is Zoom's row position, reused to read its package and version fields.
        val zoom = rows(fragment).indexOf("Zoom")
        assertEquals("com.example.zoom", rows(fragment, R.id.content)[zoom])
        assertEquals("Version : 30.0", rows(fragment, R.id.version)[zoom])
        // Column count 1 from MainActivity gives a linear list, not a grid.
        assertTrue(fragment.recyclerView.layoutManager !is GridLayoutManager)

        // an app uninstalled after the list loaded keeps its row, with no version
        shadowOf(app.packageManager).deletePackage("com.example.zoom")
        fragment.adapter.notifyDataSetChanged()
        assertEquals("Version : ", rows(fragment, R.id.version)[zoom])
        // Sorting reorders the loaded rows without reloading them, so the uninstalled app is still
        // there: 5 rows.
        select(fragment, R.id.action_sort)
        assertEquals(5, rows(fragment).size)

        val grid = ItemFragment.newInstance(3)
        // commitNow attaches the new fragment at once, so its RecyclerView exists for the next
        // line.
        fragment.activity!!.supportFragmentManager.beginTransaction().replace(R.id.container, grid).commitNow()
        assertEquals(3, (grid.recyclerView.layoutManager as GridLayoutManager).spanCount)
    }

    private fun search(fragment: ItemFragment, query: String, expected: Set<String>) {
        val searchView = fragment.optionsMenu.findItem(R.id.menu_search).actionView as SearchView
        idle()
        // false sets the text without submitting, so only a text change reaches the list.
        searchView.setQuery(query, false)
        // Filtering finishes asynchronously, so rows are polled until they match; the assert after
        // it still fails on timeout.
        waitFor { rows(fragment).toSet() == expected }
        assertEquals(expected, rows(fragment).toSet())
    }

    @Test
    fun searchFiltersByLabelIgnoringCase() {
        val fragment = openList()
        // Matching ignores case, so CAM finds Camera and, next, C finds the c in APK Extractor.
        search(fragment, "CAM", setOf("Camera"))
        // a shorter query searches every app again, not only the rows left by the longer one
        search(fragment, "C", setOf(self, "Camera"))
    }

    @Test
    fun emptySearchBringsEveryAppBack() {
        val fragment = openList()
        // With only system apps shown, the search sees just Camera and Maps, both containing a.
        select(fragment, R.id.action_system_app)
        search(fragment, "a", setOf("Camera", "Maps"))
        // An empty query brings back all five rows, dropping the system filter too.
        search(fragment, "", setOf(self, "Zoom", "apple", "Camera", "Maps"))
    }

    @Test
    fun allAppsTogglesBetweenUserAppsAndAllApps() {
        val fragment = openList()
        assertTrue(fragment.optionsMenu.findItem(R.id.action_all).isChecked)
        // Unchecking it leaves only the user apps.
        select(fragment, R.id.action_all)
        assertEquals(setOf(self, "Zoom", "apple"), rows(fragment).toSet())

        select(fragment, R.id.action_system_app)
        // Choosing all apps while system apps is on turns system apps off, in the menu and in the
        // preferences.
        select(fragment, R.id.action_all)
        assertEquals(5, rows(fragment).size)
        assertFalse(fragment.optionsMenu.findItem(R.id.action_system_app).isChecked)
        // The default true means this passes only if false was really stored.
        assertFalse(prefs().getBoolean("APP_PREF_SYSTEM", true))
    }

    @Test
    fun systemAppsShowsFlaggedAndUpdatedSystemApps() {
        val fragment = openList()
        select(fragment, R.id.action_system_app)
        // Both flags count as system apps, and the user apps drop out.
        assertEquals(setOf("Camera", "Maps"), rows(fragment).toSet())
        assertTrue(fragment.optionsMenu.findItem(R.id.action_system_app).isChecked)
        // System apps and all apps exclude each other: checking one unchecks the other.
        assertFalse(fragment.optionsMenu.findItem(R.id.action_all).isChecked)
        assertTrue(prefs().getBoolean("APP_PREF_SYSTEM", false))

        // Selecting it again returns to the user apps, not to all apps.
        select(fragment, R.id.action_system_app)
        assertEquals(setOf(self, "Zoom", "apple"), rows(fragment).toSet())
        assertFalse(prefs().getBoolean("APP_PREF_SYSTEM", true))
    }

    @Test
    fun showPackageNameAndVersionToggles() {
        val fragment = openList()
        // Both toggles are checked the same way: the menu item, the row field it hides and its
        // preference key.
        for ((item, view, key) in listOf(Triple(R.id.action_package, R.id.content, "APP_PREF_PACKAGE"),
                Triple(R.id.action_version, R.id.version, "APP_PREF_VERSION"))) {
            select(fragment, item)
            // Hidden fields read as empty in rows(), so every row must be blank here.
            assertTrue(rows(fragment, view).all { it.isEmpty() })
            assertFalse(prefs().getBoolean(key, true))
            select(fragment, item)
            assertTrue(rows(fragment, view).none { it.isEmpty() })
            assertTrue(fragment.optionsMenu.findItem(item).isChecked)
        }
    }

    @Test
    fun savedChoicesComeBackInTheMenu() {
        // Opens a fresh list each call, so the menu is built from whatever is stored at that
        // moment.
        fun checks() = openList().optionsMenu.let { menu ->
            listOf(R.id.action_package, R.id.action_system_app, R.id.action_version).map { menu.findItem(it).isChecked }
        }
        // With nothing stored: package shown, system apps off, version shown.
        assertEquals(listOf(true, false, true), checks())
        // commit writes synchronously, so the next openList reads the new values.
        prefs().edit().putBoolean("APP_PREF_PACKAGE", false).putBoolean("APP_PREF_SYSTEM", true)
            .putBoolean("APP_PREF_VERSION", false).commit()
        assertEquals(listOf(false, true, false), checks())
    }

    // picks the other sort first, so the order shown is the chosen sort's own; it sorts the rows
    // of a search, then the search is cleared and the system apps are shown
    private fun assertSort(item: Int, other: Int, expected: List<String>) {
        val fragment = openList()
        // Search a hides only Zoom, which is why the sorted rows are expected minus Zoom.
        search(fragment, "a", setOf(self, "apple", "Camera", "Maps"))
        select(fragment, other)
        select(fragment, item)
        assertEquals(expected - "Zoom", rows(fragment))
        search(fragment, "", expected.toSet())
        // Clearing the search keeps the chosen order across all five rows.
        assertEquals(expected, rows(fragment))
        assertTrue(fragment.optionsMenu.findItem(item).isChecked)
        assertFalse(fragment.optionsMenu.findItem(other).isChecked)
        select(fragment, R.id.action_system_app)
        assertEquals(expected.filter { it == "Camera" || it == "Maps" }, rows(fragment))
    }

    /**
     * action_settings sorts by label with capitals first, so apple comes after Zoom.
     */
    @Test
    fun sortByNameOrdersByLabel() =
        assertSort(R.id.action_settings, R.id.action_sort, listOf(self, "Camera", "Maps", "Zoom", "apple"))

    /**
     * action_sort orders by version code upward, with the app itself expected ahead of Maps' 5.
     */
    @Test
    fun sortByVersionOrdersByVersionCode() =
        assertSort(R.id.action_sort, R.id.action_settings, listOf(self, "Maps", "apple", "Camera", "Zoom"))

    @Test
    fun rateOpensTheStorePage() {
        // Without checkActivities, Robolectric records the start even though no store app exists,
        // so the market link is what comes out.
        select(openList(), R.id.action_rate)
        assertEquals(Uri.parse("market://details?id=com.branedor.apkeextractor"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun rateFallsBackToTheWebPageWithoutAStoreApp() {
        val web = Uri.parse("http://play.google.com/store/apps/details?id=com.branedor.apkeextractor")
        // Only the web link resolves, and checkActivities(true) makes starting an unresolvable
        // intent throw, so the market link fails and the app falls back.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web), ResolveInfo())
        shadowOf(app).checkActivities(true)
        select(openList(), R.id.action_rate)
        assertEquals(web, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun shareAppNamesThisAppsStorePage() {
        select(openList(), R.id.action_share)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertTrue(sharedText(chooser).endsWith("details?id=com.branedor.apkeextractor"))
    }

    @Test
    fun tapOnARowOpensItsOptions() {
        val options = openOptions("Zoom")
        // The options screen titles itself with the tapped app's label and shows an icon.
        assertEquals("Zoom", options.findViewById<TextView>(R.id.title).text.toString())
        assertNotNull(options.findViewById<android.widget.ImageView>(R.id.icon).drawable)
    }

    @Test
    fun shareChosenAppNamesItsStorePage() {
        val options = openOptions("Zoom")
        options.findViewById<View>(R.id.share).performClick()
        // Here the shared link names the chosen app's package, not this app's.
        assertTrue(sharedText(shadowOf(app).nextStartedActivity).endsWith("details?id=com.example.zoom"))
    }

    @Test
    fun infoOpensTheAppDetailsSettings() {
        val options = openOptions("Zoom")
        options.findViewById<View>(R.id.info).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.example.zoom"), intent.data)
    }

    /**
     * Where the copy lands: a folder on external storage, the file named after the label, not the
     * package.
     */
    private val extracted get() = File(Environment.getExternalStorageDirectory(), "mExtractedApps/Zoom.apk")

    @Test
    fun extractAsksForStorageThenCopiesTheApk() {
        val options = openOptions("Zoom")
        options.findViewById<View>(R.id.extract).performClick()
        // Clicking extract without the permission only asks for it; nothing is written yet.
        val asked = shadowOf(options).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        assertFalse(extracted.exists())

        // The grant calls back into the activity, which copies on another thread and finishes once
        // done.
        options.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { options.isFinishing }
        // The copy holds the text that install wrote behind Zoom's sourceDir.
        assertEquals("apk of com.example.zoom", extracted.readText())
        assertEquals("Save at : " + extracted.absolutePath, ShadowToast.getTextOfLatestToast())
        assertTrue(options.isFinishing)
    }

    @Test
    fun extractWritesNothingWhenStorageIsDeniedOrUnwritable() {
        val options = openOptions("Zoom")
        options.findViewById<View>(R.id.extract).performClick()
        val asked = shadowOf(options).lastRequestedPermission
        // A denial and an empty result, as when the request is interrupted, both leave storage
        // untouched and the screen open.
        options.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        options.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf())
        assertFalse(extracted.exists())
        assertFalse(options.isFinishing)

        // a plain file where the folder should be: the copy fails and says so
        extracted.parentFile!!.writeText("")
        // With the permission already held, the click goes straight to copying without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        options.findViewById<View>(R.id.extract).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The failure toast starts with this prefix and the screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save : "))
        assertFalse(options.isFinishing)
    }
}
