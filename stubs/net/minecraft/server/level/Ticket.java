// Stand-in for Minecraft's Ticket: a request to keep a chunk loaded, with a type name, level and time left.
package net.minecraft.server.level;

public class Ticket {
    private final String type;
    private final int ticketLevel;
    private long ticksLeft;

    public Ticket(String type, int ticketLevel, long ticksLeft) {
        this.type = type; this.ticketLevel = ticketLevel; this.ticksLeft = ticksLeft;
    }

    public String getType() { return type; }
    @Override public String toString() { return "Ticket[" + type + " " + ticketLevel + "]"; }
}
