package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Doppelganger: the caster takes the name of another player who is currently in the Afterlife.
 *
 * Casting sends the caster the list of candidates, sorted by name; the pick arrives through
 * {@link #choose}. The disguise ends once its source leaves the Afterlife or the caster loses the status.
 * A lethal hit is turned into a false death: the body is held in place for a while, then the player is
 * healed (and sent into the realm if not already there).
 */
public final class DoppelgangerAbility implements Ability {
    @Override public Identifier id() { return ID; }

    public static final Identifier ID = Ronova.id("doppelganger");
    public static final Identifier FX_DOPPEL = Ronova.id("doppelganger");
    /** Cast read-out: one fx per candidate (caster_id = count, origin_* = uuid, dy = selected flag). */
    public static final Identifier FX_LIST = Ronova.id("doppel_list");

    /** caster id → who they are right now. */
    private static final java.util.Map<java.util.UUID, java.util.UUID> TARGET = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, String> TARGET_NAME = new java.util.HashMap<>();

    /** The live disguise: the chosen player's name, if any. */
    public static @Nullable String disguiseName(java.util.UUID caster) { return TARGET_NAME.get(caster); }

    /** The other players currently in the Afterlife — the ones you can become, A–Z. */
    private static java.util.List<net.minecraft.server.level.ServerPlayer> souls(
            net.minecraft.server.MinecraftServer server, net.minecraft.server.level.ServerPlayer caster) {
        var al = server.getLevel(dev.mian.ronova.ability.RonovaAfterlife.KEY);
        java.util.List<net.minecraft.server.level.ServerPlayer> souls = new java.util.ArrayList<>();
        if (al != null) for (var p : al.players()) if (p != caster && !p.isSpectator()) souls.add(p);
        // Sorting by profile name without regard to case gives the candidate order; its index k is
        // sent with each entry.
        souls.sort(java.util.Comparator.comparing(p -> p.getGameProfile().name(), String.CASE_INSENSITIVE_ORDER));
        return souls;
    }

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        var souls = souls(level.getServer(), caster);
        var target = TARGET.get(caster.getUUID());
        // With no candidates, an existing disguise is dropped as well.
        if (souls.isEmpty()) {
            // No one to become — and a disguise whose source is gone is dropped as well.
            caster.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable(target != null ? "ronova.doppel.none_now" : "ronova.doppel.none")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.ITALIC), true);
            if (target != null) set(level.getServer(), caster, null);
            return;
        }
        for (int k = 0; k < souls.size(); k++) {
            var u = souls.get(k).getUUID();
            // The uuid is split into four 32-bit ints, one per double component. A double holds
            // any int exactly, so the client can rebuild all 128 bits.
            long hi = u.getMostSignificantBits(), lo = u.getLeastSignificantBits();
            dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(caster, new dev.mian.ronova.net.AbilityFxPayload(FX_LIST,
                    souls.size(), new net.minecraft.world.phys.Vec3((int) (hi >>> 32), (int) hi, (int) (lo >>> 32)),
                    new net.minecraft.world.phys.Vec3((int) lo, k, u.equals(TARGET.get(caster.getUUID())) ? 1 : 0)));
        }
    }

    /** The prompt's pick: a soul's uuid, or {@code "self"} to drop the disguise. */
    public static void choose(net.minecraft.server.level.ServerPlayer caster, String which) {
        var server = caster.level().getServer();
        var target = TARGET.get(caster.getUUID());
        // "self" does nothing when there is no disguise, so no message or broadcast goes out.
        if ("self".equals(which)) { if (target != null) set(server, caster, null); return; }
        // A string that is not a uuid is ignored without a reply.
        java.util.UUID id; try { id = java.util.UUID.fromString(which); } catch (IllegalArgumentException e) { return; }
        // A pick counts only if that player is still a current candidate. Picking the current
        // disguise again changes nothing.
        for (var p : souls(server, caster)) if (p.getUUID().equals(id)) {
            if (!id.equals(target)) set(server, caster, p);
            return;
        }
    }

    // ── The false death: a lethal hit makes the player collapse instead of dying ──
    private static final java.util.Map<java.util.UUID, Object[]> DYING = new java.util.HashMap<>(); // uuid → {tick, pos, level}
    private static final int DEATH_TICKS = 60; // ~3 s of collapsing before they are healed

    /** Allow normal damage — except a hit that would kill the player: that one starts a false death instead
     *  and is cancelled. Players already collapsing take no damage. */
    public static boolean allowDamage(net.minecraft.server.level.ServerPlayer p,
                                      net.minecraft.world.damagesource.DamageSource source, float amount) {
        // A collapsing player takes no damage of any kind until the collapse ends.
        if (DYING.containsKey(p.getUUID())) return false;
        // Creative and spectator players are not intercepted, and non-lethal hits pass through.
        if (!p.isCreative() && !p.isSpectator() && RonovaDamage.lethal(p, source, amount)) {
            fakeDeath(p, source);
            return false;
        }
        return true;
    }

    /** Starts a false death: the death message is broadcast, the body is held in place and turns to ash. */
    public static void fakeDeath(net.minecraft.server.level.ServerPlayer p,
                                 net.minecraft.world.damagesource.DamageSource source) {
        // A second lethal hit cannot restart the collapse or repeat the death message.
        if (DYING.containsKey(p.getUUID())) return;
        if (!(p.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        p.setHealth(1.0f); // never actually fall while collapsing
        level.getServer().getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(p), false);
        // The entry holds {start tick, position, level}; tickDying reads them back as d[0], d[1]
        // and d[2].
        DYING.put(p.getUUID(), new Object[]{level.getServer().getTickCount(), p.position(), level});
        // Ash effect to everyone tracking the player, anchored to their entity.
        dev.mian.ronova.net.RonovaNetworking.sendFxTracking(p, new dev.mian.ronova.net.AbilityFxPayload(
                dev.mian.ronova.ability.RonovaDeath.FX_ASH, p.getId(), p.position(),
                new net.minecraft.world.phys.Vec3(p.getBbWidth(), p.getBbHeight(), 0)));
        Ronova.LOGGER.info("doppelganger: {} 'died' as {}", p.getScoreboardName(), TARGET_NAME.get(p.getUUID()));
    }

    /** Collapse bookkeeping: hold the body in place for the death ticks, then end the disguise and heal. */
    private static void tickDying(net.minecraft.server.MinecraftServer server) {
        if (DYING.isEmpty()) return;
        int now = server.getTickCount();
        // The keys are copied because entries are removed inside the loop.
        for (var id : new java.util.ArrayList<>(DYING.keySet())) {
            var d = DYING.get(id);
            var p = server.getPlayerList().getPlayer(id);
            // A player who went offline loses the entry without being healed. Their disguise is
            // left for tick() to end.
            if (p == null) { DYING.remove(id); continue; }
            var at = (net.minecraft.world.phys.Vec3) d[1];
            // Example: a collapse that starts at server tick 1000 is held through tick 1059 and
            // ends on tick 1060 or later.
            if (now - (int) d[0] < DEATH_TICKS) {
                // The player is pulled back only after drifting more than 0.1 blocks (0.01
                // squared) and only in the same level. A level change is not undone.
                if (p.position().distanceToSqr(at) > 0.01 && p.level() == d[2])
                    p.teleportTo((net.minecraft.server.level.ServerLevel) d[2], at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot(), false);
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                p.resetFallDistance();
                continue;
            }
            DYING.remove(id);
            clear(server, id); // the disguise ends with the dying form
            // Send them into the realm at the spot where they fell, unless they are already there.
            var realm = server.getLevel(dev.mian.ronova.RonovaRealm.KEY);
            if (realm != null && p.level() instanceof net.minecraft.server.level.ServerLevel from
                    && !dev.mian.ronova.RonovaRealm.isIn(p)) {
                dev.mian.ronova.ability.RonovaRealmAbility.setOrigin(p, from);
                // The player arrives 0.5 blocks above the spot where they collapsed.
                p.teleportTo(realm, at.x, at.y + 0.5, at.z, java.util.Set.of(), p.getYRot(), p.getXRot(), true);
                dev.mian.ronova.ability.RonovaRealmAbility.keepFlying(p);
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                p.resetFallDistance();
            }
            // Full health is restored whether or not the player was moved into the realm.
            p.setHealth(p.getMaxHealth());
        }
    }

    /** Whether the player currently wears a disguise. */
    public static boolean disguised(net.minecraft.server.level.ServerPlayer p) { return TARGET.containsKey(p.getUUID()); }

    private static void set(net.minecraft.server.MinecraftServer server, ServerPlayer caster,
                            @Nullable ServerPlayer as) {
        if (as == null) { TARGET.remove(caster.getUUID()); TARGET_NAME.remove(caster.getUUID()); }
        else { TARGET.put(caster.getUUID(), as.getUUID()); TARGET_NAME.put(caster.getUUID(), as.getGameProfile().name()); }
        // Every online player is told, not only those tracking the caster.
        broadcast(server, caster.getUUID(), caster.getId());
        dev.mian.ronova.RonovaNames.refreshTab(server);
        caster.sendSystemMessage(as == null
                ? net.minecraft.network.chat.Component.translatable("ronova.doppel.off")
                        .withStyle(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.ITALIC)
                : net.minecraft.network.chat.Component.translatable("ronova.doppel.on", as.getGameProfile().name())
                        .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC), true);
    }

    /** The disguise ends once its source leaves the Afterlife, or the caster loses the status or goes offline. */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        tickDying(server);
        // Collapses advance every tick; disguises are checked only every 10th server tick.
        if (TARGET.isEmpty() || server.getTickCount() % 10 != 0) return;
        for (var c : new java.util.ArrayList<>(TARGET.keySet())) {
            if (DYING.containsKey(c)) continue; // mid-collapse: the disguise ends WITH the dying form
            // A caster who lost the status is handled like an offline one and cleared without a
            // message.
            var caster = dev.mian.ronova.RonovaStatus.is(c) ? server.getPlayerList().getPlayer(c) : null;
            var as = server.getPlayerList().getPlayer(TARGET.get(c));
            if (caster != null && as != null && as.level().dimension().equals(
                    dev.mian.ronova.ability.RonovaAfterlife.KEY)) continue;
            // Only an online caster with the status gets the "off" message.
            if (caster != null) set(server, caster, null);
            else clear(server, c);
        }
    }

    /** Ends the disguise without messaging the caster; clients are told when a server is given. */
    public static void clear(net.minecraft.server.@Nullable MinecraftServer server, java.util.UUID caster) {
        // This does nothing when there is no disguise, so no broadcast goes out.
        if (TARGET.remove(caster) == null) return;
        TARGET_NAME.remove(caster);
        if (server != null) {
            broadcast(server, caster, 0);
            dev.mian.ronova.RonovaNames.refreshTab(server);
        }
    }

    private static dev.mian.ronova.net.DoppelPayload payload(java.util.UUID caster, int entityId) {
        // An empty target tells clients that the caster has no disguise.
        return new dev.mian.ronova.net.DoppelPayload(caster,
                Optional.ofNullable(TARGET.get(caster)), entityId);
    }

    private static void broadcast(net.minecraft.server.MinecraftServer server, java.util.UUID caster, int entityId) {
        var p = payload(caster, entityId);
        for (var v : server.getPlayerList().getPlayers())
            dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(v, p);
    }

    /** Ticking, sync of all disguises to a joining player, and reset on server stop. */
    public static void register() {
        dev.mian.ronova.platform.Services.SERVER.onServerTick(DoppelgangerAbility::tick);
        dev.mian.ronova.platform.Services.SERVER.onPlayerJoin(p -> {
            // A joining player gets every live disguise with entity id 0.
            for (var c : TARGET.keySet()) dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, payload(c, 0));
        });
        dev.mian.ronova.platform.Services.SERVER.onServerStopped(s -> { TARGET.clear(); TARGET_NAME.clear(); DYING.clear(); });
    }
}
