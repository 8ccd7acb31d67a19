/*
 * Holds a chat user, either read from the chat server or built locally, plus numbers merged in
 * from the phone book. Identity rests on userId alone: equals and hashCode both use it, so a
 * conversation title can leave out the viewer and hash-based collections treat two copies of one
 * user as one. getDisplayName derives a name when none was set.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat user. Two participants are equal when their user ids are equal.
 */
public class ChatParticipant implements Parcelable {

	private String userId;
	private String firstName;
	private String lastName;
	private String username;
	private String phoneNumber;
	private String phoneLabel;
	private String avatarUrl;
	private String displayName;
	/**
	 * membershipName and registered have no setters; only Gson and the parcel constructor fill
	 * them.
	 */
	private String membershipName;
	private boolean registered;
	/** Extra numbers merged in from the same phone-book contact, as "label: number". */
	private List<String> otherPhoneNumbers = new ArrayList<>();

	/** For Gson, which reads participants from the chat server. */
	private ChatParticipant() { }

	public ChatParticipant(String userId, String firstName, String lastName, String username,
						   String phoneNumber, String phoneLabel, String avatarUrl) {
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.username = username;
		this.phoneNumber = phoneNumber;
		this.phoneLabel = phoneLabel;
		this.avatarUrl = avatarUrl;
	}

	/**
	 * Splits at the first space: "Ann Lee Smith" gives ("Ann", "Lee Smith"). A null name gives ("", "").
	 */
	public static Pair<String, String> splitName(String name) {
		// isEmpty catches both null and "". A name of only spaces gets past it, trims to "", and
		// the no-space branch then gives ("", "").
		if (TextUtils.isEmpty(name)) {
			return new Pair<>("", "");
		}
		String trimmed = name.trim();
		int space = trimmed.indexOf(' ');
		if (space < 0) {
			return new Pair<>(trimmed, "");
		}
		// The rest is trimmed again, so "Ann  Lee" with two spaces gives ("Ann", "Lee").
		return new Pair<>(trimmed.substring(0, space), trimmed.substring(space + 1).trim());
	}

	public void addPhoneNumber(String label, String number) {
		// For example, ("work", "555") stores "work: 555", while (null, "555") stores just "555".
		otherPhoneNumbers.add(TextUtils.isEmpty(label) ? number : label + ": " + number);
	}

	public List<String> getOtherPhoneNumbers() {
		return otherPhoneNumbers;
	}

	public String getUserId() {
		return userId;
	}

	public String getUuid() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	/**
	 * Falls back to first and last name when no display name was set.
	 */
	public String getDisplayName() {
		if (!TextUtils.isEmpty(displayName)) {
			return displayName;
		}
		// A missing part counts as empty before trimming. A last name "Lee" alone gives "Lee", and
		// both parts missing give null rather than "".
		String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
		return name.isEmpty() ? null : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMembershipName() {
		return membershipName;
	}

	public boolean isRegistered() {
		return registered;
	}

	@Override
	public boolean equals(Object o) {
		// TextUtils.equals treats two null ids as equal, so two participants without ids compare
		// equal.
		return o instanceof ChatParticipant && TextUtils.equals(userId, ((ChatParticipant) o).userId);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
		return userId != null ? userId.hashCode() : 0;
	}

	protected ChatParticipant(Parcel in) {
		userId = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		username = in.readString();
		phoneNumber = in.readString();
		phoneLabel = in.readString();
		avatarUrl = in.readString();
		displayName = in.readString();
		membershipName = in.readString();
		registered = in.readInt() != 0;
		// Reads into the list made by the field initializer, which runs before this constructor
		// body.
		in.readStringList(otherPhoneNumbers);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(username);
		dest.writeString(phoneNumber);
		dest.writeString(phoneLabel);
		dest.writeString(avatarUrl);
		dest.writeString(displayName);
		dest.writeString(membershipName);
		dest.writeInt(registered ? 1 : 0);
		dest.writeStringList(otherPhoneNumbers);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ChatParticipant> CREATOR = new Creator<ChatParticipant>() {
		@Override
		public ChatParticipant createFromParcel(Parcel in) {
			return new ChatParticipant(in);
		}

		@Override
		public ChatParticipant[] newArray(int size) {
			return new ChatParticipant[size];
		}
	};
}
