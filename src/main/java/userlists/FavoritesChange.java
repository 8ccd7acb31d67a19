/*
 * Value handed to FavoritesListener.onFavoritesChanged: added is true for an add and false for a
 * removal.
 */
package userlists;

/**
 * One accepted change of the FavoritesStore.
 */
public class FavoritesChange {

    public final String mlsNumber;
    public final boolean added;

    FavoritesChange(String mlsNumber, boolean added) {
        this.mlsNumber = mlsNumber;
        this.added = added;
    }
}
