// Stand-in for Minecraft's PermissionCheck: "needs at least this permission level".
package net.minecraft.server.permissions;

public record PermissionCheck(int level) {
    public boolean check(PermissionSet set) { return set.level() >= level; }
}
