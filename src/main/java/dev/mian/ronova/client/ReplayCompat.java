package dev.mian.ronova.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Flashback compatibility: during a replay, use the recorded local player rather than
 * {@code minecraft.player}.
 *
 * <p>Reflective on purpose so Ronova does not hard-depend on Flashback. The lookup is resolved
 * once; every failure simply yields the vanilla {@code minecraft.player}.
 */
public final class ReplayCompat {

  private static MethodHandle inReplay, server, localId;
  /**
   * Set before the lookup runs, so a failed lookup is never retried and the answer stays fixed for
   * the session.
   */
  private static boolean looked;

  private ReplayCompat() {}

  /** The player to decorate: during a replay, the recorded local avatar; else the local player. */
  public static Player self(Minecraft mc) {
    // inReplay() also performs the one-time lookup, so server and localId are only used after they
    // resolved.
    if (mc.level == null || !inReplay()) return mc.player;
    try {
      Object srv = server.invoke();
      if (srv != null) {
        // An id with no entity in the level, or a non-player entity, falls through to mc.player.
        Entity e = mc.level.getEntity((int) localId.invoke(srv));
        if (e instanceof Player p) return p;
      }
    } catch (Throwable ignored) {
    }
    return mc.player;
  }

  public static boolean inReplay() {
    if (!looked) {
      looked = true;
      try {
        Class<?> fb = Class.forName("com.moulberry.flashback.Flashback");
        Class<?> rs = Class.forName("com.moulberry.flashback.playback.ReplayServer");
        MethodHandles.Lookup l = MethodHandles.publicLookup();
        inReplay = l.findStatic(fb, "isInReplay", MethodType.methodType(boolean.class));
        server = l.findStatic(fb, "getReplayServer", MethodType.methodType(rs));
        localId = l.findVirtual(rs, "getLocalPlayerId", MethodType.methodType(int.class));
      } catch (Throwable e) {
        // Clearing inReplay marks the whole lookup failed, even if it resolved before a later find
        // threw. inReplay() then always returns false, and self() never calls server or localId.
        inReplay = null;
      }
    }
    if (inReplay == null) return false;
    try {
      return (boolean) inReplay.invoke();
    } catch (Throwable e) {
      return false;
    }
  }
}
