package cl.pelnorex.imserver.model;

public enum EventType {

    CREATED(0),
    MODIFIED(1),
    DELETED(2);

    private final int id;

    private EventType(int anID) {
        id = anID;
    }

    /**
     * @return Unique ID of this event type as sent to administrators.
     */
    public final int getId() {
        return id;
    }
}
