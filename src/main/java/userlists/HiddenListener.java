/*
 * Both callbacks run on the main thread, posted by ListingSetStore for HiddenStore.
 */
package userlists;

/**
 * Hears the changes of the HiddenStore that the server accepted, and the ones it refused.
 */
public interface HiddenListener {

    void onHiddenChanged(HiddenChange change);

    void onHiddenError(Exception ex, String mlsNumber);
}
