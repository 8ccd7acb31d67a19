/*
 * baseUrl is read from BaseApplication on each access, so it follows later changes.
 */
package com.aldevex.db.network

import com.aldevex.BaseApplication

/** The app's server, as the screens that need its address see it. */
class NetworkService {
    val baseUrl: String get() = BaseApplication.baseUrl
}
