// Stand-in for Firebase Remote Config (not served), with its config server: the server's values are
// read from the properties file that the system property "mailapp.remoteconfig" names (the tests and
// the start command point it at stubs/data/remote-config.properties). A key the server does not give
// reads the static default (false, 0, "").
package com.google.firebase.remoteconfig

import java.io.File
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    fun getValue(key: String): FirebaseRemoteConfigValue {
        val file = System.getProperty(SERVER_VALUES_PROPERTY)?.let(::File)?.takeIf { it.isFile }
        return FirebaseRemoteConfigValue(file?.let { Properties().apply { it.reader().use(::load) }.getProperty(key) })
    }

    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    companion object {
        const val SERVER_VALUES_PROPERTY = "mailapp.remoteconfig"

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
