package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Afterlife altars and the shards players collect from them, tracked as entity tags. */
public final class AfterlifeAltars {
    public static final Identifier FX_SHARD = Ronova.id("afterlife_shard");
    public static final String SHARD_TAG = "ronova_al_shard_";
    public static final String SPHERE_TAG = "ronova_al_sphere";
    public static final String TAKEN_TAG = "ronova_al_taken_";
    public static final int NEED = 3;
    // Players whose shard state has already been sent to their client.
    private static final Set<UUID> SYNCED = new HashSet<>();

    private AfterlifeAltars() {
    }

    /**
     * Tags are built per altar and slot, e.g. altar 2, slot 5 gives "ronova_al_shard_2_5".
     */
    private static String tag(int altar, int slot) {
        return SHARD_TAG + altar + "_" + slot;
    }

    private static String taken(int altar, int slot) {
        return TAKEN_TAG + altar + "_" + slot;
    }

    /**
     * Counts one per shard tag, so it equals the number of distinct altar slots held.
     */
    static int count(ServerPlayer p) {
        int n = 0;
        for (String t : p.entityTags()) {
            if (t.startsWith(SHARD_TAG))
                n++;
        }
        return n;
    }

    /** Per-tick altar duties for one player in the afterlife: altar regrowth,
     * shard resync and shard pickup. */
    static void tick(ServerPlayer p, ServerLevel al, long now) {
        boolean guide = p.entityTags().contains("ronova_al_guide");
        // Guides are exempt. Anyone else at NEED or more shards has them dropped.
        if (!guide && count(p) >= NEED) {
            forgetShards(p);
        }
        // Once per second: let nearby altars in loaded chunks regrow.
        if (now % 20 == 0) {
            for (int[] spot : RonovaAfterlife.altarsNear(p.getX(), p.getZ(), 1)) {
                int cx = RonovaAfterlife.cx(spot[0], spot[1]);
                int cz = RonovaAfterlife.cz(spot[0], spot[1]);
                // Shifting by 4 turns block into chunk coordinates: 37 gives 2, -1 gives -1.
                if (RonovaAfterlife.ready(al, cx >> 4, cz >> 4))
                    AltarRegrow.maybeStart(al, spot[0], spot[1], now);
            }
        }
        // First time after (re)sync: drop taken marks for altars that are
        // intact again, resend the rest to the client.
        if (SYNCED.add(p.getUUID())) {
            int n = count(p);
            // Iterates over a copy because removeTag changes the tag set.
            for (String t : new ArrayList<>(p.entityTags())) {
                if (!t.startsWith(TAKEN_TAG)) continue;
                // A suffix like "3_1" gives altar 3, slot 1. Malformed tags throw and are skipped
                // by the catch below.
                String[] parts = t.substring(TAKEN_TAG.length()).split("_");
                try {
                    int altar = Integer.parseInt(parts[0]), slot = Integer.parseInt(parts[1]);
                    Vec3 at = RonovaAfterlife.altarTop(altar, slot);
                    int cx = RonovaAfterlife.cx(altar, slot), cz = RonovaAfterlife.cz(altar, slot);
                    // The taken mark is kept while the chunk is unloaded or the altar is gone or
                    // decaying. It is dropped once the altar is intact, so it can be taken again.
                    if (RonovaAfterlife.ready(al, cx >> 4, cz >> 4)
                            && RonovaAfterlife.altarAlive(al, altar, slot)
                            && !AltarDecay.dying(altar, slot))
                        p.removeTag(t);
                    else send(p, at, p.entityTags().contains(SPHERE_TAG) ? 0 : n, true);
                } catch (RuntimeException ignored) {}
            }
        }
        // Pickup: every 4 ticks, players (not guides, spectators or Ronovas)
        // standing on an intact altar they have not taken yet.
        if (now % 4 != 0 || p.entityTags().contains("ronova_al_guide")
                || p.isSpectator() || RonovaStatus.is(p))
            return;
        for (int[] spot : RonovaAfterlife.altarsNear(p.getX(), p.getZ(), 1)) {
            if (p.entityTags().contains(taken(spot[0], spot[1])) || p.entityTags().contains(tag(spot[0], spot[1])))
                continue;
            if (AltarDecay.dying(spot[0], spot[1]) || !RonovaAfterlife.altarAlive(al, spot[0], spot[1]))
                continue;
            Vec3 top = RonovaAfterlife.altarTop(spot[0], spot[1]);
            double dx = p.getX() - top.x, dz = p.getZ() - top.z, dy = p.getY() - top.y;
            // In range means within 3.2 blocks horizontally (squared: 10.24) and from 6 below to 3
            // above the altar top.
            if (dx * dx + dz * dz > 3.2 * 3.2 || dy < -6 || dy > 3)
                continue;
            // The altar is marked taken and starts decaying before the debt check, so a pickup
            // that pays debt still uses the altar up.
            p.addTag(taken(spot[0], spot[1]));
            AltarDecay.start(al, spot[0], spot[1], now);
            // An outstanding debt consumes the pickup instead of granting a shard.
            if (AfterlifeDebt.pay(p)) {
                Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                        FX_SHARD, p.getId(), top,
                        new Vec3(count(p), NEED, 0)));
                al.playSound(null, top.x, top.y, top.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.6f, 1.2f);
                return;
            }
            p.addTag(tag(spot[0], spot[1]));
            int n = count(p);
            send(p, top, n, false);
            al.playSound(null, top.x, top.y, top.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.6f, 1.6f);
            al.playSound(null, top.x, top.y, top.z, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.8f, 0.7f);
            // On the NEED-th shard the shards are turned into the sphere tag.
            if (n >= NEED) {
                forgetShards(p);
                SYNCED.add(p.getUUID()); // client already up to date
                p.addTag(SPHERE_TAG);
                RonovaAfterlife.sphereGuide(p);
                p.sendSystemMessage(Component.translatable("ronova.afterlife.sphere")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
            } else {
                p.sendSystemMessage(Component.translatable("ronova.afterlife.shard", n, NEED)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
            }
            // At most one altar is picked up per call.
            return;
        }
    }

    private static void send(ServerPlayer p, Vec3 at, int n, boolean silent) {
        // The payload's x carries the shard count and y is 1 for a silent update, 0 otherwise.
        Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                FX_SHARD, p.getId(), at, new Vec3(n, silent ? 1 : 0, 0)));
    }

    // Removes all collected shards and shows them shattering; false if there were none.
    static boolean shatterShards(ServerPlayer p) {
        if (count(p) == 0) return false;
        forgetShards(p);
        SYNCED.add(p.getUUID()); // client already up to date
        Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                FX_SHARD, p.getId(), p.getEyePosition(), new Vec3(0, -2, 0)));
        return true;
    }

    static void forgetShards(ServerPlayer p) {
        for (String t : new ArrayList<>(p.entityTags()))
            if (t.startsWith(SHARD_TAG)) p.removeTag(t);
        // Dropping the cache entry makes the next tick resend the taken marks.
        SYNCED.remove(p.getUUID());
    }

    // Clears shards, taken marks and the sphere, and tells the client to reset.
    static void forget(ServerPlayer p) {
        Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                FX_SHARD, p.getId(), Vec3.ZERO, new Vec3(0, -1, 0)));
        for (String t : new ArrayList<>(p.entityTags())) {
            if (t.startsWith(SHARD_TAG) || t.startsWith(TAKEN_TAG) || t.equals(SPHERE_TAG))
                p.removeTag(t);
        }
        SYNCED.remove(p.getUUID());
    }

    // Drops only the sync cache entry; the player's tags stay.
    static void forget(UUID id) {
        SYNCED.remove(id);
    }

    static void clear() {
        SYNCED.clear();
    }
}
