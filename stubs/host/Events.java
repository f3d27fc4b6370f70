// Stand-in glue: the hooks through which the stand-in game tells the running loader what happens to it
// (in the real game each loader patches the game to fire its events). A loader's host adapter sets them.
package host;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class Events {
    public interface Damage { boolean allow(LivingEntity target, DamageSource source, float amount); }

    /** Asked by LivingEntity before it takes damage; false cancels it. */
    public static Damage allowDamage = (e, s, a) -> true;
    /** Asked by LivingEntity before it dies; false keeps it alive. */
    public static Damage allowDeath = (e, s, a) -> true;
    /** Whether the death hook is asked as the hit turns lethal, before a totem is used (Fabric), or in die() (Forge, NeoForge). */
    public static boolean deathBeforeTotem;
    /** Told by ServerLevel when an entity is added to it. */
    public static BiConsumer<Entity, ServerLevel> entityLoad = (e, l) -> {};
    /** Told by PlayerList when a player has joined (placeNewPlayer, also the mod's bot) and when one is leaving (remove). */
    public static java.util.function.Consumer<ServerPlayer> join = p -> {}, leave = p -> {};
    /** Told when a player has moved from one level to another. */
    public static ChangeLevel changeLevel = (p, from, to) -> {};
    /** Told when a player has respawned: the old player, the new one, and whether it was alive (left the End). */
    public static Respawn respawn = (o, n, alive) -> {};

    public interface ChangeLevel { void changed(ServerPlayer player, ServerLevel from, ServerLevel to); }
    public interface Respawn { void respawned(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }

    private Events() {}
}
