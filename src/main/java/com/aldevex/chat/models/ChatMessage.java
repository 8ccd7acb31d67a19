/*
 * Holds one chat message with its sender, text, id and times, and carries it between screens as a
 * Parcelable. Nullable dates are written as longs with -1 standing for null, so write and read
 * must match field for field.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ChatMessage implements Parcelable {

	private String senderUuid;
	private String text;
	private String uuid;
	private String senderName;
	private Date sentTime;
	private Date lastActionTime;

	/** A message sent now. */
	public ChatMessage(String senderUuid, String text, String uuid) {
		// The short form stamps the send time with the current clock and leaves the sender name
		// and last action time null.
		this(senderUuid, text, uuid, null, new Date(), null);
	}

	public ChatMessage(String senderUuid, String text, String uuid, String senderName, Date sentTime, Date lastActionTime) {
		this.senderUuid = senderUuid;
		this.text = text;
		this.uuid = uuid;
		this.senderName = senderName;
		this.sentTime = sentTime;
		this.lastActionTime = lastActionTime;
	}

	public String getSenderUuid() {
		return senderUuid;
	}

	public String getText() {
		return text;
	}

	public String getUuid() {
		return uuid;
	}

	public String getSenderName() {
		return senderName;
	}

	public Date getSentTime() {
		return sentTime;
	}

	public Date getLastActionTime() {
		return lastActionTime;
	}

	protected ChatMessage(Parcel in) {
		senderUuid = in.readString();
		text = in.readString();
		uuid = in.readString();
		senderName = in.readString();
		sentTime = readDate(in);
		lastActionTime = readDate(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(senderUuid);
		dest.writeString(text);
		dest.writeString(uuid);
		dest.writeString(senderName);
		dest.writeLong(sentTime != null ? sentTime.getTime() : -1);
		dest.writeLong(lastActionTime != null ? lastActionTime.getTime() : -1);
	}

	/**
	 * Pairs with the -1 markers that writeToParcel writes; any other value, including 0, becomes a
	 * Date.
	 */
	private static Date readDate(Parcel in) {
		long time = in.readLong();
		return time == -1 ? null : new Date(time);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		@Override
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};
}
