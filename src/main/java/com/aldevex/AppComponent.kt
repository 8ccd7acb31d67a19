/*
 * Fills fields by hand. Each LoginWebFragment gets a new NetworkService on every call, while every
 * ActivityFeedViewModel gets the single, lazily built apolloClient of the BaseApplication passed
 * in.
 */
package com.aldevex

import com.aldevex.activityfeed.vm.ActivityFeedViewModel
import com.aldevex.db.network.NetworkService
import com.aldevex.fragments.LoginWebFragment

/**
 * Hands app-wide objects to the screens and view models that ask for them
 * (`BaseApplication.instance.appComponent.inject(this)`).
 */
class AppComponent(private val app: BaseApplication) {
    fun inject(fragment: LoginWebFragment) {
        fragment.networkService = NetworkService()
    }

    fun inject(vm: ActivityFeedViewModel) {
        vm.client = app.apolloClient
    }
}
