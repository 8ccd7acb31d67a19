/*
 * Binds ListingSetStore to the "favorites" list and maps its notifications onto FavoritesListener.
 * It is a single instance for the whole process, created on first use.
 */
package userlists;

/**
 * The user's favourite listings.
 */
public class FavoritesStore extends ListingSetStore<FavoritesListener> {

    private static FavoritesStore instance;

    FavoritesStore() {
        super("favorites");
    }

    /**
     * Synchronized so that callers on several threads all get the same instance.
     */
    public static synchronized FavoritesStore getInstance() {
        if (instance == null) {
            instance = new FavoritesStore();
        }
        return instance;
    }

    public boolean isFavorite(String mlsNumber) {
        return contains(mlsNumber);
    }

    /** Returns the new favourite state. */
    public boolean add(int mlsId, String mlsNumber) {
        // isFavorite turns true at once, but listeners hear of the add only after the server
        // accepts it.
        return change(mlsId, mlsNumber, true);
    }

    public void remove(int mlsId, String mlsNumber) {
        change(mlsId, mlsNumber, false);
    }

    @Override
    void notifyChanged(FavoritesListener listener, String mlsNumber, boolean added) {
        listener.onFavoritesChanged(new FavoritesChange(mlsNumber, added));
    }

    @Override
    void notifyError(FavoritesListener listener, Exception ex, String mlsNumber) {
        listener.onFavoriteError(ex, mlsNumber);
    }
}
