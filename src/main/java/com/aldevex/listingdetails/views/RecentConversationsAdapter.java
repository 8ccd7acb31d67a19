/*
 * A RecyclerView adapter whose list always keeps a placeholder ChatConversation at index 0 for
 * "New chat", followed by the shown conversations. setConversations replaces everything after
 * index 0, and getConversations and isEmpty look past it. Each row is a padded TextView whose tap
 * posts a ChatListEvent for its conversation.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;

import java.util.ArrayList;
import java.util.List;

import events.EventBus;

/**
 * The chat panel of the listing screen: "New chat" first, then the recent conversations. A tap
 * posts a ChatListEvent with the conversation (the placeholder one for "New chat").
 */
public class RecentConversationsAdapter extends RecyclerView.Adapter<RecentConversationsAdapter.Holder> {

    private final Context context;
    private final List<ChatConversation> items = new ArrayList<>();

    public RecentConversationsAdapter(Context context) {
        this.context = context;
        // The fixed first item. The other methods rely on index 0 being this placeholder, and
        // setConversations never removes it.
        items.add(new ChatConversation());
    }

    /**
     * Shows these conversations after "New chat"; restored tells they come from a saved state
     * rather than a load.
     */
    public void setConversations(List<ChatConversation> conversations, boolean restored) {
        // Clears indices 1 to the end in place and keeps the placeholder. When only the
        // placeholder is present, the range is empty and nothing is removed.
        items.subList(1, items.size()).clear();
        for (ChatConversation conversation : conversations) {
            // Placeholders in the incoming list are skipped, so the only "New chat" row is the one
            // at index 0.
            if (!conversation.isPlaceholderConversation()) {
                items.add(conversation);
            }
        }
        // Any number of rows may have changed, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The conversations shown, without "New chat". */
    public List<ChatConversation> getConversations() {
        // Returns a copy, so callers cannot change the adapter's list. For example, three items
        // give a list of the last two.
        return new ArrayList<>(items.subList(1, items.size()));
    }

    /** True while no conversation is shown beside the "New chat" item. */
    public boolean isEmpty() {
        return items.size() == 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.small_padding);
        view.setPadding(padding, padding, padding, padding);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final ChatConversation conversation = items.get(position);
        // A placeholder shows "New chat". Any other conversation uses a title built for the
        // current chat participant, and a null or empty title falls back to "Chat".
        String title = conversation.isPlaceholderConversation() ? "New chat"
                : conversation.getConversationTitle(ChatService.getInstance().getCurrentParticipant());
        ((TextView) holder.itemView).setText(TextUtils.isEmpty(title) ? "Chat" : title);
        // The listener is set again on every bind because holders are reused for other positions.
        holder.itemView.setOnClickListener(v -> EventBus.post(new ChatListEvent(conversation)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
