/*
 * Dispatches server-sent fx payloads to client handlers by looking up the payload's fx identifier
 * in a static table, and wipes the static state those handlers keep. register must run first: it
 * fills the table and hooks disconnect and client tick, and until then every payload only logs a
 * warning. handle and the tick hook both go through checkLevel, which compares the current client
 * level with lastLevel and runs a partial clearAll when it differs. A disconnect instead runs
 * clearAll(true), which also resets the per-session state that a level change leaves alone.
 */
package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaCommand;
import dev.mian.ronova.ability.AfterlifeAltars;
import dev.mian.ronova.ability.AfterlifeBells;
import dev.mian.ronova.ability.AfterlifeChat;
import dev.mian.ronova.ability.AfterlifeCollapses;
import dev.mian.ronova.ability.AfterlifeDebt;
import dev.mian.ronova.ability.AfterlifeGates;
import dev.mian.ronova.ability.AfterlifeSarcophagi;
import dev.mian.ronova.ability.AfterlifeSeen;
import dev.mian.ronova.ability.AfterlifeStorm;
import dev.mian.ronova.ability.AfterlifeStrikes;
import dev.mian.ronova.ability.AfterlifeVoidHand;
import dev.mian.ronova.ability.AimAssistAbility;
import dev.mian.ronova.ability.AltarDecay;
import dev.mian.ronova.ability.AltarRegrow;
import dev.mian.ronova.ability.AutoShield;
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
import dev.mian.ronova.ability.RiftJumpAbility;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.ability.RonovaDeath;
import dev.mian.ronova.ability.RonovaEscape;
import dev.mian.ronova.ability.RonovaRealmAbility;
import dev.mian.ronova.ability.SealingAbility;
import dev.mian.ronova.ability.SpawnerSeal;
import dev.mian.ronova.ability.TotemDoom;
import dev.mian.ronova.client.AimAssist;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.client.config.RonovaConfigScreen;
import dev.mian.ronova.client.look.CustomDress;
import dev.mian.ronova.client.look.CustomVeil;
import dev.mian.ronova.client.look.EmfHeadPose;
import dev.mian.ronova.client.look.EyeFeathers;
import dev.mian.ronova.client.look.SkirtPhysics;
import dev.mian.ronova.client.look.WingPhysics;
import dev.mian.ronova.client.skills.DoppelScreen;
import dev.mian.ronova.client.skills.Skills;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/** Routes incoming fx payloads to their client-side handlers. */
public final class ClientFx {
    private ClientFx() {}

    /**
     * Keyed by the payload's fx identifier and written only in register; a second put for the same
     * key would silently replace the first handler, so each identifier must map to exactly one
     * entry.
     */
    private static final Map<Identifier, BiConsumer<ClientLevel, AbilityFxPayload>> HANDLERS = new HashMap<>();

    /** The level fx were last seen on; a change triggers a partial clearAll. */
    private static ClientLevel lastLevel;

    private static final int CRIMSON = ARGB.color(200, 16, 46);
    private static final int VOID_PURPLE = ARGB.color(90, 20, 120);

    /**
     * Each lambda adapts the uniform (level, payload) signature to its target; several targets
     * read only the payload, and some, like the menu and title entries, use neither argument.
     */
    public static void register() {
        // The shield's hit points travel in the x component of the payload's aux vector and are
        // narrowed to float unchanged.
        HANDLERS.put(CrimsonShieldAbility.FX_HP, (level, p) ->
                Skills.shieldHp((float) p.aux().x));
        // The value arrives in ticks and is divided by 20, the game's ticks per second, so an aux
        // x of 100 becomes a 5.0 second cooldown.
        HANDLERS.put(RonovaEscape.FX_COOLDOWN, (level, p) ->
                Skills.escapeCooldown((float) p.aux().x / 20f));
        HANDLERS.put(CrimsonBeamAbility.FX_CHARGE, (level, p) -> BeamFx.onCharge(level, p));
        HANDLERS.put(RonovaAfterlife.FX_GUIDE, (level, p) -> AfterlifeGuideFx.onGuide(level, p));
        HANDLERS.put(DeathAuthorityAbility.FX_PANIC, (level, p) -> PanicSweatFx.onPanic(level, p));
        HANDLERS.put(AfterlifeChat.FX_UNHEARD, (level, p) -> AfterlifeUnheardHud.onUnheard(level, p));
        HANDLERS.put(AfterlifeGates.FX_ACTIVATE, (level, p) -> AfterlifeGuideFx.onActivate(level, p));
        HANDLERS.put(AfterlifeGates.FX_OPEN, (level, p) -> AfterlifeExitFx.onOpen(level, p));
        HANDLERS.put(AfterlifeAltars.FX_SHARD, (level, p) -> AfterlifeAltarFx.onShard(level, p));
        HANDLERS.put(AltarDecay.FX_DECAY, (level, p) -> AfterlifeDecayFx.onDecay(level, p));
        // Client-side UI: open the config screen.
        HANDLERS.put(RonovaConfig.FX_OPEN_MENU, (l, p) -> {
            // This handler ignores both the level and the payload; the screen that is open right
            // now is handed to the new config screen's constructor.
            Minecraft mc = Minecraft.getInstance();
            mc.gui.setScreen(new RonovaConfigScreen(
                    mc.gui.screen()));
        });
        HANDLERS.put(NatureDeath.FX_POINT, (level, p) -> NatureDeathFx.onPoint(level, p));
        HANDLERS.put(NatureDeath.FX_LINE, (level, p) -> NatureDeathFx.onLine(level, p));
        HANDLERS.put(NatureDeath.FX_WAVE, (level, p) -> NatureDeathFx.onWave(level, p));
        HANDLERS.put(NatureDeath.FX_REGROW, (level, p) -> NatureDeathFx.onRegrow(level, p));
        HANDLERS.put(NatureDeath.FX_DOOMED, (level, p) -> NatureDeathFx.onDoomed(level, p));
        HANDLERS.put(NatureDeath.FX_DOOMED_END, (level, p) -> NatureDeathFx.onDoomedEnd(level, p));
        HANDLERS.put(AfterlifeSeen.FX_SEEN, (level, p) -> AfterlifeSeenFx.onSeen(level, p));
        HANDLERS.put(AfterlifeGates.FX_CLOSE, (level, p) -> AfterlifeExitFx.onClose(level, p));
        HANDLERS.put(AfterlifeDebt.FX_DEBT, (level, p) -> AfterlifeDebtHud.onDebt(level, p));
        HANDLERS.put(AfterlifeDebt.FX_AURA, (level, p) -> DebtAuraFx.onAura(level, p));
        HANDLERS.put(AfterlifeDebt.FX_SOUL, (level, p) -> SoulKnockFx.onKnock(level, p));
        HANDLERS.put(AfterlifeSeen.FX_SHATTER, (level, p) -> AfterlifeSeenFx.onShatter(level, p));
        HANDLERS.put(AltarRegrow.FX_REBORN, (level, p) -> AfterlifeAltarFx.onReborn(level, p));
        HANDLERS.put(DoppelgangerAbility.FX_LIST, (level, p) -> DoppelScreen.onList(level, p));
        HANDLERS.put(CrimsonBeamAbility.FX_FIRE, (level, p) -> BeamFx.onFire(level, p));
        HANDLERS.put(CrimsonBeamAbility.FX_FIRE_QUICK, (level, p) -> BeamFx.onFireQuick(level, p));
        HANDLERS.put(RonovaDeath.FX_ASH, (level, p) -> BeamFx.onAsh(level, p));
        HANDLERS.put(CrimsonOrbAbility.FX_FIRE, (level, p) -> BeamFx.onOrbFire(level, p));
        HANDLERS.put(CrimsonOrbAbility.FX_BLAST, (level, p) -> BeamFx.onOrbBlast(level, p));
        HANDLERS.put(CrimsonShieldAbility.FX_STATE, (level, p) -> ShieldFx.onState(level, p));
        HANDLERS.put(CrimsonShieldAbility.FX_HIT, (level, p) -> ShieldFx.onHit(level, p));
        HANDLERS.put(ProjectileAsh.FX_SMOULDER, (level, p) -> ShieldFx.onProjAsh(level, p));
        HANDLERS.put(AutoShield.FX_BLOCK, (level, p) -> ShieldFx.onAutoBlock(level, p));
        HANDLERS.put(AutoShield.FX_BREAK, (level, p) -> ShieldFx.onAutoBreak(level, p));
        HANDLERS.put(CrimsonShieldAbility.FX_BREAK, (level, p) -> ShieldFx.onShieldBreak(level, p));
        HANDLERS.put(DeathAuthorityAbility.FX, (level, p) -> DeathAuthorityFx.onCast(level, p));
        HANDLERS.put(DeathAuthorityAbility.FX_CLOSE, (level, p) -> DeathAuthorityFx.onClose(level, p));
        HANDLERS.put(DeathAuthorityAbility.FX_SYNC, (level, p) -> DeathAuthorityFx.onSync(level, p));
        HANDLERS.put(DeathAuthorityAbility.FX_GAZE, (level, p) -> DeathAuthorityFx.onGaze(level, p));
        HANDLERS.put(DeathAuthorityAbility.FX_SHATTER, (level, p) -> DeathAuthorityFx.onShatter(level, p));
        HANDLERS.put(DoomZones.FX, (level, p) -> DoomZoneFx.onZone(level, p));
        HANDLERS.put(DeathWaveAbility.FX, (level, p) -> DeathWaveFx.onCast(level, p));
        HANDLERS.put(DeathWaveAbility.FX_CHARGE, (level, p) -> DeathWaveFx.onCharge(level, p));
        HANDLERS.put(DeathWaveAbility.FX_CHARGE_END, (level, p) -> DeathWaveFx.onChargeEnd(level, p));
        HANDLERS.put(DeathWaveAbility.FX_HOLD, (level, p) -> DeathWaveFx.onHold(level, p));
        // FX_TARGET and FX_TARGET_FALL share one handler, so any difference between them must be
        // read from the payload inside AimAssist.onTarget.
        HANDLERS.put(AimAssistAbility.FX_TARGET, (level, p) -> AimAssist.onTarget(level, p));
        HANDLERS.put(AimAssistAbility.FX_TARGET_FALL, (level, p) -> AimAssist.onTarget(level, p));
        HANDLERS.put(AimAssistAbility.FX_AIM_POINT, (level, p) -> AimAssist.onAimPoint(level, p));
        HANDLERS.put(DeathWaveAbility.FX_DOOM, (level, p) -> DeathWaveFx.onDoom(level, p));
        HANDLERS.put(RiftJumpAbility.FX, (level, p) -> RiftJumpFx.onCast(level, p));
        HANDLERS.put(RonovaRealmAbility.FX_DIVE, (level, p) -> RealmFx.onDive(level, p));
        HANDLERS.put(RonovaRealmAbility.FX_LEAVE, (level, p) -> RealmFx.onLeave(level, p));
        HANDLERS.put(RonovaRealmAbility.FX_ARRIVE, (level, p) -> RealmFx.onArrive(level, p));
        HANDLERS.put(RonovaRealmAbility.FX_EXIT, (level, p) -> RealmFx.onExit(level, p));
        HANDLERS.put(RealmPeekAbility.FX_PEEK, (level, p) -> RealmFx.onPeek(level, p));
        HANDLERS.put(RealmPeekAbility.FX_PEEK_END, (level, p) -> RealmFx.onPeekEnd(level, p));
        // The title plays from its own state; nothing in the payload is forwarded.
        HANDLERS.put(RonovaCommand.FX_TITLE, (level, p) -> RonovaTitle.play());
        HANDLERS.put(RonovaCommand.FX_GRANT, (level, p) -> TransformFx.onGrant(level, p));
        HANDLERS.put(RonovaCommand.FX_REVOKE, (level, p) -> TransformFx.onRevoke(level, p));
        HANDLERS.put(RonovaEscape.FX_ESCAPE, (level, p) -> EscapeFx.onEscape(level, p));
        HANDLERS.put(RonovaEscape.FX_ESCAPE_EXIT, (level, p) -> EscapeFx.onExit(level, p));
        HANDLERS.put(TotemDoom.FX, (level, p) -> TotemDoomFx.onStart(level, p));
        HANDLERS.put(EyeFeathersAbility.FX_STATE, (level, p) -> EyeFeathers.onState(level, p));
        HANDLERS.put(EyeSpearAbility.FX, (level, p) -> SpearFx.onFly(level, p));
        HANDLERS.put(EyeSpearAbility.FX_END, (level, p) -> SpearFx.onEnd(level, p));
        HANDLERS.put(EyeSpearAbility.FX_SPAWN, (level, p) -> SpearFx.onSpawn(level, p));
        HANDLERS.put(EyeSpearAbility.FX_VOLLEY, (level, p) -> SpearFx.onVolley(level, p));
        HANDLERS.put(FeatherRainAbility.FX, (level, p) -> FeatherRainFx.onSpawn(level, p));
        HANDLERS.put(SealingAbility.FX, (level, p) -> SealingFx.onCast(level, p));
        HANDLERS.put(EyeGazeAbility.FX, (level, p) -> EyeGazeFx.onCast(level, p));
        HANDLERS.put(AfterlifeStrikes.FX_WARN, (level, p) -> AfterlifeStrikeFx.onWarn(level, p));
        HANDLERS.put(AfterlifeStrikes.FX_STRIKE, (level, p) -> AfterlifeStrikeFx.onStrike(level, p));
        HANDLERS.put(AfterlifeCollapses.FX_COLLAPSE, (level, p) -> AfterlifeStrikeFx.onCollapse(level, p));
        HANDLERS.put(AfterlifeStorm.FX_STORM, (level, p) -> AshStormFx.onStorm(level, p));
        HANDLERS.put(AfterlifeBells.FX_PULL, (level, p) -> BellRopeFx.onPull(level, p));
        HANDLERS.put(AfterlifeBells.FX_EYE, (level, p) -> AfterlifeSkyFx.onBellEye(level, p));
        HANDLERS.put(AfterlifeVoidHand.FX, (level, p) -> VoidHandFx.onFx(level, p));
        HANDLERS.put(AfterlifeSarcophagi.FX_SOUL, (level, p) -> AfterlifeSarcoSoulFx.onSoul(level, p));
        HANDLERS.put(SpawnerSeal.FX, (level, p) -> SpawnerSealFx.onSeal(level, p));

        // Full reset on disconnect; partial reset whenever the client level changes.
        Services.Client.HOOKS.onClientDisconnect(mc -> clearAll(true));
        // Runs every tick, so a level change is noticed even when no fx arrive; when the world is
        // left mc.level becomes null, which differs from lastLevel once, triggers one partial
        // clear, and then matches on later ticks.
        Services.Client.HOOKS.onClientTick(mc -> checkLevel(mc.level));
    }

    /**
     * Order matters here: the perf event is logged first so unknown ids are still counted, an
     * unknown id is reported before the null-level check so it is never hidden, and checkLevel
     * runs before the handler so stale state from a previous level is gone before new fx are
     * applied.
     */
    public static void handle(Minecraft mc, AbilityFxPayload payload) {
        ClientLevel level = mc.level;
        BiConsumer<ClientLevel, AbilityFxPayload> h = HANDLERS.get(payload.fx());
        // Only the identifier's path goes into the event name, so two fx ids with the same path in
        // different namespaces share one label.
        DevHooks.get()
                .perfEvent("fx:" + payload.fx().getPath());
        if (h == null) {
            Ronova.LOGGER.warn("No client handler for fx {}", payload.fx());
            return;
        }
        // With no level loaded a known payload is dropped without any log, since every handler
        // expects a level.
        if (level == null) return;
        checkLevel(level);
        try {
            // Throwable is caught, Errors included, so one failing handler is logged with its fx
            // id and stack trace and does not escape into the caller that delivered the payload.
            h.accept(level, payload);
        } catch (Throwable t) {
            Ronova.LOGGER.error("fx {} failed", payload.fx(), t);
        }
    }

    /** Detect a level swap even without a disconnect: if the client level
     *  differs from the last one seen, drop all per-level state. */
    public static void checkLevel(ClientLevel level) {
        // Levels are compared by reference, not equals; the first call after startup, when
        // lastLevel is still null, always counts as a change and clears.
        if (level == lastLevel) return;
        // lastLevel is updated before clearing so that any checkLevel reached again with the same
        // level during or after the clear returns at once instead of clearing twice.
        lastLevel = level;
        clearAll(false);
    }

    /** Clear the shared static fx state. Called on disconnect (full) and
     *  whenever the level changes (partial). */
    public static void clearAll(boolean full) {
        // Classes that take the flag decide for themselves what survives a level change; classes
        // whose clear takes no argument are reset the same way on both paths.
        DeathAuthorityFx.clear(full);
        ShieldFx.clear(full);
        BeamFx.clear();
        OrbBlastFx.clear();
        AshDeath.clear();
        DoomFreeze.clear();
        DeathWaveFx.clear(full);
        FeatherFx.clear();
        CrowFx.clear();
        DoomZoneFx.clear();
        NatureDeathFx.clear();
        // HUD cracks and the player's own skill state survive a level change within one connection
        // and are dropped only on disconnect.
        if (full) {
            // Only on a real disconnect.
            ShieldCrackHud.clear();
            Skills.clearOwn();
        }
        FlameTongueFx.clear();
        EscapeFx.clear();
        TotemDoomFx.clear();
        EyeFeathers.clear();
        SpearFx.clear();
        FeatherRainFx.clear();
        FeatherAuraFx.clear();
        SealingFx.clear();
        EyeGazeFx.clear();
        TransformFx.clear();
        RiftJumpFx.clear(full);
        RealmFx.clear(full);
        RiftAtmosphere.clear();
        RiftVortex.clear();
        // Title, cosmetic physics, dress, veil, head pose, warmup and key state belong to the
        // whole session rather than one level, so a dimension change keeps them and only a
        // disconnect resets them.
        if (full) {
            RonovaTitle.clear();
            WingPhysics.clear();
            SkirtPhysics.clear();
            CustomDress.clear();
            CustomVeil.clear();
            EmfHeadPose.clear();
            Warmup.clear();
            RonovaKeys.clear();
        }
    }
}
