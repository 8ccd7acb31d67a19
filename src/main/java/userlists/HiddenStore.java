/*
 * Binds ListingSetStore to the "hidden" list and maps its notifications onto HiddenListener. It is
 * a single instance for the whole process, created on first use.
 */
package userlists;

/**
 * The listings the user has hidden from searches.
 */
public class HiddenStore extends ListingSetStore<HiddenListener> {

    private static HiddenStore instance;

    HiddenStore() {
        super("hidden");
    }

    /**
     * Synchronized so that callers on several threads all get the same instance.
     */
    public static synchronized HiddenStore getInstance() {
        if (instance == null) {
            instance = new HiddenStore();
        }
        return instance;
    }

    public boolean isHidden(String mlsNumber) {
        return contains(mlsNumber);
    }

    /** Returns the new hidden state. */
    public boolean hide(int mlsId, String mlsNumber) {
        return change(mlsId, mlsNumber, true);
    }

    public void unhide(int mlsId, String mlsNumber) {
        // A refused unhide puts the number back and is reported through onHiddenError.
        change(mlsId, mlsNumber, false);
    }

    @Override
    void notifyChanged(HiddenListener listener, String mlsNumber, boolean added) {
        listener.onHiddenChanged(new HiddenChange(mlsNumber, added));
    }

    @Override
    void notifyError(HiddenListener listener, Exception ex, String mlsNumber) {
        listener.onHiddenError(ex, mlsNumber);
    }
}
