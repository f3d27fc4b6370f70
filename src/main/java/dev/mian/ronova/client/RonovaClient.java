/*
 * Runs the client-side setup through a single static init, calling in a fixed order the look
 * layer, keybinds, aim assist and status tracker, then the effect and HUD classes, two no-op
 * renderers for marker entities, a dev-only stage director loaded by name, the update check and
 * the client config, and ends with a log line. Each step is a static register or init call on
 * another class, and init keeps no fields of its own, so whatever it sets up is held by the
 * classes it calls.
 */
package dev.mian.ronova.client;

import dev.mian.ronova.Dev;
import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.config.ClientConfig;
import dev.mian.ronova.client.fx.AfterlifeAltarFx;
import dev.mian.ronova.client.fx.AfterlifeAmbientFx;
import dev.mian.ronova.client.fx.AfterlifeArrivalFx;
import dev.mian.ronova.client.fx.AfterlifeCrowFx;
import dev.mian.ronova.client.fx.AfterlifeDebtHud;
import dev.mian.ronova.client.fx.AfterlifeDecayFx;
import dev.mian.ronova.client.fx.AfterlifeExitFx;
import dev.mian.ronova.client.fx.AfterlifeFlameFx;
import dev.mian.ronova.client.fx.AfterlifeGiantFx;
import dev.mian.ronova.client.fx.AfterlifeGuideFx;
import dev.mian.ronova.client.fx.AfterlifeMirrorFx;
import dev.mian.ronova.client.fx.AfterlifeMistFx;
import dev.mian.ronova.client.fx.AfterlifeMotesFx;
import dev.mian.ronova.client.fx.AfterlifePagesFx;
import dev.mian.ronova.client.fx.AfterlifePhrasesFx;
import dev.mian.ronova.client.fx.AfterlifeProcessionFx;
import dev.mian.ronova.client.fx.AfterlifeSarcoSoulFx;
import dev.mian.ronova.client.fx.AfterlifeSeenFx;
import dev.mian.ronova.client.fx.AfterlifeSkyFx;
import dev.mian.ronova.client.fx.AfterlifeSoulsFx;
import dev.mian.ronova.client.fx.AfterlifeStrikeFx;
import dev.mian.ronova.client.fx.AfterlifeUnheardHud;
import dev.mian.ronova.client.fx.AfterlifeWaterfallFx;
import dev.mian.ronova.client.fx.AshStormFx;
import dev.mian.ronova.client.fx.BeamFx;
import dev.mian.ronova.client.fx.BellRopeFx;
import dev.mian.ronova.client.fx.ClientFx;
import dev.mian.ronova.client.fx.CrowFx;
import dev.mian.ronova.client.fx.DeathAuthorityFx;
import dev.mian.ronova.client.fx.DeathWaveFx;
import dev.mian.ronova.client.fx.DebtAuraFx;
import dev.mian.ronova.client.fx.DoomFreeze;
import dev.mian.ronova.client.fx.DoomZoneFx;
import dev.mian.ronova.client.fx.EyeGazeFx;
import dev.mian.ronova.client.fx.FeatherAuraFx;
import dev.mian.ronova.client.fx.FeatherFx;
import dev.mian.ronova.client.fx.FeatherRainFx;
import dev.mian.ronova.client.fx.FlameTongueFx;
import dev.mian.ronova.client.fx.LifeShatterFx;
import dev.mian.ronova.client.fx.NatureDeathFx;
import dev.mian.ronova.client.fx.OrbBlastFx;
import dev.mian.ronova.client.fx.PanicSweatFx;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.client.fx.RealmSoulsFx;
import dev.mian.ronova.client.fx.RiftJumpFx;
import dev.mian.ronova.client.fx.RonovaTitle;
import dev.mian.ronova.client.fx.RonovaVoiceHud;
import dev.mian.ronova.client.fx.SealingFx;
import dev.mian.ronova.client.fx.ShieldCrackHud;
import dev.mian.ronova.client.fx.ShieldFx;
import dev.mian.ronova.client.fx.SoulKnockFx;
import dev.mian.ronova.client.fx.SpawnerSealFx;
import dev.mian.ronova.client.fx.SpearFx;
import dev.mian.ronova.client.fx.TotemDoomFx;
import dev.mian.ronova.client.fx.TransformFx;
import dev.mian.ronova.client.fx.VoidHandFx;
import dev.mian.ronova.client.fx.Warmup;
import dev.mian.ronova.client.fx.WingSparks;
import dev.mian.ronova.client.look.Doppel;
import dev.mian.ronova.client.look.EmfHeadPose;
import dev.mian.ronova.client.look.RonovaLook;
import dev.mian.ronova.client.skills.RiftHintHud;
import dev.mian.ronova.client.skills.ShieldHpHud;
import dev.mian.ronova.client.skills.SkillHud;
import dev.mian.ronova.entity.RonovaEntities;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.renderer.entity.NoopRenderer;

/** Client-only entry point. */
public final class RonovaClient {
  /**
   * Steps run strictly in the order written, and a throw from any of them ends init before the
   * later registrations and the ready log.
   */
  public static void init() {
    RonovaLook.register();
    // Registers the Ronova key category, the cast and wheel keys, and one client-tick handler that
    // reads those keys plus the attack and use buttons and turns them into ability requests for
    // the server.
    RonovaKeys.register();
    AimAssist.register();
    // RonovaKeys checks this status before every non-release ability request and in most of its
    // input branches, so a player without it sends only releases of charges already started.
    ClientRonovaStatus.register();

    // FX layer
    ClientFx.register();
    WingSparks.register();

    // invisible marker entities: nothing to render
    Services.Client.HOOKS.registerEntityRenderer(RonovaEntities.PEEK_EYE, NoopRenderer::new);
    Services.Client.HOOKS.registerEntityRenderer(RonovaEntities.RIFT_EYE, NoopRenderer::new);

    BeamFx.register();
    FeatherFx.register();
    CrowFx.register();
    SpearFx.register();
    FeatherRainFx.register();
    FeatherAuraFx.register();
    Warmup.register();
    SealingFx.register();
    NatureDeathFx.register();
    DebtAuraFx.register();
    EmfHeadPose.init();
    EyeGazeFx.register();
    FlameTongueFx.register();
    DoomZoneFx.register();
    OrbBlastFx.register();
    ShieldFx.register();
    // RonovaKeys asks this class whether the local player has an own rift; with one, a left click
    // charges a Death Wave and a right click opens the realm.
    DeathAuthorityFx.register();
    // RonovaKeys drives this effect directly: a charging left click calls startCharge, the release
    // calls stopCharge, and while holding() is true a left click confirms the wave and a right
    // click outside the realm releases it.
    DeathWaveFx.register();
    RiftJumpFx.register();
    // RonovaKeys reads the realm and peek state from here, which switches the wheel key between
    // the skill ring and the realm worlds and makes a left click start a peek.
    RealmFx.register();
    AfterlifeSkyFx.register();
    AfterlifeMistFx.register();
    AfterlifePhrasesFx.register();
    AfterlifeExitFx.register();
    AfterlifeFlameFx.register();
    AfterlifeArrivalFx.register();
    AfterlifeGuideFx.register();
    DoomFreeze.register();
    PanicSweatFx.register();
    Doppel.register();
    AfterlifeUnheardHud.register();
    RonovaVoiceHud.register();
    AfterlifeDebtHud.register();
    LifeShatterFx.register();
    SoulKnockFx.register();
    AfterlifeAltarFx.register();
    AfterlifeDecayFx.register();
    AfterlifeSeenFx.register();
    AfterlifeAmbientFx.register();
    AfterlifeCrowFx.register();
    AfterlifeGiantFx.register();
    AfterlifeMirrorFx.register();
    AfterlifeMotesFx.register();
    AfterlifePagesFx.register();
    AfterlifeProcessionFx.register();
    AfterlifeSarcoSoulFx.register();
    AfterlifeSoulsFx.register();
    AfterlifeStrikeFx.register();
    AfterlifeWaterfallFx.register();
    AshStormFx.register();
    BellRopeFx.register();
    SpawnerSealFx.register();
    VoidHandFx.register();

    RealmSoulsFx.register();

    RonovaTitle.register();
    TransformFx.register();
    SkillHud.register();
    RiftHintHud.register();

    ShieldHpHud.register();
    ShieldCrackHud.register();
    TotemDoomFx.register();
    PerfLog.register();

    // Dev-only stage director, loaded by class name.
    Dev.register("dev.mian.ronova.client.stage.Stage");

    UpdateCheck.start();
    ClientConfig.register();

    // Reached only after every registration above has returned without throwing.
    Ronova.LOGGER.info("Ronova, Ruler of Death: client ready");
  }
}
