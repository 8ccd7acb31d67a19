/*
 * Two halves of one flow: show builds a PopupMenu whose item ids are the TYPE_ constants and posts
 * a SaveToEvent with the picked id, and handle acts on that event by its type. Favourites go to
 * FavoritesStore. "Cart…" opens CartsFragment for the event, and the cart it reports comes back as
 * TYPE_CART. That cart is PUT to the server on a background thread, and the result toast is shown
 * on the main thread. An event of any other type does nothing.
 */
package saveto;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.CartsFragment;
import com.aldevex.fragments.FragmentHelper;
import com.aldevex.http.BaseHttpService;
import com.aldevex.search.HomeAnnotation;

import java.util.HashMap;
import java.util.concurrent.Executors;

import config.AppConfig;
import events.EventBus;
import logging.Logger;
import userlists.FavoritesStore;

/**
 * The "Save to" picker of the listing screen, for agents: Favorites, or one of the brand's carts.
 * A choice posts a SaveToEvent, which the screen hands back to {@link #handle}.
 */
public final class SaveToHelper {

    /** SaveToEvent types: the favourites, "pick a cart", and a picked cart (set by CartsFragment). */
    public static final int TYPE_FAVORITES = 1, TYPE_PICK_CART = 3, TYPE_CART = 4;

    private SaveToHelper() { }

    public static void show(Activity activity, View anchor, final HomeAnnotation annotation) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, TYPE_FAVORITES, 0, "Favorites");
        menu.getMenu().add(0, TYPE_PICK_CART, 1, "Cart…");
        menu.setOnMenuItemClickListener(item -> {
            SaveToEvent event = new SaveToEvent(annotation);
            // The menu item id is one of the TYPE_ constants, so it becomes the event type
            // unchanged.
            event.setType(item.getItemId());
            EventBus.post(event);
            return true;
        });
        menu.show();
    }

    public static void handle(final Activity activity, FragmentManager manager, SaveToEvent event) {
        final HomeAnnotation annotation = event.getHomeAnnotation();
        if (event.getType() == TYPE_FAVORITES) {
            // FavoritesStore applies this at once and sends it in the background, so the toast
            // does not wait for the server.
            FavoritesStore.getInstance().add(annotation.getMlsId(), annotation.getMlsNumber());
            Toast.makeText(activity, "Saved to Favorites", Toast.LENGTH_SHORT).show();
        } else if (event.getType() == TYPE_PICK_CART) {
            FragmentHelper.showFragment(manager, CartsFragment.newInstanceForEvent(event));
        } else if (event.getType() == TYPE_CART) {
            manager.popBackStack();
            // The URL joins the base URL, the customer short code from AppConfig, the picked cart
            // id and the listing id.
            final String url = BaseApplication.getBaseUrl() + "/carts/" + AppConfig.getInstance().getString("mraCustomerShortCode")
                    + "/" + event.getTargetId() + "/properties/" + annotation.getListingId();
            final Handler main = new Handler(Looper.getMainLooper());
            Executors.newSingleThreadExecutor().execute(() -> {
                boolean saved;
                try {
                    // The response body is ignored; only whether the PUT throws decides which
                    // message is shown.
                    BaseHttpService.getInstance().requestWithHeaders(url, new HashMap<>(), BaseHttpService.HttpMethod.PUT, in -> null);
                    saved = true;
                } catch (Exception e) {
                    Logger.e(e, "Saving to a cart failed");
                    saved = false;
                }
                final String message = saved ? "Saved to the cart" : "The listing could not be saved to the cart";
                // Toasts need the main thread, so the message is posted through the main-looper
                // Handler.
                main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
            });
        }
    }
}
