package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.CrimsonBeamAbility;
import dev.mian.ronova.ability.CrimsonOrbAbility;
import dev.mian.ronova.ability.CrimsonShieldAbility;
import dev.mian.ronova.ability.DeathAuthorityAbility;
import dev.mian.ronova.ability.EyeFeathersAbility;
import dev.mian.ronova.ability.FeatherRainAbility;
import dev.mian.ronova.ability.RiftJumpAbility;
import dev.mian.ronova.ability.SealingAbility;
import dev.mian.ronova.client.fx.DeathAuthorityFx;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.client.look.EyeFeathers;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.platform.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

/**
 * What the skill wheel spins through: the skill list, its saved order and selection, and the
 * client-side cooldown clocks.
 */
public final class Skills {
    /**
     * The cooldown is a supplier so config-backed values are read fresh on each call.
     */
    public record Skill(Identifier ability, Identifier icon, String nameKey, boolean hold, DoubleSupplier cooldown) {
        public float cooldownS() { return (float) cooldown.getAsDouble(); }
    }

    // The icon a skill shows right now: authority and feathers switch to a "close" icon while
    // active, the shield shows a broken icon while its break cooldown runs.
    public static Identifier iconOf(Skill s) {
        LocalPlayer p = Minecraft.getInstance().player;
        // With no player, for example outside a world, the default icon is shown.
        if (p == null) return s.icon();
        if (s.ability().equals(DeathAuthorityAbility.ID)
                && DeathAuthorityFx.hasOwnRift(p.getId())) {
            return Ronova.id("textures/gui/skills/authority_close.png");
        }
        if (s.ability().equals(CrimsonShieldAbility.ID) && shieldBrokenLeft() > 0f) {
            return Ronova.id("textures/gui/skills/shield_broken.png");
        }
        if (s.ability().equals(EyeFeathersAbility.ID)
                && EyeFeathers.isActive(p.getId())) {
            return Ronova.id("textures/gui/skills/feathers_close.png");
        }
        return s.icon();
    }
    /** Default wheel order; loadOrder() may rearrange it. */
    public static final List<Skill> ALL = new ArrayList<>(List.of(
            new Skill(CrimsonBeamAbility.ID,    Ronova.id("textures/gui/skills/beam.png"),     "skill.ronova.beam",   true,  () -> 0),
            new Skill(CrimsonOrbAbility.ID,     Ronova.id("textures/gui/skills/orb.png"),      "skill.ronova.orb",    false, () -> 0.2),
            new Skill(CrimsonShieldAbility.ID,  Ronova.id("textures/gui/skills/shield.png"),   "skill.ronova.shield", true,  () -> 0),
            new Skill(DeathAuthorityAbility.ID, Ronova.id("textures/gui/skills/authority.png"),"skill.ronova.authority", false, () -> 1.9),
            new Skill(RiftJumpAbility.ID,       Ronova.id("textures/gui/skills/jump.png"),     "skill.ronova.jump",   true,  () -> RonovaConfig.CD_RIFT_JUMP.get().doubleValue()),
            new Skill(EyeFeathersAbility.ID,    Ronova.id("textures/gui/skills/feathers.png"), "skill.ronova.feathers", false, () -> 0.5),
            new Skill(FeatherRainAbility.ID,    Ronova.id("textures/gui/skills/rain.png"),     "skill.ronova.rain",   true,  () -> 0),
            new Skill(SealingAbility.ID,        Ronova.id("textures/gui/skills/mortify.png"),  "skill.ronova.sealing", false, () -> RonovaConfig.CD_SEALING.get().doubleValue())
    ));

    private Skills() {}

    private static final Path ORDER = Services.PLATFORM.configDir().resolve("ronova").resolve("skill_order.txt");

    // The saved arrangement: one ability id per line, first line first. Unknown ids are ignored,
    // skills missing from the file keep their default order at the end; errors are only logged.
    static {
        // Runs once, when the class is first loaded.
        loadOrder();
    }

    private static void loadOrder() {
        try {
            if (!Files.exists(ORDER)) return;
            List<String> ids = Files.readAllLines(ORDER, StandardCharsets.UTF_8).stream()
                    .map(String::trim).filter(s -> !s.isEmpty()).toList();
            // List.sort is stable, so skills missing from the file keep their default relative
            // order at the end. For a duplicated id, indexOf uses its first line.
            ALL.sort(Comparator.comparingInt(
                    (Skill s) -> { int i = ids.indexOf(s.ability().toString());
                                   return i < 0 ? Integer.MAX_VALUE : i; }));
        } catch (Exception e) {
            Ronova.LOGGER.warn("skill_order.txt: {}", e.toString());
        }
    }

    /**
     * Swap slots {@code i} and {@code j}, keep the selected skill selected, and save the
     * arrangement to disk.
     */
    public static void swap(int i, int j) {
        // Out-of-range or identical slots are ignored and nothing is written.
        if (i == j || i < 0 || j < 0 || i >= ALL.size() || j >= ALL.size()) return;
        // The selected skill is captured by identity before the swap so its new index can be found
        // afterwards.
        Skill cur = selected < 0 ? null : ALL.get(selected);
        Collections.swap(ALL, i, j);
        if (cur != null) selected = ALL.indexOf(cur);
        try {
            // Creates the ronova subfolder on the first save.
            Files.createDirectories(ORDER.getParent());
            Files.write(ORDER, ALL.stream().map(s -> s.ability().toString()).toList(),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            Ronova.LOGGER.warn("skill_order.txt: {}", e.toString());
        }
    }

    // -1 = not read yet. Persisted so the wheel opens on the last pick.
    private static int selected = -1;
    // nanoTime of the last selection change / cast - -1 while none happened.
    private static long switchedAt = -1L;
    private static long castAt = -1L;
    private static final Path FILE = Services.PLATFORM.configDir().resolve("ronova_skill.txt");
    // Cooldown set by the last markCast(float); -1 = the skill's own cooldown.
    private static float cooldownOverride = -1F;
    // nanoTime the shield broke - -1 while whole.
    private static long shieldBrokenAt = -1L;
    // nanoTime the escape cooldown runs out - -1 = ready.
    private static long escapeReadyNs = -1L;
    // The shield's current life, 0..1.
    private static float shieldHp = 1f;
    public static float shieldHp() { return shieldHp; }
    /**
     * Values outside 0..1 are clamped.
     */
    public static void shieldHp(float frac) { shieldHp = Math.max(0f, Math.min(1f, frac)); }
    /** Starts the escape cooldown; zero or less clears it. */
    public static void escapeCooldown(float seconds) {
        // For example, 2.5 s becomes now + 2_500_000_000 ns.
        escapeReadyNs = seconds > 0f ? System.nanoTime() + (long) (seconds * 1_000_000_000.0) : -1L;
    }
    public static float escapeLeftS() {
        return escapeReadyNs < 0L ? 0f : Math.max(0f, (escapeReadyNs - System.nanoTime()) / 1_000_000_000F);
    }
    /** Resets the shield-break and escape clocks. */
    public static void clearOwn() {
        shieldBrokenAt = -1L;
        escapeReadyNs = -1L;
    }
    public static void shieldBroken() { shieldBrokenAt = System.nanoTime(); }
    public static float shieldBrokenLeft() {
        if (shieldBrokenAt < 0L) return 0f;
        float t = (System.nanoTime() - shieldBrokenAt) / 1_000_000_000F;
        // Falls linearly from 1 to 0 over SHIELD_BROKEN seconds. With 4 s configured, one second
        // after the break it reads 0.75.
        return Math.max(0f, 1f - t / RonovaConfig.SHIELD_BROKEN.get().floatValue());
    }

    public static int selectedIndex() {
        // While peeking into the realm the authority is always the selection.
        if (RealmFx.isPeeking()) return authorityIndex();
        if (selected < 0) {
            // Set before reading, so a missing or unreadable file still leaves 0 and the file is
            // read only once.
            selected = 0;                                               // no saved pick: the first slot
            try {
                if (Files.exists(FILE)) {
                    String s = Files.readString(FILE, StandardCharsets.UTF_8).trim()
                            .replace("ronova:sealing", "ronova:mortify"); // maps the old sealing id to the current one
                    for (int i = 0; i < ALL.size(); i++) {
                        // An id that matches nothing leaves slot 0 selected.
                        if (ALL.get(i).ability().toString().equals(s)) selected = i;
                    }
                }
            } catch (Exception e) {
                Ronova.LOGGER.warn("ronova_skill.txt: {}", e.toString());
            }
        }
        return selected;
    }

    public static Skill selected() { return ALL.get(selectedIndex()); }

    public static int authorityIndex() {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).ability().equals(DeathAuthorityAbility.ID)) return i;
        // Slot 0 is the fallback when no authority skill is in the list.
        return 0;
    }

    /** Seconds since the selection last changed, 999 if it never has. */
    public static float sinceSwitch() {
        // -1 until the first real change: loading the saved pick doesn't count.
        return switchedAt < 0L ? 999F : (System.nanoTime() - switchedAt) / 1_000_000_000F;
    }

    public static void markCast() { castAt = System.nanoTime(); cooldownOverride = -1F; }
    /** A cast with its own cooldown length in seconds. */
    public static void markCast(float seconds) { castAt = System.nanoTime(); cooldownOverride = seconds; }

    public static void select(int i) {
        // Re-selecting the current skill neither rewrites the file nor restarts the switch clock.
        if (i < 0 || i >= ALL.size() || i == selectedIndex()) return;
        selected = i;
        switchedAt = System.nanoTime();
        // Persisted so the pick survives restarts.
        try {
            // This file sits directly in the config directory, and no directories are created for
            // it.
            Files.writeString(FILE, ALL.get(i).ability().toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Ronova.LOGGER.warn("ronova_skill.txt: {}", e.toString());
        }
    }

    /**
     * Local cooldown readout for the selected skill - 0 ready, 1 just cast. The shield reports
     * its break cooldown instead.
     */
    public static float cooldown() {
        Skill s = selected();
        if (s.ability().equals(CrimsonShieldAbility.ID)) return shieldBrokenLeft();
        // Skills with no cooldown of their own always read as ready, as does any skill before the
        // first cast.
        if (s.cooldownS() <= 0f || castAt < 0L) return 0f;
        float t = (System.nanoTime() - castAt) / 1_000_000_000F;
        // For example, 0.95 s after a cast with a 1.9 s cooldown, this reads 0.5. An override of
        // zero or less falls back to the skill's own length.
        return Math.max(0f, 1f - t / (cooldownOverride > 0f ? cooldownOverride : s.cooldownS()));
    }
}
