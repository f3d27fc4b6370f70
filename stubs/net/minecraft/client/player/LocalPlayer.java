// Stand-in for Minecraft's LocalPlayer: the client's own player (connection, input, item-activation animation).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public final ClientInput input = new ClientInput();
    public boolean horizontalCollision;
    private boolean sprinting;
    private final ItemActivation itemActivation = new ItemActivation();
    /** Respawn requests sent (the start answers them). */
    public int respawns;
    private PermissionSet permissions = PermissionSet.NONE;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** The totem-style item pop shown over the view. */
    public static final class ItemActivation {
        public ItemStack item = ItemStack.EMPTY;
        public void start(ItemStack stack) {
            item = stack;
            Minecraft.getInstance().gameRenderer.screenEffectRenderer.itemActivationTicks = 40;
        }
        public void reset() {
            item = ItemStack.EMPTY;
            Minecraft.getInstance().gameRenderer.screenEffectRenderer.itemActivationTicks = 0;
        }
    }

    public ItemActivation itemActivation() { return itemActivation; }
    public void displayItemActivation(ItemStack stack) { itemActivation.start(stack); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean s) { sprinting = s; }
    /**
     * Only counts here; Minecraft's respawn sends a respawn request to the server.
     */
    public void respawn() { respawns++; }
    @Override public boolean isCreative() { return Minecraft.getInstance().localGameMode == GameType.CREATIVE; }
    public PermissionSet permissions() { return permissions; }
    public void setPermissions(PermissionSet p) { permissions = p; }
}
