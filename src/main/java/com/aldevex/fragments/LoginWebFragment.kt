/*
 * Shows a web login page whose URL comes from app config and watches its navigations for an
 * address containing registration_finished. When one loads, the id_token parameter in the URI
 * fragment goes back to the caller through the fragment result API under "loginRequestKey", and
 * the page then steps back in the web view or the fragment leaves the back stack. Callers register
 * with setLoginResultListener, which forwards only non-null tokens. While attached, the activity
 * window resizes for the soft keyboard instead of panning.
 */
package com.aldevex.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.db.network.NetworkService
import config.AppConfig
import javax.inject.Inject
import logging.Logger

class LoginWebFragment : WebPageFragment() {

    @Inject
    lateinit var networkService: NetworkService

    init {
        // Injection runs at construction, so BaseApplication.instance must already be set whenever
        // this fragment is created.
        BaseApplication.instance.appComponent.inject(this)
        url = AppConfig.getInstance().getString("mraWebUserLoginUrl")
    }

    override fun setupWebViewClient() {
        webView.webViewClient = LoginWebViewClient(this)
    }

    class LoginWebViewClient(private val loginFragment: LoginWebFragment) : WebViewClientHandler(loginFragment) {
        /**
         * Web history is used first, so the user returns to the previous page; the fragment pops
         * only when no history remains.
         */
        private fun goBackOrPop() {
            if (loginFragment.canGoBack()) {
                loginFragment.goBack()
            } else {
                loginFragment.parentFragmentManager.popBackStack()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, uri: Uri?): Boolean {
            if (uri != null) {
                Logger.debug("Loading: $uri")
                onUriLoading(uri)
                uri.scheme?.let { scheme ->
                    if (scheme.contains("")) {
                        uri.toString().let {
                            // A matching URI is consumed here whether or not it carries a token.
                            if (it.contains("registration_finished")) {
                                uri.fragment.let { frag ->
                                    if (!frag.isNullOrEmpty()) {
                                        // For example, "id_token=abc&state=x" becomes
                                        // {id_token=abc, state=x}; pieces without exactly one '=',
                                        // such as "flag" or "a=b=c", are dropped.
                                        frag.split('&')
                                            .mapNotNull { param ->
                                                param.split('=').let { assignment ->
                                                    if (assignment.size == 2) {
                                                        Pair(assignment[0], assignment[1])
                                                    } else null
                                                }
                                            }.toMap().apply {
                                                // With no id_token the result is still posted,
                                                // holding a null token that setLoginResultListener
                                                // ignores.
                                                this["id_token"].let { token ->
                                                    loginFragment.setFragmentResult("loginRequestKey", bundleOf("token" to token))
                                                }
                                            }.also {
                                                goBackOrPop()
                                            }
                                    } else {
                                        goBackOrPop()
                                    }
                                }
                                // Returning true stops the web view from loading the registration
                                // page itself.
                                return true
                            }
                        }
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, uri)
        }
    }

    companion object {
        fun newInstance(): LoginWebFragment {
            return LoginWebFragment().apply {
                arguments = Bundle().apply {
                    // Unlike the title fields set below, arguments are kept by the fragment
                    // framework across recreation.
                    putInt("layoutId", R.layout.fragment_web_base)
                    putBoolean("authenticationRequired", false)
                }
                title = LoginWebFragment::class.simpleName
                titleResId = R.string.sign_in_or_sign_up
            }
        }

        fun setLoginResultListener(fragment: Fragment, callback: LoginResultListener) {
            // Both this listener and setFragmentResult go through the parent fragment manager, so
            // the caller and the login fragment must share that manager.
            fragment.setFragmentResultListener("loginRequestKey") { _, bundle ->
                bundle.getString("token")?.let { token ->
                    callback.onLoginResult(token)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Resizing keeps form fields visible above the keyboard.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onDetach() {
        super.onDetach()
        // Panning is restored once the login page is gone.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }
}
