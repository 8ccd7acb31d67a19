/*
 * Holds one conversation: its post, its participants and messages, and the time of the latest
 * message, which feeds the time stamp. The object travels between screens as a Parcelable, whose
 * reader and writer use the same fixed field order. A time of zero stands for "no message yet" in
 * both constructors and in getTimeStamp.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatConversation implements Parcelable {

	private String postId;
	private String chatToUrl;
	private boolean placeholder;
	private Date lastMessageSentAt;
	/**
	 * The lists start empty so that the constructor can addAll into them and the parcel reader can
	 * fill them.
	 */
	private List<ChatParticipant> participants = new ArrayList<>();
	private List<ChatMessage> messages = new ArrayList<>();

	/** An empty placeholder conversation, as a new chat starts. */
	public ChatConversation() {
		this.placeholder = true;
		// Time 0 marks "no message yet", and getTimeStamp then returns an empty string.
		this.lastMessageSentAt = new Date(0);
	}

	public ChatConversation(String postId, String chatToUrl, Date lastMessageSentAt,
							List<ChatParticipant> participants, List<ChatMessage> messages) {
		this.postId = postId;
		this.chatToUrl = chatToUrl;
		// A null time falls back to 0 so that addMessage and getTimeStamp can use the field
		// directly.
		this.lastMessageSentAt = lastMessageSentAt != null ? lastMessageSentAt : new Date(0);
		// The given lists are copied into this object's own lists, so later changes to the
		// caller's lists do not reach it.
		this.participants.addAll(participants);
		this.messages.addAll(messages);
	}

	public void addMessage(ChatMessage message) {
		messages.add(message);
		// Only a later, non-null send time moves the time forward. A message sent at 09:00 but
		// added after one sent at 10:00 keeps 10:00.
		if (message.getSentTime() != null && message.getSentTime().after(lastMessageSentAt)) {
			lastMessageSentAt = message.getSentTime();
		}
	}

	/**
	 * The names of the other participants, as the given participant sees the conversation.
	 */
	public String getConversationTitle(ChatParticipant current) {
		List<String> names = new ArrayList<>();
		for (ChatParticipant participant : participants) {
			// Skips the viewer, matched by user id, and anyone without a name. With Ann, Bob and
			// the viewer, the title is "Ann, Bob"; a null viewer leaves everyone in.
			if (!participant.equals(current) && !TextUtils.isEmpty(participant.getDisplayName())) {
				names.add(participant.getDisplayName());
			}
		}
		return TextUtils.join(", ", names);
	}

	/** The time of the last message today, else its date; "" before any message. */
	public String getTimeStamp() {
		if (lastMessageSentAt.getTime() == 0) {
			return "";
		}
		return DateUtils.formatSameDayTime(lastMessageSentAt.getTime(), System.currentTimeMillis(),
				DateFormat.SHORT, DateFormat.SHORT).toString();
	}

	public String getPostId() {
		return postId;
	}

	public String getChatToUrl() {
		return chatToUrl;
	}

	public boolean isPlaceholderConversation() {
		return placeholder;
	}

	public Date getLastMessageSentAt() {
		return lastMessageSentAt;
	}

	public List<ChatParticipant> getParticipants() {
		return participants;
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them, so a new field means
	 * changing both.
	 */
	protected ChatConversation(Parcel in) {
		postId = in.readString();
		chatToUrl = in.readString();
		// The boolean travels as an int, with 1 for true.
		placeholder = in.readInt() != 0;
		lastMessageSentAt = new Date(in.readLong());
		in.readTypedList(participants, ChatParticipant.CREATOR);
		in.readTypedList(messages, ChatMessage.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(postId);
		dest.writeString(chatToUrl);
		dest.writeInt(placeholder ? 1 : 0);
		// Writes lastMessageSentAt.getTime(), so the field must be non-null whenever the object is
		// parceled.
		dest.writeLong(lastMessageSentAt.getTime());
		dest.writeTypedList(participants);
		dest.writeTypedList(messages);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ChatConversation> CREATOR = new Creator<ChatConversation>() {
		@Override
		public ChatConversation createFromParcel(Parcel in) {
			return new ChatConversation(in);
		}

		@Override
		public ChatConversation[] newArray(int size) {
			return new ChatConversation[size];
		}
	};
}
