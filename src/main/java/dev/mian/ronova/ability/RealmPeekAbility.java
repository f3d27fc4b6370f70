package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.entity.PeekEyeEntity;
import dev.mian.ronova.entity.RonovaEntities;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Realm Peek: from inside the realm, the caster crosses to the matching spot in the target world
 * as a SPECTATOR, with a visible eye entity at their position. Ending the peek returns them to
 * the realm; if the eye is killed, the peek ends after {@link #KILL_DELAY} ticks.
 */
public final class RealmPeekAbility implements Ability {

    public static final Identifier ID = Ronova.id("realm_peek");
    public static final Identifier FX_PEEK = Ronova.id("realm_peek");
    public static final Identifier FX_PEEK_END = Ronova.id("realm_peek_end");

    /**
     * prev is the game mode restored when the peek ends.
     */
    private record Peek(GameType prev, PeekEyeEntity eye) {}

    private static final Map<UUID, Peek> PEEK = new HashMap<>();
    /**
     * Entity tags are saved with the player, so a server stop mid-peek still leaves the mode to
     * restore on the next run.
     */
    private static final String TAG = "ronova_peek_"; // "...<gamemode>" persisted to the save (crash recovery)

    @Override public Identifier id() { return ID; }

    /** While peeking the player is in SPECTATOR — use an explicit flag, not the body's game-mode. */
    public static boolean isPeeking(ServerPlayer p) { return PEEK.containsKey(p.getUUID()); }

    /** Ends a running peek when the player disconnects, so they don't stay in SPECTATOR. */
    public static void register() {
        Services.SERVER.onPlayerDisconnect(p -> {
            // On disconnect the player is not moved, the rift is closed and the previous mode is
            // restored.
            if (isPeeking(p) && p.level() instanceof ServerLevel sl) end(p, sl, false, false, false);
        });
    }

    /** Removes leftover peek tags and restores the game mode saved in them, unless the player is
     *  currently peeking. */
    private static void restoreFromTag(ServerPlayer p) {
        // Iterates a copy because removeTag changes the tag set.
        for (String t : p.entityTags().toArray(String[]::new)) {
            if (!t.startsWith(TAG)) continue;
            p.removeTag(t);
            // An unrecognised mode name gives null. The tag is still removed and the game mode is
            // left unchanged.
            GameType g = GameType.byName(t.substring(TAG.length()), null);
            if (g != null && !isPeeking(p)) p.setGameMode(g);
        }
    }

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        // The cast works only from inside the realm, with no peek already running, and with the
        // realm ability not busy.
        if (!RonovaRealm.isIn(caster) || isPeeking(caster) || RonovaRealmAbility.busy(caster, level.getGameTime())) return;
        ServerLevel ow = RonovaRealmAbility.target(caster);
        Vec3 p = RonovaRealmAbility.convert(RonovaRealmAbility.origin(caster), ow, caster.position());
        // Clamped to [minY + 1, maxY − 3]. For a world spanning −64 to 320 that is −63 to 317.
        double y = Math.max(ow.getMinY() + 1, Math.min(ow.getMaxY() - 3, p.y)); // guard: never strand in the void
        GameType prev = caster.gameMode();
        // The tag is written before the teleport and the mode switch, so any later interruption
        // still leaves a restore point.
        caster.addTag(TAG + prev.getName()); // persisted restore point, cleared when the peek ends
        caster.teleportTo(ow, p.x, y, p.z, Set.of(), caster.getYRot(), caster.getXRot(), true);
        caster.setGameMode(GameType.SPECTATOR); // unseen
        caster.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        PeekEyeEntity eye = new PeekEyeEntity(RonovaEntities.PEEK_EYE.get(), ow);
        eye.setOwner(caster);
        Vec3 ec = caster.getEyePosition();
        // setPos places the bottom of the box, so half the height is subtracted to centre the eye
        // on the player's eye.
        eye.setPos(ec.x, ec.y - eye.getBbHeight() / 2f, ec.z); // eye-center = player eye
        ow.addFreshEntity(eye);
        PEEK.put(caster.getUUID(), new Peek(prev, eye));
        RonovaNetworking.sendFxNear(ow, caster.position(), 128, caster, new AbilityFxPayload(FX_PEEK, caster.getId(), caster.getEyePosition(), caster.getLookAngle()));
    }

    /** Ends the peek and returns the caster to the realm. */
    @Override public void release(ServerPlayer caster, ServerLevel level) { end(caster, level, false, true, false); }

    /** Killed eyes: owner → scheduled forced-return tick. */
    private static final Map<UUID, Integer> KILLED = new HashMap<>();
    /** Ticks between the eye dying and the forced return. */
    public static final int KILL_DELAY = 32;

    /** Called when the peek eye is killed: plays the end effect now and schedules the forced
     *  return after {@link #KILL_DELAY} ticks. No-op if not peeking. */
    public static void onEyeKilled(ServerPlayer caster) {
        if (!(caster.level() instanceof ServerLevel sl) || !PEEK.containsKey(caster.getUUID())
                || KILLED.containsKey(caster.getUUID())) return; // already scheduled — first kill owns the delay
        // Uses the server tick count, the same clock that tick() compares against.
        KILLED.put(caster.getUUID(), sl.getServer().getTickCount() + KILL_DELAY);
        RonovaNetworking.sendFxNear(sl, caster.position(), 128, caster,
                new AbilityFxPayload(FX_PEEK_END, caster.getId(), caster.position(), new Vec3(1, 0, 0)));
    }

    /** Ends a peek without returning to the realm and without closing the rift. Returns true if
     *  the player actually was peeking. */
    public static boolean endForExit(ServerPlayer caster, ServerLevel level) {
        if (!isPeeking(caster)) return false;
        end(caster, level, false, false, true);
        return true;
    }

    /** @param killed the eye was killed: the end effect is flagged accordingly
     *  @param backToRealm teleport the player to the matching spot in the realm
     *  @param keepRift leave the caster's rift open */
    private static void end(ServerPlayer caster, ServerLevel level, boolean killed, boolean backToRealm, boolean keepRift) {
        Peek pk = PEEK.remove(caster.getUUID());
        // Repeat calls are harmless once the entry is gone.
        if (pk == null) return; // already ended
        if (!keepRift) DeathAuthorityAbility.closeFor(caster);
        // Removing the entry both cancels the pending return and reports whether the kill effect
        // was already sent.
        boolean fxSent = KILLED.remove(caster.getUUID()) != null; // the eye-kill path already sent its effect
        // drop the saved game-mode tags
        for (String t : caster.entityTags().toArray(String[]::new)) if (t.startsWith(TAG)) caster.removeTag(t);
        GameType prev = pk.prev();
        if (pk.eye() != null) pk.eye().discard();
        // The direction vector (1,0,0) marks a killed eye; zero marks an ordinary end.
        if (!fxSent) RonovaNetworking.sendFxNear(level, caster.position(), 128, caster, new AbilityFxPayload(FX_PEEK_END, caster.getId(), caster.position(), killed ? new Vec3(1, 0, 0) : Vec3.ZERO));
        // return to the matching spot in the realm
        ServerLevel realm = level.getServer().getLevel(RonovaRealm.KEY);
        // If the realm level is missing, the player stays where they are but still gets their mode
        // back.
        if (backToRealm && realm != null) {
            Vec3 p = RonovaRealmAbility.convert(level, RonovaRealmAbility.origin(caster), caster.position());
            caster.teleportTo(realm, p.x, p.y, p.z, Set.of(),
                    caster.getYRot(), caster.getXRot(), true);
        }
        caster.setGameMode(prev);
        RonovaRealmAbility.keepFlying(caster); // flight must survive the peek
        caster.setDeltaMovement(Vec3.ZERO);
        caster.needsSync = true;
    }

    public static void tick(MinecraftServer server) {
        // 1. Once a second, restore the game mode of any player left with a peek tag but no running peek.
        if (server.getTickCount() % 20 == 0) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) if (!isPeeking(p)) restoreFromTag(p);
        }
        if (PEEK.isEmpty()) return;
        // 2. peek maintenance — invalidation + the post-kill return timer.
        for (UUID id : PEEK.keySet().toArray(UUID[]::new)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Offline players keep their entry here; the disconnect hook ends their peek.
            if (p == null) continue;
            Integer due = KILLED.get(id);
            // The return after an eye kill takes priority over losing the status.
            if (due != null && server.getTickCount() >= due && p.level() instanceof ServerLevel sl) {
                end(p, sl, true, true, false); // eye died — return to the realm
            } else if (!RonovaStatus.is(p) && p.level() instanceof ServerLevel sl) {
                end(p, sl, false, false, false); // status lost → the peek ends in place
            } else if (!p.isAlive() || p.level().dimension().equals(RonovaRealm.KEY)) {
                // dead or already back in the realm: restore mode and drop the eye without teleporting
                Peek pk = PEEK.remove(id);
                KILLED.remove(id);
                DeathAuthorityAbility.closeFor(p);
                p.setGameMode(pk.prev());
                if (pk.eye() != null) pk.eye().discard();
            }
        }
    }

    /**
     * Drops the in-memory peek state for a player without restoring anything.
     */
    public static void forget(ServerPlayer p) {
        // Tags are left in place, so step 1 later restores the saved mode.
        PEEK.remove(p.getUUID());
        KILLED.remove(p.getUUID());
    }

    public static void clear() {
        PEEK.clear();
        KILLED.clear();
    }
}
