package dev.mian.ronova.client.look;

/**
 * Entity keys for per-entity render state: while {@link #inGui} is set the
 * key is the complement of the id, so a GUI draw of an entity gets state
 * separate from the same entity in the world.
 */
public final class LookKey {

    /** Set while drawing inside the GUI. */
    public static boolean inGui;

    private LookKey() {}

    public static int of(int entityId) {
        // ~id equals -id - 1, e.g. 5 becomes -6, so non-negative ids never meet GUI keys.
        return inGui ? ~entityId : entityId;
    }
}
