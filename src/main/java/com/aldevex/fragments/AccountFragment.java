/*
 * Shows an email and password form. Pressing the button runs LoginService on a background thread
 * and stores an accepted sign-in with LoginSession. When chat is enabled, it also checks the chat
 * user again. Back on the main thread it either closes the dialog and reposts the pending event,
 * or marks the password field. The pending event travels in the arguments under "accountEvent",
 * from newInstance to signIn.
 */
package com.aldevex.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.aldevex.chat.ChatService;
import com.aldevex.events.AccountEvent;
import com.aldevex.http.LoginService;
import com.aldevex.models.Login;

import java.util.concurrent.Executors;

import config.AppConfig;
import events.EventBus;
import logging.Logger;
import session.LoginSession;

/**
 * The sign-in dialog. A sign-in the server accepts is stored and the pending AccountEvent is
 * posted with status 1, so the screen that asked can finish what it started.
 */
public class AccountFragment extends DialogFragment {

    public static AccountFragment newInstance(AccountEvent event) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        // AccountEvent goes in as a Serializable, and signIn reads it back under the same key.
        args.putSerializable("accountEvent", event);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText username = new EditText(requireContext());
        username.setHint("Email");
        final EditText password = new EditText(requireContext());
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(username);
        form.addView(password);

        // The positive listener is null here and set in the show listener below, because the
        // button exists only once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Sign in")
                .setView(form)
                .setPositiveButton("Sign in", null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The dialog stays open until the server has answered.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                signIn(username.getText().toString(), password)));
        return dialog;
    }

    void signIn(final String username, final EditText passwordView) {
        // The password is read here on the UI thread, before the work moves to the background.
        final String password = passwordView.getText().toString();
        // Read before leaving the main thread, while the fragment still has its arguments.
        final AccountEvent pending = (AccountEvent) requireArguments().getSerializable("accountEvent");
        final Handler main = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            Login login = null;
            try {
                // Any exception is only logged, and login stays null, which counts as a refusal
                // below.
                login = new LoginService().login(username, password, null);
            } catch (Exception e) {
                Logger.e(e, "Sign-in failed");
            }
            // Only the exact status "success" is accepted; a null login or any other status means
            // refused.
            final boolean accepted = login != null && "success".equals(login.getStatus());
            if (accepted) {
                // The session is stored before the event is posted, so whoever receives the event
                // finds the new sign-in.
                LoginSession.save(username, password, login.getToken(), login, true);
                // As at startup: the chat user is checked again, so chat titles name only the others.
                if (AppConfig.getInstance().isEnabled("mraEnableChat")) {
                    ChatService.getInstance().validateLogin();
                }
            }
            // Views are touched only on the main thread, hence the post back from the worker.
            main.post(() -> {
                if (accepted) {
                    // The answer can come after the activity has saved its state, so dismissing
                    // must not fail then.
                    dismissAllowingStateLoss();
                    EventBus.post(new AccountEvent(pending.getAction(), 1));
                } else {
                    passwordView.setError("The email or password is not right.");
                }
            });
        });
    }
}
