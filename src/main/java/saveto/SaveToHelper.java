package saveto;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;

import events.EventBus;
import userlists.FavoritesStore;

/**
 * The "Save to" picker of the listing screen, for agents: a choice posts a SaveToEvent, which the
 * screen hands back to {@link #handle}.
 */
public final class SaveToHelper {

    /** SaveToEvent types. */
    public static final int TYPE_FAVORITES = 1;

    private SaveToHelper() { }

    public static void show(Activity activity, View anchor, final HomeAnnotation annotation) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, TYPE_FAVORITES, 0, "Favorites");
        menu.setOnMenuItemClickListener(item -> {
            SaveToEvent event = new SaveToEvent(annotation);
            event.setType(item.getItemId());
            EventBus.post(event);
            return true;
        });
        menu.show();
    }

    public static void handle(Activity activity, FragmentManager manager, SaveToEvent event) {
        HomeAnnotation annotation = event.getHomeAnnotation();
        if (event.getType() == TYPE_FAVORITES) {
            FavoritesStore.getInstance().add(annotation.getMlsId(), annotation.getMlsNumber());
            Toast.makeText(activity, "Saved to Favorites", Toast.LENGTH_SHORT).show();
        }
    }
}
