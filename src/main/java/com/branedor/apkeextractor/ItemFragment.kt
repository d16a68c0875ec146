/*
 * Lists the device's installed applications in a RecyclerView, as a single column or a grid, and
 * opens OptionActivity for the app the user taps. onCreateView loads every installed app once,
 * splits it into systemApps and userApps, and binds an adapter over the full list. The menu
 * handlers then swap the adapter between those three lists, sort them, or filter them through the
 * search box. The checked states of the package, system-app and version items are saved to
 * SharedPreferences by saveInPref, which also updates the matching menu item. That is why
 * onCreateOptionsMenu must run and set optionsMenu before any item handler or saveInPref touches
 * it.
 */
package com.branedor.apkeextractor

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * The fragment acts as its own row-click listener, so each adapter built here reports taps back to
 * onClick.
 */
class ItemFragment : Fragment(), MyItemRecyclerViewAdapter.OnClickListener, Constants {

    /**
     * A value of 1 or less gives a linear list; anything larger gives a grid with that many
     * columns.
     */
    private var mColumnCount = 1
    /**
     * Set to this in onCreateView and handed to every adapter created in this class.
     */
    lateinit var mlistener: MyItemRecyclerViewAdapter.OnClickListener
    lateinit var appInfo : ApplicationInfo
    lateinit var recyclerView : RecyclerView
    lateinit var rootView : View
    /**
     * The full installed-app list, kept so that the search reset and the "all" option can rebuild
     * the adapter over it.
     */
    lateinit var packages : List<ApplicationInfo>
    /**
     * systemApps and userApps split packages between them, so each app appears in exactly one of
     * the two.
     */
    lateinit var systemApps : ArrayList<ApplicationInfo>
    lateinit var userApps : ArrayList<ApplicationInfo>
    lateinit var adapter: MyItemRecyclerViewAdapter
    lateinit var sharedPref: SharedPreferences
    lateinit var optionsMenu: Menu
    lateinit var searchMenuItem: MenuItem

    /**
     * ApplicationInfo is Parcelable, so the tapped app travels to OptionActivity whole under the
     * "ApplicationInfo" extra key.
     */
    override fun onClick(appInfo: ApplicationInfo) {
        this.appInfo = appInfo
        val i = Intent(activity,OptionActivity::class.java)
        i.putExtra("ApplicationInfo",appInfo)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is built directly instead of through newInstance,
        // and the column count then stays at 1.
        arguments?.let {
            mColumnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // inflater!! throws if the framework passes no inflater.
        rootView = inflater!!.inflate(R.layout.fragment_item_list, container, false)


        //Shared Preference for user
        sharedPref = activity!!.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE)

        //adding menu event for this fragment
        setHasOptionsMenu(true)


        // Set the adapter
        mlistener = this
        recyclerView = rootView.findViewById(R.id.list)
        if (mColumnCount <= 1) {
            recyclerView.layoutManager = LinearLayoutManager(activity)
        } else {
            recyclerView.layoutManager = GridLayoutManager(activity, mColumnCount)
        }
        // GET_META_DATA also fills each entry's meta-data bundle.
        packages =  activity!!.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)


        //getting list of system apps and user apps
        systemApps = ArrayList()
        userApps = ArrayList()
        for (app in packages)
        {
            //only adding apps with flag (FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP)
            if ((app.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0)
            {
                systemApps.add(app)
            }
            else
            {
                userApps.add(app)
            }
        }

        // Any failure while loading the ad is only logged, so the list below still gets its
        // adapter.
        try {
            //adding banner add
            val adView: AdView = rootView.findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
        catch (e : Exception)
        {
            e.printStackTrace()
        }

        // The first adapter always shows every installed app, whatever system-app choice was
        // saved.
        adapter = MyItemRecyclerViewAdapter(packages, mlistener)
        recyclerView.adapter = adapter


        return rootView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }


    private fun sortByName(){

        sortEveryList(object : java.util.Comparator<ApplicationInfo> {
            override fun compare(l1: ApplicationInfo, l2: ApplicationInfo): Int {
                // String.compareTo is case-sensitive, so "Zoom" sorts before "alarm". Labels are
                // loaded again on every comparison.
                return l1.loadLabel(activity!!.packageManager).toString().compareTo(l2.loadLabel(activity!!.packageManager).toString())
            }
        })
    }
    // inflate the action menu
    override fun onCreateOptionsMenu( menu : Menu?,
                                      inflater: MenuInflater?) {

        // The menu is cleared after the super call so that this fragment's items replace whatever
        // was inflated before.
        super.onCreateOptionsMenu(menu, inflater)
        //clear previous options
        menu!!.clear()
        // Kept so that onOptionsItemSelected and saveInPref can toggle other items; reading it
        // before the menu is created throws, since it is lateinit.
        optionsMenu = menu

        //inflate menu to add search items
        inflater!!.inflate(R.menu.fragment_main, menu)

        // Get the menu item.via  its id
        searchMenuItem = menu.findItem(R.id.menu_search)
        // Get the SearchView and set the searchable configuration
        val searchView = searchMenuItem.getActionView() as SearchView
        if (searchView != null) {
            searchView.queryHint = getString(R.string.menu_search)
            searchView.maxWidth = 2129960
            // listening to search query text change
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false lets the SearchView carry out its default submit handling.
                override fun onQueryTextSubmit(s: String): Boolean {
                    return false
                }

                // Non-empty text filters the current adapter. Clearing the text builds a fresh
                // adapter over packages, so clearing shows all apps again even if only system or
                // user apps were shown before.
                override fun onQueryTextChange(s: String): Boolean {
                    // filter recycler view when text is changed
                    if (s.length > 0) {
                        adapter.getFilter().filter(s)
                    } else {
                        adapter = MyItemRecyclerViewAdapter(packages, mlistener)
                        recyclerView.adapter = adapter
                    }

                    return false
                }
            })

        }

        //Initialization of the menu
        val packageItem =  menu.findItem(R.id.action_package)
        // If nothing is saved, the package and version items start checked and the system-app item
        // starts unchecked.
        packageItem.setChecked(sharedPref.getBoolean(APP_PREF_PACKAGE,true))

        val systemAppItem =  menu.findItem(R.id.action_system_app)
        systemAppItem.setChecked(sharedPref.getBoolean(APP_PREF_SYSTEM,false))

        val versionItem =  menu.findItem(R.id.action_version)
        versionItem.setChecked(sharedPref.getBoolean(APP_PREF_VERSION,true))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        //start this app play store by pressing rate app button
        when (item.getItemId()) {
            // Android does not toggle checkable menu items by itself, so each branch flips the
            // check state by hand. Unchecking "all" shows only user apps. Checking it shows every
            // app and also clears the saved system-app choice.
            R.id.action_all -> {

                if(item.isChecked())
                {
                    item.setChecked(false)
                    adapter = MyItemRecyclerViewAdapter(userApps,mlistener)
                    recyclerView.adapter = adapter

                }
                else
                {
                    item.setChecked(true)
                    optionsMenu.findItem(R.id.action_system_app).setChecked(false)
                    saveInPref(APP_PREF_SYSTEM,false )
                    adapter = MyItemRecyclerViewAdapter(packages,mlistener)
                    recyclerView.adapter = adapter

                }
                // This redraws whichever adapter was just attached.
                adapter.notifyDataSetChanged()
            }

            // This toggle only saves the choice and redraws the rows; the list contents stay the
            // same.
            R.id.action_package -> {

                if(item.isChecked())
                {
                    item.setChecked(false)
                    saveInPref(APP_PREF_PACKAGE,false )
                }
                else{
                    item.setCheckable(true)
                    saveInPref(APP_PREF_PACKAGE,true )
                }

                adapter.notifyDataSetChanged()
            }
            // The market: URI opens the store app. If no activity can handle it,
            // ActivityNotFoundException falls back to the web page for the same package id.
            R.id.action_rate -> try {
                context!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context!!.packageName)))
            } catch (anfe: ActivityNotFoundException) {
                context!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context!!.packageName)))
            }
            R.id.action_settings -> {
                //sort the list by app name
                item.setChecked(true)
                optionsMenu.findItem(R.id.action_sort).setChecked(false)
                sortByName()
                adapter.notifyDataSetChanged()

            }
            // Sends a plain-text link to this app's store page through a chooser, so the user
            // picks the receiving app.
            R.id.action_share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + context!!.packageName)
                sendIntent.type = "text/plain"
                context!!.startActivity(Intent.createChooser(sendIntent, "Share with"))
            }
            // Checks this sort item and unchecks the name-sort item, so only one sort option
            // appears checked.
            R.id.action_sort -> {
                item.setChecked(true)
                optionsMenu.findItem(R.id.action_settings).setChecked(false)
                sortByAppVersion()
                adapter.notifyDataSetChanged()
            }
            // Unchecking shows only user apps. Checking saves the choice, unchecks "all" and shows
            // only system apps.
            R.id.action_system_app -> {

                if(item.isChecked())
                {
                    item.setChecked(false)
                    saveInPref(APP_PREF_SYSTEM,false )
                    adapter = MyItemRecyclerViewAdapter(userApps,mlistener)
                    recyclerView.adapter = adapter

                }
                else{
                    item.setCheckable(true)
                    saveInPref(APP_PREF_SYSTEM,true )
                    optionsMenu.findItem(R.id.action_all).setChecked(false)
                    adapter = MyItemRecyclerViewAdapter(systemApps,mlistener)
                    recyclerView.adapter = adapter
                }

                adapter.notifyDataSetChanged()

            }
            R.id.action_version -> {
                if(item.isChecked())
                {
                    item.setChecked(false)
                    saveInPref(APP_PREF_VERSION,false )

                }
                else{
                    item.setCheckable(true)
                    saveInPref(APP_PREF_VERSION,true )
                }

                adapter.notifyDataSetChanged()
            }


        }
        // Every branch above falls through to the super call, whose result is what the menu system
        // receives.
        return super.onOptionsItemSelected(item)
    }

    fun sortByAppVersion(){

        // Sorts ascending by version code: comparing 12 with 7 returns 1, so the app at 7 comes
        // first, and apps given -1 go to the front.
        sortEveryList(object : java.util.Comparator<ApplicationInfo> {
            override fun compare(l1: ApplicationInfo, l2: ApplicationInfo): Int {
                val code1 = versionCode(l1)
                val code2 = versionCode(l2)
                return if (code1 > code2) {
                    1
                }
                else if(code1 < code2)
                {
                    -1
                }
                else{
                    0
                }
            }
        })
    }

    // An app uninstalled since the list was loaded has no version code left, so it counts as -1.
    private fun versionCode(app: ApplicationInfo) = try {
        // Flags 0 asks only for the basic package info, which is enough to read versionCode.
        activity!!.packageManager.getPackageInfo(app.packageName,0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }

    // Reorders every list and the rows shown (a search's own copy) in place; adapters pick up the
    // new order after notifyDataSetChanged.
    private fun sortEveryList(comparator: java.util.Comparator<ApplicationInfo>) {
        // Collections.sort is stable, so apps with equal keys keep their earlier order. For
        // example, sorting by version after sorting by name leaves apps with the same version in
        // name order.
        for (list in listOf(packages, userApps, systemApps, adapter.mValues)) java.util.Collections.sort(list, comparator)
    }

    /*
    * This method is saving user preferences
    * param key: key of shared preferences
    * param boolean value: value of key,
    *
    * */
    private fun saveInPref(key : String, value : Boolean) {

        // commit writes synchronously before the menu item is updated below.
        var editor = sharedPref.edit();
        editor.putBoolean(key, value)
        editor.commit();

        // A key that matches none of the three items is saved but changes nothing on the menu.
        if(key.equals(APP_PREF_PACKAGE)) {
            optionsMenu.findItem(R.id.action_package).setChecked(value)
        }
        if(key.equals(APP_PREF_SYSTEM)) {
            optionsMenu.findItem(R.id.action_system_app).setChecked(value)
        }

        if(key.equals(APP_PREF_VERSION)) {
            optionsMenu.findItem(R.id.action_version).setChecked(value)
        }

    }

    companion object {

        /**
         * The bundle key under which newInstance stores the column count and onCreate reads it
         * back.
         */
        private var ARG_COLUMN_COUNT = "column-count"

        /**
         * Storing the count in the fragment's arguments lets it survive when the system recreates
         * the fragment.
         */
        fun newInstance(columnCount: Int) =
            ItemFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
