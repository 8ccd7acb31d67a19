package com.aldevex.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.chat.ChatService;
import com.aldevex.search.HomeAnnotation;

/**
 * The chat screen: with "openMessageFragment", the conversation given as "selectedConversation"
 * (its chat URL), or a new one when that is null, about the listing set as the chat context.
 */
public class ChatContainerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean openMessage = getIntent().getBooleanExtra("openMessageFragment", false);
        String conversation = getIntent().getStringExtra("selectedConversation");
        HomeAnnotation context = ChatService.getInstance().getContextAnnotation();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(!openMessage ? "Chats" : conversation != null ? conversation : "New chat");
        layout.addView(title);
        if (context != null) {
            TextView about = new TextView(this);
            about.setText("About " + context.getAddressLine());
            layout.addView(about);
        }
        setContentView(layout);
    }
}
