package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.RonovaNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Rift Jump — a quick blink to where you look and a short burst of forward
 * speed.
 */
public final class RiftJumpAbility implements Ability {
    /**
     * The ability id and the FX id are the same identifier, so anything keyed by either sees the
     * same value.
     */
    public static final Identifier ID = Ronova.id("rift_jump");
    public static final Identifier FX = Ronova.id("rift_jump");

    public static final int DIVE_TICKS = 8;
    public static final int TOTAL_TICKS = 28;

    /**
     * Maps a caster's UUID to the level game time of their last jump. It is written only once a
     * landing spot was found, so a failed aim costs no cooldown.
     */
    private static final Map<java.util.UUID, Long> BUSY = new HashMap<>();
    private record Pending(ServerPlayer caster, net.minecraft.server.level.ServerLevel level,
                           Vec3 target, Vec3 look, int[] ticks) {}
    private static final List<Pending> PENDING = new ArrayList<>();

    @Override public Identifier id() { return ID; }

    // Nothing happens on press; the blink is triggered on release.
    @Override public void cast(ServerPlayer caster, net.minecraft.server.level.ServerLevel level) {}

    @Override
    public void release(ServerPlayer caster, net.minecraft.server.level.ServerLevel level) {
        long now = level.getGameTime();
        Long busy = BUSY.get(caster.getUUID());
        // A caster with no entry always passes. The gap is measured in the casting level's game
        // time.
        if (busy != null && now - busy < RonovaConfig.CD_RIFT_JUMP.ticks()) return;
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 target = aim(caster, look);
        Vec3 stand = standingSpot(caster, level, target);
        // If no spot in the column fits, nothing is sent, nothing is queued and the cooldown is
        // not started.
        if (stand == null) return;
        BUSY.put(caster.getUUID(), now);

        // The FX start point is 1.8 blocks behind the eyes along the look and 0.2 up.
        Vec3 entry = caster.getEyePosition().subtract(look.scale(1.8)).add(0, 0.2, 0);
        RonovaNetworking.sendFxAround(caster, caster,
                new dev.mian.ronova.net.AbilityFxPayload(FX, caster.getId(), entry, stand));
        // The counter is a one-element array so tick() can count down in place inside the
        // immutable record.
        PENDING.add(new Pending(caster, level, stand, look, new int[] { DIVE_TICKS }));
    }

    /** Aim point: a little before the struck face, or full range in the air. */
    public static Vec3 aim(ServerPlayer caster, Vec3 look) {
        net.minecraft.world.phys.HitResult hit = caster.pick(RonovaConfig.JUMP_RANGE.get(), 0.0f, false);
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            net.minecraft.world.phys.BlockHitResult bh = (net.minecraft.world.phys.BlockHitResult) hit;
            Vec3 n = new Vec3(bh.getDirection().getUnitVec3i().getX(),
                    bh.getDirection().getUnitVec3i().getY(),
                    bh.getDirection().getUnitVec3i().getZ());
            // Stepping 0.4 out along the face normal puts the point in open space. For example, a
            // hit on a top face at y=64.0 becomes y=64.4, and the column search then floors it to
            // 64.
            return bh.getLocation().add(n.scale(0.4));
        }
        return caster.getEyePosition().add(look.scale(RonovaConfig.JUMP_RANGE.get()));
    }

    /** A spot near the aim point where the caster's box fits (small column search). */
    private static Vec3 standingSpot(ServerPlayer caster, net.minecraft.server.level.ServerLevel level, Vec3 target) {
        net.minecraft.world.phys.AABB box = caster.getBoundingBox();
        // Tries the aim height first, then up to three blocks higher, then up to two lower. The
        // first fit wins.
        for (int dy : new int[] { 0, 1, 2, 3, -1, -2 }) {
            Vec3 p = new Vec3(target.x, Math.floor(target.y) + dy, target.z);
            // Moves the caster's own box by its offset from the current position, so the test uses
            // the caster's real size at p.
            net.minecraft.world.phys.AABB moved = box.move(p.subtract(caster.position()));
            if (level.noCollision(caster, moved)) return p;
        }
        return null;
    }

    // ---- server lifecycle ----

    /** Drop a player's cooldown bookkeeping on logout. */
    public static void forget(java.util.UUID player) {
        BUSY.remove(player);
        // A player who leaves mid-dive must not teleport on when the dive
        // ends later — drop the pending landing too.
        PENDING.removeIf(p -> p.caster().getUUID().equals(player));
    }

    public static void clear() { BUSY.clear(); PENDING.clear(); }

    /** Land blinks when their dive ends. */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        java.util.Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // Pre-decrement: an entry queued with 8 lands on the 8th call.
            if (--p.ticks()[0] > 0) continue;
            it.remove();
            ServerPlayer c = p.caster();
            // A dead caster's landing is dropped without a teleport.
            if (!c.isAlive()) continue;
            c.teleportTo(p.target().x, p.target().y, p.target().z);
            c.resetFallDistance();
            c.setDeltaMovement(p.look().scale(0.35));
            c.needsSync = true;
        }
    }
}
