/*
 * Adapts a list of ChatConversation objects to list rows showing each conversation's title,
 * timestamp and the avatars of its other participants. Rows are inflated from list_chat_contact
 * only when no recycled view is offered. Each row is seen from currentParticipant, which is passed
 * to the title and skipped among the avatars.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter {

	private Context context;
	private ChatParticipant currentParticipant;

	private List<ChatConversation> conversations;

	public ContactsListAdapter(Context context, ChatParticipant currentParticipant, List<ChatConversation> conversations) {
		this.context = context;
		this.currentParticipant = currentParticipant;

		// The caller's list is copied, so later changes to it do not reach the adapter; null gives
		// an empty adapter.
		this.conversations = new ArrayList<>();
		if (conversations != null && conversations.size() > 0) {
			this.conversations.addAll(conversations);
		}
	}

	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public Object getItem(int index) {
		return conversations.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled views keep values from an earlier row, so every field below is set again on
		// each call.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.list_chat_contact, parent, false);
		}

		ChatConversation conversation = conversations.get(position);

		TextView contactNamesView = (TextView) ViewUtils.findView(view, R.id.contact_names);
		if (contactNamesView != null) {
			contactNamesView.setText(conversation.getConversationTitle(currentParticipant));
		}

		TextView timestampView = (TextView) ViewUtils.findView(view, R.id.chat_timestamp);
		if (timestampView != null) {
			timestampView.setText(conversation.getTimeStamp());
		}

		MultiAvatarView avatarContainerView = (MultiAvatarView) ViewUtils.findView(view, R.id.avatar_container);
		List<String> avatarUrls = new ArrayList<>();
		// Only participants not equal to currentParticipant contribute, and those without an
		// avatar URL are left out, so the view may get fewer URLs than participants, or none.
		for (ChatParticipant participant : conversation.getParticipants()) {
			if (!participant.equals(currentParticipant)) {
				String avatarUrl = participant.getAvatarUrl();
				if (avatarUrl != null && !avatarUrl.isEmpty()) {
					avatarUrls.add(avatarUrl);
				}
			}
		}
		avatarContainerView.setAvatarUrls(avatarUrls);
		return view;
	}

}
