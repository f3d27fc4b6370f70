package dev.mian.ronova.ability;

import dev.mian.ronova.config.RonovaConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Helpers shared by the abilities: where the casting hand is, and who can be struck. */
final class AbilityUtil {

    private AbilityUtil() {
    }

    /**
     * World position of the casting hand: in front of the eyes, to the right, a bit lower. The
     * client estimates the same point for other players (BeamFx.hand), so a beam or an orb leaves
     * where the arm is drawn.
     */
    static Vec3 handPos(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        // The right vector comes from yaw only and stays horizontal, as on the client.
        double yaw = Math.toRadians(caster.getYRot());
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return eye.add(look.scale(0.7)).add(right.scale(0.32)).add(0, -0.28, 0);
    }

    /**
     * A living, hittable target: alive, not an armor stand, not a spectator or creative player,
     * and of a kind the config lets abilities hit. Projectiles and end crystals are never mortal.
     */
    static boolean isMortal(Entity e) {
        if (!(e instanceof LivingEntity le) || !le.isAlive() || e instanceof ArmorStand) return false;
        if (e instanceof Player p && (p.isSpectator() || p.isCreative())) return false;
        return RonovaConfig.canHit(e);
    }
}
