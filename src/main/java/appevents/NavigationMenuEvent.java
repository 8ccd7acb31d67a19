/*
 * Carries the tapped MenuButton from the menu to whoever handles the event. The button is fixed at
 * construction, and the event holds no other state.
 */
package appevents;

import com.aldevex.views.NavigationMenuView;

/**
 * Posted when a button of the navigation menu is tapped.
 */
public class NavigationMenuEvent {

    private final NavigationMenuView.MenuButton menuButton;

    public NavigationMenuEvent(NavigationMenuView.MenuButton menuButton) {
        this.menuButton = menuButton;
    }

    public NavigationMenuView.MenuButton getMenuButton() {
        return menuButton;
    }
}
