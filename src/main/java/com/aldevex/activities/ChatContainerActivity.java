/*
 * onCreate picks one of three modes from the intent's boolean extras. The message and on-boarding
 * modes add a fragment to the content view. The list mode inflates its own layout and starts a
 * ConversationsLoadTask, whose callbacks fill the list. A non-null listView marks the list mode,
 * and onStart and onStop check it to hook the event bus and run the sync scheduler only there, so
 * each ConversationsSyncedEvent redraws the list. Back presses go first to the chat fragment on
 * screen.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aldevex.R;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.SyncScheduler;
import com.aldevex.chat.adapters.ContactsListAdapter;
import com.aldevex.chat.events.ConversationsSyncedEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.fragments.BaseChatFragment;
import com.aldevex.fragments.ChatMessagesFragment;
import com.aldevex.fragments.ChatOnBoardingFragment;
import com.aldevex.search.HomeAnnotation;

import java.util.List;

import events.EventBus;
import loaders.ConversationsLoadTask;
import logging.Logger;

/**
 * The chat screen. Without extras: the signed-in chat user's conversations, kept up to date by the
 * sync scheduler while the list shows; a row opens that conversation. With "openMessageFragment":
 * the conversation given as "selectedConversation" (its chat URL), or a new one when that is null,
 * about the listing set as the chat context. With "openOnBoarding": the chat on-boarding, which
 * sets this screen's result and finishes it.
 */
public class ChatContainerActivity extends AppCompatActivity implements ConversationsLoadTask.ConversationsLoadCallback {

    private ListView listView;
    private ConversationsLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = null;
        // If both flags are set, on-boarding wins.
        if (getIntent().getBooleanExtra("openOnBoarding", false)) {
            fragment = ChatOnBoardingFragment.newInstance(null, false, null, null);
        } else if (getIntent().getBooleanExtra("openMessageFragment", false)) {
            String conversation = getIntent().getStringExtra("selectedConversation");
            HomeAnnotation context = ChatService.getInstance().getContextAnnotation();
            // Only a new conversation (a null URL) gets its title here: the context listing's
            // address when ChatService holds one, else the plain new-chat title.
            if (conversation == null) {
                setTitle(context != null ? getString(R.string.chat_about, context.getAddressLine()) : getString(R.string.chat_new));
            }
            fragment = ChatMessagesFragment.newInstance(conversation);
        } else {
            setTitle(R.string.chat_list_title);
            setContentView(R.layout.chat_list);
            listView = findViewById(R.id.chat_list);
            listView.setEmptyView(findViewById(R.id.chat_list_empty));
            // Each row starts this same activity again in message mode for that conversation, so
            // pressing back returns to the list.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                ChatConversation conversation = (ChatConversation) parent.getItemAtPosition(position);
                startActivity(new Intent(this, ChatContainerActivity.class)
                        .putExtra("openMessageFragment", true)
                        .putExtra("selectedConversation", conversation.getChatToUrl()));
            });
            // This activity is the task's callback, so the result arrives in onConversationsLoaded
            // or onConversationsError.
            loadTask = new ConversationsLoadTask(this);
            loadTask.execute();
        }
        // A recreated screen gets its fragment back from the fragment manager.
        if (fragment != null && savedInstanceState == null) {
            // commitNow adds the fragment before onCreate returns, so findFragmentById in
            // onBackPressed can already see it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the list mode listens for syncs. Starting here and stopping in onStop keeps the
        // scheduler polling just while the list is visible.
        if (listView != null) {
            EventBus.register(this);
            SyncScheduler.getInstance().start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listView != null) {
            SyncScheduler.getInstance().stop();
            EventBus.unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Only the list mode creates a load task; the other modes leave it null.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment consumes the back press when its own onBackPressed returns true; otherwise
        // the activity handles it as usual and closes.
        if (fragment instanceof BaseChatFragment && ((BaseChatFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConversationsLoaded(List<ChatConversation> conversations) {
        showConversations(conversations);
    }

    @Override
    public void onConversationsError(Exception ex) {
        // An authentication failure is shown to the user through ChatService. Any other error is
        // only logged, and the list keeps its empty view.
        if (ex instanceof ChatAuthenticationException) {
            ChatService.showAuthError(this, (ChatAuthenticationException) ex, true);
        } else {
            Logger.e(ex);
        }
    }

    /** A poll of the sync scheduler brought the conversations again. */
    public void onEventMainThread(ConversationsSyncedEvent event) {
        // The synced conversations are read from ChatService, not from the event.
        showConversations(ChatService.getInstance().getConversations());
    }

    private void showConversations(List<ChatConversation> conversations) {
        // Each load or sync replaces the adapter with a new one, so the list always shows the
        // whole latest set.
        listView.setAdapter(new ContactsListAdapter(this, ChatService.getInstance().getCurrentParticipant(), conversations));
    }
}
