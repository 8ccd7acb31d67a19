/*
 * Both callbacks run on the main thread, posted by ListingSetStore for FavoritesStore.
 */
package userlists;

/**
 * Hears the changes of the FavoritesStore that the server accepted, and the ones it refused.
 */
public interface FavoritesListener {

    void onFavoritesChanged(FavoritesChange change);

    void onFavoriteError(Exception ex, String mlsNumber);
}
