package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/**
 * Ronova Escape — when a hit or death would be fatal, the player is kept at
 * one health, moved into the Ronova realm after a short windup, and the
 * escape goes on a cooldown measured in overworld game ticks.
 *
 * Fatal hits are judged by {@link RonovaDamage#lethal}. While escaping,
 * every hit is blocked.
 */
public final class RonovaEscape {
    private RonovaEscape() {}

    // ---- cooldown ---------------------------------------------------------

    /** FX for the escape start and for the arrival in the realm. */
    public static final Identifier FX_ESCAPE = Ronova.id("escape");
    public static final Identifier FX_ESCAPE_EXIT = Ronova.id("escape_exit");
    /** Entity-tag prefix marking an escape, followed by the server tick. */
    private static final String ESCAPED_TAG = "ronova_escaped:";

    /** The player's escape tag, if any. */
    private static String escapedTag(ServerPlayer player) {
        // Returns the first tag with the prefix. Every writer removes the old tag before adding,
        // so at most one is expected.
        for (String t : player.entityTags()) if (t.startsWith(ESCAPED_TAG)) return t;
        return null;
    }

    /** Remove the player's escape tag, if present. */
    public static void clearEscaped(ServerPlayer player) {
        String t = escapedTag(player); if (t != null) player.removeTag(t);
    }

    /** Consume the escape tag, returning whether there was one. */
    public static boolean consumeEscaped(ServerPlayer player) {
        String t = escapedTag(player);
        if (t == null) return false;
        player.removeTag(t);
        return true;
    }

    /**
     * Entity-tag prefix for the cooldown start, followed by the overworld
     * game time; kept as a tag so it stays with the player across relogs.
     */
    private static final String COOLDOWN_TAG = "ronova_escape_cd:";
    /** Sent to the player on every cooldown start and on login. */
    public static final Identifier FX_COOLDOWN = Ronova.id("escape_cooldown");

    /** The player's last cooldown tag, if any. */
    private static String cooldownTag(ServerPlayer player) {
        for (String t : player.entityTags()) if (t.startsWith(COOLDOWN_TAG)) return t;
        return null;
    }

    /** The world whose game time authorizes cooldowns: the server's overworld. */
    private static long worldTime(ServerPlayer player) {
        // Overworld time advances the same whichever dimension the player is in, the realm
        // included.
        return player.level().getServer().overworld().getGameTime();
    }

    /** Ticks left before the next escape, {@code 0} when ready. */
    public static int cooldownLeft(ServerPlayer player) {
        String t = cooldownTag(player);
        if (t == null) return 0;
        try {
            // Example: with a cooldown of 1200 ticks, a tag at 5000 and now 5300, since is 300 and
            // 900 ticks are left. A negative since counts as expired.
            long since = worldTime(player) - Long.parseLong(t.substring(COOLDOWN_TAG.length()));
            if (since >= 0 && since < RonovaConfig.ESCAPE_CD.ticks()) {
                return (int) (RonovaConfig.ESCAPE_CD.ticks() - since);
            }
        } catch (NumberFormatException ignored) {}
        // Reading the cooldown has a side effect: an expired or unparsable tag is removed here.
        player.removeTag(t); // expired or malformed
        return 0;
    }

    /** Begin the cooldown and tell the client. */
    private static void startCooldown(ServerPlayer player) {
        String t = cooldownTag(player);
        if (t != null) player.removeTag(t);
        // The old tag was removed above, so the player keeps exactly one cooldown tag.
        player.addTag(COOLDOWN_TAG + worldTime(player));
        sendCooldown(player);
    }

    /** (Re)send the current cooldown to a player's HUD. Login calls it. */
    public static void sendCooldown(ServerPlayer player) {
        // The extra vector's x carries the ticks left.
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(player, new dev.mian.ronova.net.AbilityFxPayload(
                FX_COOLDOWN, player.getId(), player.position(), new Vec3(cooldownLeft(player), 0, 0)));
    }

    /** Service hooks. */
    public static void register() {
        // Returning true lets the death go ahead, and false cancels it.
        Services.SERVER.onAllowDeath((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer p) || !RonovaStatus.is(p)) return true;
            // A disguised player fakes the death instead.
            if (DoppelgangerAbility.disguised(p)) {
                DoppelgangerAbility.fakeDeath(p, source);
                return false;
            }
            if (!RonovaConfig.escape()) return true; // escape disabled
            // On cooldown, outside the realm and not already escaping: the
            // death goes ahead.
            if (!RonovaRealm.isIn(p) && !ESCAPING.containsKey(p.getUUID())
                    && cooldownLeft(p) > 0) return true;
            // Otherwise cancel the death, and escape unless already in the
            // realm or escaping.
            p.setHealth(1.0f);
            if (!RonovaRealm.isIn(p) && !ESCAPING.containsKey(p.getUUID())) escape(p);
            return false;
        });
        // Reconnect mid-cooldown: seed the HUD from the persisted tag.
        Services.SERVER.onPlayerJoin(player -> {
            // Only sent while a cooldown is running. The HUD gets nothing when ready.
            if (cooldownLeft(player) > 0) sendCooldown(player);
        });
    }

    // ---- escape window ----------------------------------------------------

    /** Ticks into the escape at which the player is moved into the realm. */
    public static final int TP_TICKS = 12;
    /** Length of the escape window. */
    public static final int TOTAL_TICKS = 40;

    /** Player → server tick the escape began (server thread only). */
    private static final Map<UUID, Integer> ESCAPING = new HashMap<>();

    /** Is this player inside the escape window? */
    public static boolean isEscaping(ServerPlayer player) {
        return ESCAPING.containsKey(player.getUUID());
    }

    // ---- the death gate ---------------------------------------------------

    /**
     * Called from {@link RonovaDamage#register}'s allowDamage chain: blocks
     * the hit and starts the escape when it would be fatal. Non-fatal hits
     * pass straight through.
     */
    static boolean allowDamage(ServerPlayer p, DamageSource source, float amount) {
        // Creative and spectator players, and a disabled escape, pass every hit.
        if (p.isCreative() || p.isSpectator() || !RonovaConfig.escape()) return true;
        // Every hit is blocked while escaping.
        if (ESCAPING.containsKey(p.getUUID())) return false;
        if (!RonovaDamage.lethal(p, source, amount)) return true;
        // In the realm a fatal hit only leaves the player at one health.
        if (RonovaRealm.isIn(p)) {
            p.setHealth(1.0f);
            return false;
        }
        // On cooldown the fatal hit goes through.
        if (cooldownLeft(p) > 0) return true;
        escape(p);
        return false;
    }

    /** Drop a player's escape state on logout. */
    public static void forget(UUID player) {
        ESCAPING.remove(player);
    }

    /** Drop all escape state when the server stops. */
    public static void clear() {
        ESCAPING.clear();
    }

    /**
     * Start the escape: hold the player at one health, tag the escape, start
     * the cooldown and broadcast the FX.
     */
    private static void escape(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        // The entry is recorded first. It doubles as the guard that keeps onAllowDeath and
        // allowDamage from starting a second escape.
        ESCAPING.put(p.getUUID(), level.getServer().getTickCount());
        p.setHealth(1.0f);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.needsSync = true;
        // Mark the escape and start the game-time cooldown gating the next one.
        clearEscaped(p);
        // This tag carries the server tick count, while the cooldown tag carries overworld game
        // time. These are two different clocks.
        p.addTag(ESCAPED_TAG + level.getServer().getTickCount());
        startCooldown(p);
        dev.mian.ronova.ability.DeathAuthorityAbility.closeFor(p);

        // The FX direction is the look direction flattened to the horizontal.
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A near-vertical look has a horizontal length under 0.01 (squared below 1.0E-4). That
        // cannot be normalized reliably, so it falls back to +Z.
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        RonovaNetworking.sendFxNear(level, p.position(), 256.0, p,
                new dev.mian.ronova.net.AbilityFxPayload(FX_ESCAPE, p.getId(), p.position(), flat));
        Ronova.LOGGER.info("ronova escape at {}", p.position());
    }

    /** Advance escaping players into the realm and clear finished windows. */
    public static void tick(MinecraftServer server) {
        if (ESCAPING.isEmpty()) return;
        int now = server.getTickCount();
        // Iterates over a copy because entries are removed inside the loop.
        for (UUID id : new ArrayList<>(ESCAPING.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // The player is no longer online, so the window is dropped.
            if (p == null) {
                ESCAPING.remove(id);
                continue;
            }
            int age = now - ESCAPING.get(id);
            // Move the player into the realm at the same coordinates.
            if (age == TP_TICKS && !RonovaRealm.isIn(p) && p.level() instanceof ServerLevel from) {
                ServerLevel realm = server.getLevel(dev.mian.ronova.RonovaRealm.KEY);
                if (realm != null) {
                    // Must run before the teleport, while p.level() is still the source level.
                    RonovaRealmAbility.setOrigin(p, from); // return path
                    Vec3 t = p.position();
                    // An empty relative set means absolute coordinates. The target is lifted 0.5
                    // above the current position.
                    p.teleportTo(realm, t.x, t.y + 0.5, t.z, java.util.Set.of(),
                            p.getYRot(), p.getXRot(), true);
                    RonovaRealmAbility.keepFlying(p);
                    p.setDeltaMovement(Vec3.ZERO);
                    p.resetFallDistance();
                    p.needsSync = true;
                    // Arrival FX, flattened look direction as above.
                    Vec3 lk = p.getLookAngle();
                    Vec3 fl = new Vec3(lk.x, 0, lk.z);
                    fl = fl.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : fl.normalize();
                    RonovaNetworking.sendFxAround(p, p,
                            new dev.mian.ronova.net.AbilityFxPayload(FX_ESCAPE_EXIT, p.getId(), p.position(), fl));
                }
            }
            // Hits stay blocked for ages 0 through 39, and the entry is removed at age 40.
            if (age >= TOTAL_TICKS) ESCAPING.remove(id);
        }
    }
}
