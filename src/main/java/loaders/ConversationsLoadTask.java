/*
 * Fetches conversations from the shared ChatService on AsyncTask's background thread and hands the
 * outcome to a callback on the main thread. doInBackground stores any exception in the error field
 * and returns null. onPostExecute then picks the callback by whether the list is null, so the
 * field carries the failure from one thread to the other.
 */
package loaders;

import android.os.AsyncTask;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;

import java.util.List;

/**
 * Loads the user's recent chat conversations from the chat server. A cancelled task reports
 * nothing.
 */
public class ConversationsLoadTask extends AsyncTask<Void, Void, List<ChatConversation>> {

    public interface ConversationsLoadCallback {
        void onConversationsLoaded(List<ChatConversation> conversations);

        void onConversationsError(Exception ex);
    }

    private final ConversationsLoadCallback callback;
    private Exception error;

    public ConversationsLoadTask(ConversationsLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<ChatConversation> doInBackground(Void... params) {
        try {
            return ChatService.getInstance().fetchConversations();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<ChatConversation> conversations) {
        if (conversations != null) {
            callback.onConversationsLoaded(conversations);
        } else {
            callback.onConversationsError(error);
        }
    }
}
