package com.aldevex

/**
 * Hands app-wide objects to the screens and view models that ask for them
 * (`BaseApplication.instance.appComponent.inject(this)`).
 */
class AppComponent(private val app: BaseApplication)
