/*
 * Runs the mod's common, loader-neutral setup. init calls each subsystem's init or register
 * method, hooks per-tick handlers and server-stop cleanup through the platform server service,
 * adds the commands, and then logs a ready line. id() builds every namespaced id under MOD_ID, and
 * LOGGER is the shared logger that other classes write to.
 */
package dev.mian.ronova;

import dev.mian.ronova.ability.Abilities;
import dev.mian.ronova.ability.AfterlifeSeen;
import dev.mian.ronova.ability.AimAssistAbility;
import dev.mian.ronova.ability.AltarDecay;
import dev.mian.ronova.ability.AltarRegrow;
import dev.mian.ronova.ability.CrimsonBeamAbility;
import dev.mian.ronova.ability.CrimsonOrbAbility;
import dev.mian.ronova.ability.CrimsonShieldAbility;
import dev.mian.ronova.ability.DeathAuthorityAbility;
import dev.mian.ronova.ability.DeathWaveAbility;
import dev.mian.ronova.ability.DoomZones;
import dev.mian.ronova.ability.DoppelgangerAbility;
import dev.mian.ronova.ability.EyeFeathersAbility;
import dev.mian.ronova.ability.EyeGazeAbility;
import dev.mian.ronova.ability.EyeSpearAbility;
import dev.mian.ronova.ability.FeatherRainAbility;
import dev.mian.ronova.ability.NatureDeath;
import dev.mian.ronova.ability.ProjectileAsh;
import dev.mian.ronova.ability.RealmPeekAbility;
import dev.mian.ronova.ability.RealmSouls;
import dev.mian.ronova.ability.RiftJumpAbility;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.ability.RonovaDamage;
import dev.mian.ronova.ability.RonovaEscape;
import dev.mian.ronova.ability.RonovaLifecycle;
import dev.mian.ronova.ability.RonovaRealmAbility;
import dev.mian.ronova.ability.SealingAbility;
import dev.mian.ronova.ability.SpawnerSeal;
import dev.mian.ronova.ability.TotemDoom;
import dev.mian.ronova.block.KhaenriahBlocks;
import dev.mian.ronova.bot.RonovaBotCommand;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.entity.RonovaEntities;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.platform.Services;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point, common side.
 */
public final class Ronova {
    /**
     * Namespace for every id built by id() and also the logger's name, so changing it changes
     * every id the mod creates.
     */
    public static final String MOD_ID = "ronova";
    /**
     * Shared by other classes; Dev, for example, logs failed reflective registrations here.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Loader-neutral namespaced id — {@code id("beam")} is {@code ronova:beam}. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /** Common, server-side setup. */
    public static void init() {
        // Config registration comes first in this method. Nothing in init guards against a second
        // call, so it is meant to be called once.
        RonovaConfig.register();
        Abilities.init();
        RonovaParticles.init();
        RonovaEntities.init();
        KhaenriahBlocks.init();
        RealmPeekAbility.register();
        DeathAuthorityAbility.register();
        RonovaDamage.register();
        RonovaEscape.register();
        DeathWaveAbility.register();
        DoppelgangerAbility.register();
        // Altar decay and regrow each get a tick handler, plus a stop hook that clears their state
        // when the server stops.
        Services.SERVER.onServerTick(AltarDecay::tick);
        Services.SERVER.onServerTick(AltarRegrow::tick);
        Services.SERVER.onServerStopped(s -> AltarDecay.clear());
        Services.SERVER.onServerStopped(s -> AltarRegrow.clear());
        DoomZones.register();
        NatureDeath.register();
        SpawnerSeal.register();
        RonovaLifecycle.register();
        // RonovaEscape was already registered above; this adds its separate per-tick handler.
        Services.SERVER.onServerTick(RonovaEscape::tick);
        Services.SERVER.onServerTick(TotemDoom::tick);
        RonovaSounds.init();
        RonovaStatus.register();
        RonovaCommand.register();
        // Does nothing unless Dev.BUILD is true, and a failed lookup is only logged as a warning,
        // so init goes on either way.
        Dev.register("dev.mian.ronova.ability.AfterlifeTestCommands");
        RonovaBotCommand.register();
        Services.SERVER.onServerTick(CrimsonBeamAbility::tick);
        Services.SERVER.onServerTick(CrimsonOrbAbility::tick);
        Services.SERVER.onServerTick(AimAssistAbility::tick);
        Services.SERVER.onServerTick(CrimsonShieldAbility::tick);
        // Adds its own tick hook, which checks flight permission every ten ticks.
        RonovaFlight.register();
        // DeathAuthority, DeathWave and RealmPeek were registered earlier and also get tick
        // handlers here.
        Services.SERVER.onServerTick(DeathAuthorityAbility::tick);
        Services.SERVER.onServerTick(DeathWaveAbility::tick);
        Services.SERVER.onServerTick(EyeFeathersAbility::tick);
        Services.SERVER.onServerTick(EyeSpearAbility::tick);
        Services.SERVER.onServerTick(FeatherRainAbility::tick);
        Services.SERVER.onServerTick(SealingAbility::tick);
        Services.SERVER.onServerTick(RonovaAfterlife::tick);
        Services.SERVER.onServerTick(EyeGazeAbility::tick);
        Services.SERVER.onServerTick(RiftJumpAbility::tick);
        Services.SERVER.onServerTick(RonovaRealmAbility::tick);
        Services.SERVER.onServerTick(RealmPeekAbility::tick);
        Services.SERVER.onServerTick(RealmSouls::tick);
        Services.SERVER.onServerTick(AfterlifeSeen::tick);
        Services.SERVER.onServerTick(ProjectileAsh::tick);
        // Reached only after every setup call returns; an exception from any of them skips this
        // line.
        LOGGER.info("Ronova, Ruler of Death: ready");
    }

}
