// Stand-in for the Gemius Audience SDK (com.gemius.sdk.audience): settings kept in memory.
package com.gemius.sdk.audience

class AudienceConfig private constructor() {
    var scriptIdentifier: String? = null
    var hitCollectorHost: String? = null

    companion object {
        private val singleton = AudienceConfig()

        @JvmStatic
        fun getSingleton(): AudienceConfig = singleton
    }
}
