/*
 * Checks how Action sorts a URI or an action name into a type, and what perform does for each type
 * on the Robolectric application: dial, SMS and mail intents, a clipboard copy with a toast, a
 * posted WidgetActionEvent for web pages, and nothing for invalid actions. It also checks that
 * ActionItem JSON turns into an action and an icon. Events collects posted events and is reused by
 * WidgetViewsTest.
 */
package com.aldevex.listingdetails.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import events.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {

    /**
     * Subscriber that keeps every WidgetActionEvent delivered to onEvent, in arrival order.
     */
    public static class Events {
        public final List<WidgetActionEvent> received = new ArrayList<>();

        public void onEvent (WidgetActionEvent event) {
            received.add(event);
        }
    }

    final Events events = new Events();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void register () {
        // Registered for each test and unregistered after it, so posts from a later test never
        // land in this instance's list.
        EventBus.register(events);
    }

    @After
    public void unregister () {
        EventBus.unregister(events);
    }

    @Test
    public void typeStringIsClassified () {
        // One-argument Actions are classified by their URI scheme.
        assertEquals(Action.TYPE_ACTION_CALL, new Action("tel:5551234").getType());
        assertEquals(Action.TYPE_ACTION_SMS, new Action("sms:5551234").getType());
        assertEquals(Action.TYPE_EMAIL, new Action("mailto:a@b.com").getType());
        // Named actions take their target as the second argument, and "copy" copies that text.
        assertEquals(Action.TYPE_COPY, new Action("copy", "MLS 42").getType());
        assertEquals(Action.TYPE_ACTION_WEB_FORM, new Action("https://x.test/form").getType());
        // A .pdf ending marks a PDF form whatever its case, while other https URLs are web forms.
        assertEquals(Action.TYPE_ACTION_PDF_FORM, new Action("https://x.test/a.PDF").getType());
        assertEquals(Action.TYPE_ACTION_PDF_FORM, new Action("pdf-view", "u").getType());
        assertEquals(Action.TYPE_ACTION_MORTGAGE_REQUEST_FORM, new Action("mortgage-request-form").getType());
        // An unknown scheme or a null action gives TYPE_INVALID rather than an exception.
        assertEquals(Action.TYPE_INVALID, new Action("fax:1").getType());
        assertEquals(Action.TYPE_INVALID, new Action(null, "u").getType());
    }

    @Test
    public void performStartsIntentsCopiesAndPosts () {
        new Action("tel:5551234").perform(app);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        new Action("sms:5559876").perform(app);
        // An sms: URI is sent on with the smsto: scheme.
        assertEquals("smsto:5559876", shadowOf(app).getNextStartedActivity().getDataString());

        // The mailto query string is kept whole in the send intent.
        new Action("mailto:agent@x.test?subject=Hi").perform(app);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:agent@x.test?subject=Hi", mail.getDataString());

        new Action("copy", "MLS 42").perform(app);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("MLS 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a toast.
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // A web view starts no activity and instead posts one event carrying the Actions widget
        // type and the URL. The invalid fax action posts nothing and starts nothing, which the
        // event count of 1 and the null intent confirm.
        new Action("web-view", "https://x.test/tour", "Tour").perform(app);
        new Action("fax:1").perform(app);
        assertEquals(1, events.received.size());
        assertEquals(WidgetType.Actions, events.received.get(0).getWidgetType());
        assertEquals("https://x.test/tour", events.received.get(0).getActionUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void actionItemGivesActionAndIcon () {
        // Gson parses the single-quoted JSON leniently. is_protected becomes isSecured on the
        // built action, and the icon name selects a drawable.
        ActionItem item = new ActionItem(JsonParser.parseString("{'action':'pdf-view','url':'https://x.test/b.pdf','icon':'pdf','is_protected':true}").getAsJsonObject());
        assertEquals(Action.TYPE_ACTION_PDF_FORM, item.toAction().getType());
        assertEquals(true, item.toAction().isSecured());
        assertEquals(R.drawable.icv_details_action_pdf, item.getIconResId());
        ActionItem unknown = new ActionItem(JsonParser.parseString("{'action':'teleport','icon':'x'}").getAsJsonObject());
        // An unknown action name gives no action and icon resource 0.
        assertNull(unknown.toAction());
        assertEquals(0, unknown.getIconResId());
    }
}
