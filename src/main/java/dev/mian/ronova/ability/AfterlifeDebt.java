/*
 * Tracks an afterlife debt per player as a number stored in an entity tag, and the effects that
 * debt drives. hit charges debt at most once per 10 ticks per victim, shatters shards and the
 * seal, and sends a soul-push effect; fallDebt and escapeDebt charge debt the same way. pay,
 * payTotem and clearDebt lower it. Every change goes through setDebt, which rewrites the tag and
 * tells the owning client the new count, while clamp caps health at max health minus debt. tick,
 * run per player, wipes Ronova's debt, syncs the count once, re-clamps health and broadcasts an
 * aura every 10 ticks; forget and clear drop the in-memory state.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

public final class AfterlifeDebt {

    /**
     * Effect ids sent in AbilityFxPayload: FX_DEBT carries the debt count to its owner, FX_AURA
     * carries debt and max health to nearby players, and FX_SOUL carries the push direction of a
     * hit.
     */
    public static final Identifier FX_DEBT =
            Ronova.id("afterlife_debt");
    public static final Identifier FX_AURA =
            Ronova.id("afterlife_debt_aura");
    public static final Identifier FX_SOUL =
            Ronova.id("afterlife_soul_knock");

    /**
     * Prefix of the entity tag that holds the debt, with the count appended, so a debt of 3 is
     * stored as this prefix followed by "3".
     */
    private static final String TAG = "ronova_al_debt_";

    // Minimum ticks between two debt hits on the same victim.
    private static final int HIT_COOLDOWN = 10;
    /**
     * Game time of the last counted hit per victim UUID, compared with HIT_COOLDOWN in hit.
     */
    private static final Map<UUID, Long> LAST_HIT = new HashMap<>();

    /** Where the last blow came from, when known; preferred over the
     *  attacker's position when pushing the soul. */
    static Vec3 hitFrom;

    /**
     * Players whose debt count tick has already sent once; forget removes an entry so the next
     * tick sends the count again.
     */
    private static final Set<UUID> SYNCED = new HashSet<>();

    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(0x8A0A1E, 1.4f);
    private static final DustParticleOptions ASH =
            new DustParticleOptions(0x140608, 1.6f);

    private AfterlifeDebt() {
    }

    // ---- debt --------------------------------------------------------------

    /** Unpaid hearts the soul is carrying. */
    public static int debt(ServerPlayer p) {
        // Only the first tag with the prefix is read, and setDebt keeps at most one such tag. A
        // suffix that does not parse counts as zero debt.
        for (String tag : p.entityTags()) {
            if (tag.startsWith(TAG)) {
                try {
                    return Integer.parseInt(tag.substring(TAG.length()));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static void setDebt(ServerPlayer p, int debt, int fx) {
        // Iterates over a copy because removeTag changes the tag set. A zero or negative debt
        // leaves no tag, which debt() reads back as 0.
        for (String tag : new ArrayList<>(p.entityTags())) {
            if (tag.startsWith(TAG)) {
                p.removeTag(tag);
            }
        }
        if (debt > 0) {
            p.addTag(TAG + debt);
        }
        // Sent even when debt is zero so the client clears its count. The y component is the
        // cause: 1 for a charge, 2 for a payment, 0 for a silent reset.
        Services.NETWORK.sendToPlayer(p,
                new AbilityFxPayload(FX_DEBT, p.getId(), p.position(),
                        new Vec3(debt, fx, 0)));
    }

    // ---- getting hit -------------------------------------------------------

    private static Vec3 soulPush(
            ServerPlayer victim, ServerPlayer ronova, DamageSource source) {
        // The soul is pushed from the blow's origin through the victim's mid-height. The origin
        // falls back from hitFrom, to the attacker point of the source, to Ronova's eyes.
        Vec3 c = victim.position()
                .add(0, victim.getBbHeight() * 0.5, 0);
        Vec3 from = hitFrom != null ? hitFrom
                : AutoShield.attackerPoint(source);
        if (from == null) {
            from = ronova.getEyePosition();
        }
        Vec3 d = c.subtract(from);
        // When the origin is closer than 0.4 blocks, the direction is unreliable, so Ronova's look
        // direction is used instead.
        if (d.lengthSqr() < 0.16) {
            d = ronova.getLookAngle();
        }
        d = d.normalize();
        if (d.y < 0.0) {
            // A downward push is flattened to mostly horizontal.
            Vec3 h = new Vec3(d.x, 0, d.z);
            // A horizontal part shorter than 0.3 (a nearly vertical blow) is replaced by the
            // direction from Ronova to the victim. If both stand on the same spot, the victim's
            // body facing is used.
            if (h.lengthSqr() < 0.09) {
                Vec3 away = victim.position()
                        .subtract(ronova.position());
                h = new Vec3(away.x, 0, away.z);
                if (h.lengthSqr() < 0.0001) {
                    float by = victim.yBodyRot * Mth.DEG_TO_RAD;
                    h = new Vec3(Mth.sin(by), 0,
                            -Mth.cos(by));
                }
            }
            // Keeps a quarter of the downward part. For example, d = (0.6, -0.8, 0) gives h = (1,
            // 0, 0), which becomes (1, -0.2, 0) and normalizes to about (0.98, -0.20, 0).
            d = h.normalize()
                    .add(0, d.y * 0.25, 0).normalize();
        }
        return d;
    }

    public static void hit(
            ServerPlayer victim, ServerPlayer ronova,
            DamageSource source) {
        ServerLevel l = victim.level();
        long now = l.getGameTime();
        // A hit within 10 ticks of the last counted one on this victim does nothing at all: no
        // debt, no shattering, no effects.
        Long last = LAST_HIT.get(victim.getUUID());
        if (last != null && now - last < HIT_COOLDOWN) {
            return;
        }
        LAST_HIT.put(victim.getUUID(), now);

        Vec3 push = soulPush(victim, ronova, source);
        // The soul effect goes to every player within 96 blocks of the victim, not only to the two
        // involved.
        for (ServerPlayer p : l.players()) {
            if (p.distanceToSqr(victim) < 96.0 * 96.0) {
                Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                        FX_SOUL, victim.getId(), victim.position(), push));
            }
        }

        int debt = addDebt(victim);
        // A hit shatters any altar shards and the seal the victim carries.
        boolean shards = AfterlifeAltars.shatterShards(victim);
        boolean seal = RonovaAfterlife.shatterSeal(victim);
        if (shards || seal) {
            AfterlifeSeen.shattered(victim, seal ? 2 : 0);
        }
        // The seal message replaces the debt message, so a hit that breaks the seal still adds
        // debt but does not show the new count.
        if (seal) {
            victim.sendSystemMessage(
                    Component.translatable("ronova.afterlife.seal_broken")
                            .withStyle(ChatFormatting.DARK_RED,
                                    ChatFormatting.ITALIC),
                    true);
        } else {
            victim.sendSystemMessage(Component.translatable(
                    "ronova.afterlife.debt_hit", debt)
                    .withStyle(ChatFormatting.DARK_RED,
                            ChatFormatting.ITALIC), true);
        }

        double x = victim.getX();
        double y = victim.getY() + 1.1;
        double z = victim.getZ();
        l.sendParticles(BLOOD, x, y, z, 26, 0.35, 0.5, 0.35, 0.02);
        l.sendParticles(ASH, x, y, z, 18, 0.4, 0.6, 0.4, 0.01);
        l.sendParticles(BLOOD, x, y + 0.4, z, 14, 0.25, 0.7, 0.25, 0.01);
        l.playSound(null, x, y, z,
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
                1.6f, 0.6f);
        l.playSound(null, x, y, z,
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS,
                1.4f, 0.5f);
        if (shards || seal) {
            l.playSound(null, x, y, z,
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS,
                    1.2f, 0.7f);
            l.playSound(null, x, y, z,
                    SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.PLAYERS, 1.2f, 0.6f);
        }
    }

    /** Charged once, on tick 40 of a void-hand catch. */
    static void fallDebt(ServerPlayer p) {
        charge(p);
    }

    /** Charged when a taken player who left without the gates is reclaimed. */
    static void escapeDebt(ServerPlayer p) {
        charge(p);
    }

    /** DEBT_PER_HIT more debt, marked as a hit for the client; returns the new debt. */
    private static int addDebt(ServerPlayer p) {
        // Debt is capped one below the floored max health, and the cap is never below 1. With 20
        // max health the cap is 19, so clamp still leaves at least 1 health.
        int max = Math.max(1,
                (int) Math.floor(p.getMaxHealth()) - 1);
        int debt = Math.min(max,
                debt(p) + RonovaConfig.DEBT_PER_HIT.get());
        setDebt(p, debt, 1);
        // Health is cut at once to max health minus the new debt.
        clamp(p, debt);
        return debt;
    }

    // One charge, as a hit charges it, with the hit's message.
    private static void charge(ServerPlayer p) {
        int debt = addDebt(p);
        p.sendSystemMessage(Component.translatable("ronova.afterlife.debt_hit", debt)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    // ---- paying ------------------------------------------------------------

    /**
     * Pays off one point of debt. Returns true when a debt was actually
     * paid.
     */
    static boolean pay(ServerPlayer p) {
        int debt = debt(p);
        if (debt <= 0) {
            return false;
        }
        setDebt(p, debt - 1, 2);
        // The paid message receives the remaining debt; once the remaining debt reaches zero, the
        // free message is shown instead.
        p.sendSystemMessage(Component.translatable(
                debt - 1 > 0
                        ? "ronova.afterlife.debt_paid"
                        : "ronova.afterlife.debt_free", debt - 1)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                true);
        return true;
    }

    /** Wipes any debt. */
    static void clearDebt(ServerPlayer p) {
        if (debt(p) > 0) {
            setDebt(p, 0, 0);
        }
    }

    /**
     * A Totem of Undying pays off the configured amount of debt.
     */
    static void payTotem(ServerPlayer p) {
        int debt = debt(p);
        if (debt <= 0) {
            return;
        }
        // For example, debt 5 with TOTEM_PAYS 3 leaves 2 and reports 3 paid and 2 left. A payment
        // larger than the debt stops at zero.
        int left = Math.max(0, debt - RonovaConfig.TOTEM_PAYS.get());
        setDebt(p, left, 2);
        p.sendSystemMessage(Component.translatable(
                left > 0
                        ? "ronova.afterlife.debt_paid_totem"
                        : "ronova.afterlife.debt_free",
                debt - left, left)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                true);
    }

    private static void clamp(ServerPlayer p, int debt) {
        // Health may not exceed max health minus debt, with a floor of 1. For example, 20 max
        // health and 5 debt caps health at 15.
        float cap = Math.max(1, p.getMaxHealth() - debt);
        if (p.getHealth() > cap) {
            p.setHealth(cap);
        }
    }

    // ---- effects -----------------------------------------------------------

    static void tick(ServerPlayer p) {
        // Ronova's debt is wiped before the one-time sync, so Ronova's client learns a count of
        // zero.
        int debt = debt(p);
        // Ronova carries no debt.
        if (debt > 0 && RonovaStatus.is(p)) {
            setDebt(p, 0, 0);
            debt = 0;
        }
        // Sync the count once; it lives on the entity tags.
        if (SYNCED.add(p.getUUID())) {
            Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                    FX_DEBT, p.getId(), p.position(),
                    new Vec3(debt, 0, 0)));
        }
        if (debt <= 0) {
            return;
        }
        // Health is clamped every tick, not only when debt is charged, because healing or a change
        // in max health can raise it above the cap between charges.
        clamp(p, debt);
        // Adding the entity id staggers players so their auras don't all go out on the same tick.
        // Each player's aura still goes out once every 10 ticks.
        if ((p.level().getGameTime() + p.getId()) % 10 != 0) {
            return;
        }
        AbilityFxPayload aura = new AbilityFxPayload(FX_AURA, p.getId(),
                p.position(), new Vec3(debt, p.getMaxHealth(), 0));
        for (ServerPlayer r : p.level().players()) {
            // The aura goes to all players within 160 blocks, including the indebted player.
            if (r.distanceToSqr(p) < 160.0 * 160.0) {
                Services.NETWORK.sendToPlayer(r, aura);
            }
        }
    }

    /**
     * Drops the player's sync and cooldown state; the debt tag stays on the entity.
     */
    public static void forget(UUID id) {
        SYNCED.remove(id);
        LAST_HIT.remove(id);
    }

    /**
     * Resets all static state, including hitFrom.
     */
    static void clear() {
        SYNCED.clear();
        LAST_HIT.clear();
        hitFrom = null;
    }
}
