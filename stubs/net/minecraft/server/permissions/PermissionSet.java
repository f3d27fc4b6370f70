// Stand-in for Minecraft's PermissionSet: the permission level a player or command source holds (0..4).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet ALL = new PermissionSet(4), NONE = new PermissionSet(0);
}
