/*
 * Value handed to HiddenListener.onHiddenChanged: added is true when a listing was hidden and
 * false when it was unhidden.
 */
package userlists;

/**
 * One accepted change of the HiddenStore.
 */
public class HiddenChange {

    public final String mlsNumber;
    public final boolean added;

    HiddenChange(String mlsNumber, boolean added) {
        this.mlsNumber = mlsNumber;
        this.added = added;
    }
}
