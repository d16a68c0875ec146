package com.branedor.apkeextractor

interface Constants {
    var APP_DIR: String
        get() {return "mExtractedApps"}
        set(value) {TODO()}

    var APP_PREF: String
        get() {return "APP_PREF"}
        set(value) {TODO()}

    var APP_PREF_PACKAGE: String
        get() {return "APP_PREF_PACKAGE"}
        set(value) {TODO()}

    var APP_PREF_VERSION: String
        get() {return "APP_PREF_VERSION"}
        set(value) {TODO()}

    var APP_PREF_SYSTEM: String
        get() {return "APP_PREF_SYSTEM"}
        set(value) {TODO()}
}
