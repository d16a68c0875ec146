/*
 * Supplies the extraction folder name and preference keys through default getters, so implementing
 * classes read them unqualified.
 */
package com.branedor.apkeextractor

interface Constants {
    val APP_DIR: String
        get() {return "mExtractedApps"}

    val APP_PREF: String
        get() {return "APP_PREF"}

    val APP_PREF_PACKAGE: String
        get() {return "APP_PREF_PACKAGE"}

    val APP_PREF_VERSION: String
        get() {return "APP_PREF_VERSION"}

    val APP_PREF_SYSTEM: String
        get() {return "APP_PREF_SYSTEM"}
}
