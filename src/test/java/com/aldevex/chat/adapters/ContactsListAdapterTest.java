package com.aldevex.chat.adapters;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.widgets.MultiAvatarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ContactsListAdapterTest {

	@Test
	public void showsOneRowPerConversationWithTitleTimeAndOtherAvatars() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ChatParticipant me = new ChatParticipant("u0", "Pat", "Agent", "pat", "", "", "http://img/0.png");
		ChatParticipant ann = new ChatParticipant("u1", "Ann", "Lee", "ann", "", "", "http://img/1.png");
		ChatParticipant bob = new ChatParticipant("u2", "Bob", "Ray", "bob", "", "", null);
		ChatParticipant cy = new ChatParticipant("u3", "Cy", "Doe", "cy", "", "", "");
		ChatConversation first = new ChatConversation("p1", "chat/p1", new Date(),
				Arrays.asList(me, ann, bob, cy), Collections.<ChatMessage>emptyList());
		ChatConversation second = new ChatConversation("p2", "chat/p2", new Date(0),
				Arrays.asList(me, bob), Collections.<ChatMessage>emptyList());
		second.addMessage(new ChatMessage("u2", "Hi", "m1"));

		ListView list = new ListView(activity);
		activity.setContentView(list);
		list.setAdapter(new ContactsListAdapter(activity, me, Arrays.asList(first, second)));
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Ann Lee, Bob Ray, Cy Doe", ((TextView) row.findViewById(R.id.contact_names)).getText().toString());
		assertEquals(first.getTimeStamp(), ((TextView) row.findViewById(R.id.chat_timestamp)).getText().toString());
		assertFalse(first.getTimeStamp().isEmpty());
		MultiAvatarView avatars = row.findViewById(R.id.avatar_container);
		assertEquals(1, avatars.getChildCount());
		assertEquals("http://img/1.png", avatars.getChildAt(0).getTag());

		View secondRow = list.getChildAt(1);
		assertEquals("Bob Ray", ((TextView) secondRow.findViewById(R.id.contact_names)).getText().toString());
		assertEquals(0, ((MultiAvatarView) secondRow.findViewById(R.id.avatar_container)).getChildCount());
		assertEquals("Pat Agent, Ann Lee, Cy Doe", first.getConversationTitle(bob));
	}
}
