// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
        Entity entity, PermissionSet permissions, String textName, boolean silent) {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private static final SimpleCommandExceptionType NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    /** The source a player's typed command runs with. */
    public static CommandSourceStack of(ServerPlayer p) {
        return new CommandSourceStack(p.level().getServer(), p.level(), p.position(), new Vec2(p.getXRot(), p.getYRot()),
                p, p.permissions(), p.getGameProfile().name(), false);
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public Component getDisplayName() { return entity != null ? entity.getDisplayName() : Component.literal(textName); }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw NOT_ENTITY.create();
    }

    public void sendSystemMessage(Component c) {
        if (silent) return;
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(c);
        else if (entity == null) server.sendSystemMessage(c);
    }

    /**
     * broadcastToAdmins is ignored and the message only reaches this source, while Minecraft also
     * tells operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { sendSystemMessage(message.get()); }

    public void sendFailure(Component c) { sendSystemMessage(Component.empty().append(c).withStyle(ChatFormatting.RED)); }
}
