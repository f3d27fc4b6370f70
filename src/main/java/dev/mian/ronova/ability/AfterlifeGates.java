/*
 * Controls the afterlife's exit mirrors. A player holding a guide who stands at a closed mirror
 * starts a 50-tick activation, after which the gate is recorded as an entity tag built from its
 * (i, j) index. canPass always lets Ronova through, and lets others through only their own open
 * gates with zero debt; blocked shoves everyone else back with a throttled warning. tick, run per
 * player, syncs the player's open gates once, completes a pending activation or starts a new one,
 * and returns the guide at a mirror that is already open. ronovaSync shows every Ronova the union
 * of gates open in the level and closes those no player holds any more.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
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

public final class AfterlifeGates {

    /**
     * A gate tag is this prefix followed by "i_j", so gate (3, -2) is this prefix plus "3_-2".
     * tag() builds these tags and the sync code splits them back apart.
     */
    public static final String GATE_TAG = "ronova_al_gate_";

    public static final Identifier FX_ACTIVATE =
            Ronova.id("afterlife_gate_activate");
    public static final Identifier FX_OPEN =
            Ronova.id("afterlife_gate_open");
    public static final Identifier FX_CLOSE =
            Ronova.id("afterlife_gate_close");

    /**
     * For each Ronova player, the gate tags whose open effect they have already been sent, so
     * ronovaSync sends each open and each close only once.
     */
    private static final Map<UUID, Set<String>> SHOWN =
            new HashMap<>();
    /** Tick each gate tag was opened at, so freshly opened gates are
     *  shown with their full effect. */
    private static final Map<String, Long> OPENED_AT =
            new HashMap<>();

    private static final double ACT_R = 8.0;
    private static final int ACT_TICKS = 50;

    /** Player -> [gate i, gate j, start time] while activating. */
    private static final Map<UUID, long[]> ACTIVATING =
            new HashMap<>();

    /** Last tick each player was warned at a blocked gate. */
    private static final Map<UUID, Long> WARNED =
            new HashMap<>();

    private AfterlifeGates() {
    }

    private static String tag(int i, int j) {
        return GATE_TAG + i + "_" + j;
    }

    // ---- eligibility -------------------------------------------------------

    public static boolean hasOpen(ServerPlayer p) {
        return p.entityTags().stream()
                .anyMatch(t -> t.startsWith(GATE_TAG));
    }

    /**
     * May this player step through ({@code i}, {@code j}) right now?
     * Ronova always may; anyone else needs the gate open and no debt.
     */
    public static boolean canPass(ServerPlayer p, int i, int j) {
        // The tag must match this exact gate; having a different gate open does not count.
        return RonovaStatus.is(p) || (p.entityTags().contains(tag(i, j))
                && AfterlifeDebt.debt(p) == 0);
    }

    // ---- the mirror itself -------------------------------------------------

    static Vec3 mirrorCenter(int i, int j) {
        double[] m = RonovaAfterlife.exitMirror(i, j);
        // The effect center uses the first three mirror values, raised by 3.5 blocks.
        return new Vec3(m[0], m[1] + 3.5, m[2]);
    }

    /**
     * Shoves a blocked player back and tells them why, at most once
     * every 60 ticks.
     */
    static void blocked(ServerPlayer p, long now) {
        // Keeps 30% of the x motion, sets upward motion to at least 0.1 and sets z motion to 0.55,
        // pushing the player along positive z. needsSync makes the server send the new motion to
        // the client.
        p.setDeltaMovement(new Vec3(
                p.getDeltaMovement().x * 0.3,
                Math.max(0.1, p.getDeltaMovement().y), 0.55));
        p.needsSync = true;

        Long w = WARNED.get(p.getUUID());
        // The shove happens on every call. The warning is sent only when none has been sent yet or
        // more than 60 ticks have passed since the last one.
        if (w == null || now - w > 60) {
            WARNED.put(p.getUUID(), now);
            // When the player has any debt, debt is named as the reason; otherwise the message
            // says the gate is sealed.
            p.sendSystemMessage(
                    AfterlifeDebt.debt(p) > 0
                            ? Component.translatable(
                            "ronova.afterlife.debt_blocked")
                            .withStyle(ChatFormatting.DARK_RED,
                                    ChatFormatting.ITALIC)
                            : Component.translatable(
                            "ronova.afterlife.gate_sealed")
                            .withStyle(ChatFormatting.GOLD,
                                    ChatFormatting.ITALIC), true);
            if (p.level() instanceof ServerLevel l) {
                l.playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.AMETHYST_BLOCK_HIT,
                        SoundSource.PLAYERS, 1.0f, 0.6f);
            }
        }
    }

    // ---- the spectacle -----------------------------------------------------

    static void tick(
            ServerPlayer p, ServerLevel al, long now, boolean hasGuide) {
        UUID id = p.getUUID();
        // Sync the open gates once; they live on the entity tags.
        if (SYNCED.add(id)) {
            // A tag that does not split into two integers throws and is skipped. Each payload
            // carries 1 in the slot that gateFx calls silent.
            for (String t : p.entityTags()) {
                if (t.startsWith(GATE_TAG)) {
                    String[] ij = t.substring(GATE_TAG.length())
                            .split("_");
                    try {
                        Services.NETWORK.sendToPlayer(p,
                                new AbilityFxPayload(FX_OPEN, p.getId(),
                                        mirrorCenter(Integer.parseInt(ij[0]),
                                                Integer.parseInt(ij[1])),
                                        new Vec3(1, 0, 0)));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }

        // While an activation is pending, nothing else is checked for this player, not even
        // whether they are still at the mirror. The gate opens once ACT_TICKS ticks have passed.
        long[] act = ACTIVATING.get(id);
        if (act != null) {
            if (now - act[2] >= ACT_TICKS) {
                ACTIVATING.remove(id);
                int i = (int) act[0];
                int j = (int) act[1];
                p.addTag(tag(i, j));
                // Recording the opening time lets ronovaSync show the full effect to Ronova while
                // the gate is less than 40 ticks old.
                OPENED_AT.put(tag(i, j), now);
                RonovaAfterlife.guideConsumed(p);

                Vec3 c = mirrorCenter(i, j);
                send(p, FX_OPEN, c);
                al.playSound(null, c.x, c.y, c.z,
                        SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.PLAYERS, 2.0f, 1.2f);
                al.playSound(null, c.x, c.y, c.z,
                        SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS, 2.0f, 0.8f);
                p.sendSystemMessage(
                        Component.translatable("ronova.afterlife.gate_open")
                                .withStyle(ChatFormatting.GOLD,
                                        ChatFormatting.ITALIC), true);
            }
            return;
        }

        // Only a player with a guide opens gates.
        if (!hasGuide) {
            return;
        }

        // At an open mirror the guide is returned; at a closed one the
        // gate starts activating unless debt blocks it.
        for (int[] e : RonovaAfterlife.exitsNear(p.getX(), p.getZ(), 1)) {
            double[] m = RonovaAfterlife.exitMirror(e[0], e[1]);
            double dx = p.getX() - m[0];
            double dz = p.getZ() - m[4];
            // At a reached gate the player already holds, the guide is returned and no activation
            // starts. An open gate that is out of reach is passed over.
            if (p.entityTags().contains(tag(e[0], e[1]))) {
                if (Math.abs(p.getY() - (m[3] + 1)) < 4
                        && dx * dx + dz * dz < 64) {
                    RonovaAfterlife.guideReturned(p);
                    return;
                }
                continue;
            }
            if (Math.abs(p.getY() - (m[3] + 1)) < 4
                    && dx * dx + dz * dz < 64) {
                // Debt stops an activation before it begins; the check is not repeated during the
                // 50 ticks.
                if (AfterlifeDebt.debt(p) > 0) {
                    blocked(p, now);
                    return;
                }
                ACTIVATING.put(id, new long[]{e[0], e[1], now});
                Vec3 c = mirrorCenter(e[0], e[1]);
                send(p, FX_ACTIVATE, c);
                al.playSound(null, c.x, c.y, c.z,
                        SoundEvents.TOTEM_USE, SoundSource.PLAYERS,
                        1.2f, 0.8f);
                return;
            }
        }
    }

    /**
     * Sends an effect to this player alone, with a zero vector as its data.
     */
    private static void send(ServerPlayer p, Identifier fx, Vec3 at) {
        Services.NETWORK.sendToPlayer(p,
                new AbilityFxPayload(fx, p.getId(), at, Vec3.ZERO));
    }

    // ---- each ronova sees the same gates -----------------------------------

    /**
     * Shows every gate open in the afterlife to each Ronova present and
     * closes the ones that are no longer open.
     */
    static void ronovaSync(ServerLevel al, long now) {
        // Collects the union of gate tags held by all players in the afterlife level, so a gate
        // stays open while any player holds its tag.
        Set<String> open = new HashSet<>();
        for (ServerPlayer p : al.players()) {
            for (String t : p.entityTags()) {
                if (t.startsWith(GATE_TAG)) {
                    open.add(t);
                }
            }
        }
        Set<UUID> here = new HashSet<>();
        for (ServerPlayer r : al.players()) {
            if (!RonovaStatus.is(r)) {
                continue;
            }
            here.add(r.getUUID());
            Set<String> shown = SHOWN.computeIfAbsent(
                    r.getUUID(), k -> new HashSet<>());
            for (String t : open) {
                // When shown.add returns true, this Ronova has not yet seen the gate. A gate
                // opened less than 40 ticks ago is sent with silent 0 for the full effect; an
                // older one is sent with silent 1.
                if (shown.add(t)) {
                    Long at = OPENED_AT.get(t);
                    boolean fresh = at != null && now - at < 40;
                    gateFx(r, FX_OPEN, t, fresh ? 0 : 1);
                }
            }
            Iterator<String> it = shown.iterator();
            while (it.hasNext()) {
                String t = it.next();
                // Gates that no player holds any more are dropped from this Ronova's set and
                // closed on their client.
                if (!open.contains(t)) {
                    it.remove();
                    gateFx(r, FX_CLOSE, t, 0);
                }
            }
        }
        // Removes entries for Ronova players who left the level and opening times for gates now
        // closed, so neither map keeps stale entries.
        SHOWN.keySet().retainAll(here);
        OPENED_AT.keySet().retainAll(open);
    }

    private static void gateFx(
            ServerPlayer r, Identifier fx, String tag, int silent) {
        // A malformed tag throws while parsing and is skipped without sending anything.
        String[] ij = tag.substring(GATE_TAG.length()).split("_");
        try {
            Services.NETWORK.sendToPlayer(r,
                    new AbilityFxPayload(fx, r.getId(),
                            mirrorCenter(Integer.parseInt(ij[0]),
                                    Integer.parseInt(ij[1])),
                            new Vec3(silent, 0, 0)));
        } catch (RuntimeException ignored) {
        }
    }

    // ---- lifecycle ---------------------------------------------------------

    /** Closes every gate a player holds. */
    static void forgetGates(ServerPlayer p) {
        // The prefix here lacks the trailing underscore but still matches every gate tag. Any
        // pending activation is cancelled, and clearing SYNCED makes the next tick resend the now
        // empty set of gates.
        for (String t : new ArrayList<>(p.entityTags())) {
            if (t.startsWith("ronova_al_gate")) {
                p.removeTag(t);
            }
        }
        ACTIVATING.remove(p.getUUID());
        SYNCED.remove(p.getUUID());
    }

    /**
     * Drops all per-player state; the gate tags on the entity are left in place.
     */
    static void forget(UUID id) {
        ACTIVATING.remove(id);
        SYNCED.remove(id);
        WARNED.remove(id);
        SHOWN.remove(id);
    }

    /**
     * Players whose open gates tick has already sent once.
     */
    private static final Set<UUID> SYNCED = new HashSet<>();

    /**
     * Resets every static map and set in this class.
     */
    static void clear() {
        SHOWN.clear();
        OPENED_AT.clear();
        ACTIVATING.clear();
        WARNED.clear();
        SYNCED.clear();
    }
}
