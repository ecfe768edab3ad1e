/*
 * Four item states, each holding a fixed numeric id from 0 to 3.
 */
package cl.pelnorex.imserver.model;

public enum ItemState {

    NEW(0),
    DELETED(1),
    MODIFIED(2),
    IDENTICAL(3);

    private final int id;

    private ItemState(int anID) {
        id = anID;
    }
}
