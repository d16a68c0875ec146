/*
 * Shows installed apps as RecyclerView rows (label, package name, version and icon) and passes the
 * tapped app's ApplicationInfo to the listener. onCreateViewHolder captures the Context and the
 * APP_PREF preferences that binding and filtering later read, so a holder must be created before
 * any bind or filter runs. Each bind reads the version and package toggles afresh, so a changed
 * setting shows on the next rebind. The filter builds a list from the full set and stores it in
 * mList, and publishing swaps that list into mValues and redraws.
 */
package com.branedor.apkeextractor

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

/**
 * mValues holds the rows currently shown; a null mListener makes taps do nothing.
 */
class MyItemRecyclerViewAdapter(
    var mValues: List<ApplicationInfo>,
    private val mListener: OnClickListener?)
    : RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder>(), Constants {

    lateinit var mContext: Context
    lateinit var mList: List<ApplicationInfo>
    lateinit var sharedPref: SharedPreferences
    // Every row the adapter was given: each query filters these, not the rows the last one left.
    private val mAllValues = mValues

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_item, parent, false)

        // Until the first holder is created these lateinit fields are unset, and binding or
        // filtering would throw.
        mContext = parent.context
        sharedPref = mContext.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The holder keeps its own ApplicationInfo, and the click handler reads it at tap time, so
        // a recycled holder reports the app bound last.
        holder.mItem = mValues[position]
        holder.mIdView.text = mValues[position].loadLabel(mContext.getPackageManager())
        holder.mContentView.text = mValues[position].packageName
        // An app uninstalled since the list was loaded has no package info left, so its version is blank.
        holder.mVersionView.text = "Version : " + try { mContext.packageManager.getPackageInfo(mValues[position].packageName, 0).versionName } catch (e: PackageManager.NameNotFoundException) { "" }

        // Both toggles default to true, so with no saved preference the version and package name
        // are shown.
        if(sharedPref.getBoolean(APP_PREF_VERSION, true)) {
            holder.mVersionView.visibility = View.VISIBLE
        } else {
            holder.mVersionView.visibility = View.GONE
        }

        if(sharedPref.getBoolean(APP_PREF_PACKAGE, true)) {
            holder.mContentView.visibility = View.VISIBLE
        } else {
            holder.mContentView.visibility = View.GONE
        }

        holder.mAppIcon.setImageDrawable(mValues[position].loadIcon(mContext.packageManager))

        holder.mView.setOnClickListener {
            mListener?.onClick(holder.mItem)
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    /**
     * Looks up the four row views once per holder, so each bind only sets their contents.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mIdView: TextView = mView.findViewById(R.id.id) as TextView
        val mContentView: TextView = mView.findViewById(R.id.content) as TextView
        val mVersionView: TextView = mView.findViewById(R.id.version) as TextView
        val mAppIcon: ImageView = mView.findViewById(R.id.app_icon) as ImageView
        lateinit var mItem: ApplicationInfo

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

    /**
     * Implemented by the host to receive the tapped app.
     */
    interface OnClickListener {
        fun onClick(appInfo: ApplicationInfo)
    }

    /**
     * Returns a fresh Filter on each call; per android.widget.Filter, performFiltering runs on a
     * worker thread and publishResults on the UI thread.
     */
    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                val charString = charSequence.toString()
                // An empty query passes every row through.
                mList = if (charString.isEmpty()) {
                    mAllValues
                } else {
                    val filteredList = ArrayList<ApplicationInfo>()

                    for (row in mAllValues) {

                        // A row matches if its lowercased label contains the lowercased query, so
                        // "cam" and "CAM" both keep a row labelled "Camera"; the second test
                        // checks the query as typed.
                        if (row.loadLabel(mContext.packageManager).toString().toLowerCase().contains(charString.toLowerCase()) || row.loadLabel(mContext.packageManager).toString().contains(charSequence)) {
                            filteredList.add(row)
                        }
                    }

                    filteredList
                }

                val filterResults = FilterResults()
                // The result is kept in mList as well as returned; FilterResults.count is left
                // unset.
                filterResults.values = mList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // The filtered list is shown in place of mValues; the next query filters mAllValues.
                mValues = filterResults.values as MutableList<ApplicationInfo>
                // Every row is redrawn, since no per-item change is computed.
                notifyDataSetChanged()
            }
        }
    }

}
