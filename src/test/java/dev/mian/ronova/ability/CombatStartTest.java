package dev.mian.ronova.ability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The game's damage and death hooks, totems, summoned targets and block shapes, as the mod's combat meets them. */
class CombatStartTest {
    /** Dev's orbs at the bot (both Ronovas): the auto shield, the Crimson Shield, its break; then /kill on Dev escapes; flight shows. */
    @Test
    void shieldsBlockAndBreakAndALethalHitEscapes() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova config general.multiple true", "/ronova grant Dev", "tick 100",
                "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100",
                "/ronova config abilities.orb.damage 5", "key key.ronova.wheel 10", "key key.keyboard.2",
                "/ronova config abilities.orb.damage 200", "/ronovabot use shield 30", "key key.ronova.cast", "tick 5", "key key.ronova.cast",
                "tick 5", "/ronovabot use shield 5", "/kill");
        // Ronova may fly: the abilities reach Dev's client.
        assertTrue(r.step(3).contains("[abilities] mayfly=true flying=false"), r::toString);
        // 5 damage, under the auto shield's threshold of 8: blocked.
        assertTrue(r.step(9).contains("fx=ronova:auto_shield_block, entityId=3") && !r.step(9).contains("ash_death"), r::toString);
        // The raised Crimson Shield takes the 200 (of 250), then breaks on the next orb; the bot lives.
        String absorbed = r.step(12).substring(r.step(12).indexOf("orb_fire"));
        assertTrue(absorbed.contains("fx=ronova:shield_hit, entityId=3") && !absorbed.contains("shield_break"), r::toString);
        assertTrue(r.step(14).contains("fx=ronova:shield_break, entityId=3") && !r.step(14).contains("ash_death"), r::toString);
        // Broken: a recast raises nothing.
        assertFalse(r.step(16).contains("fx=ronova:shield,"), r::toString);
        assertTrue(r.step(17).contains("fx=ronova:escape, entityId=1"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** An arrow shot at Ronova: the auto shield blocks it and turns it to ash; with the shield off, a lethal one reaches her. */
    @Test
    void anArrowIsBlockedAndAshedUnlessTheShieldIsOff() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova grant Dev", "tick 100", "/summon arrow 0.5 1.5 -3 {Motion:[0,0,1]}", "tick 5",
                "/ronova config passive.auto_shield.enabled false", "/summon arrow 0.5 1.5 -3 {Motion:[0,0,12]}", "tick 5");
        // Speed 1 makes 2 damage: blocked, and the arrow smoulders where it met Dev.
        assertTrue(r.step(4).contains("fx=ronova:proj_ash") && r.step(4).contains("fx=ronova:auto_shield_block, entityId=1"), r::toString);
        // Speed 12 makes 24, lethal: with no shield it lands, and Ronova escapes.
        assertTrue(r.step(7).contains("fx=ronova:escape, entityId=1") && !r.step(7).contains("auto_shield"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /**
     * The bot's orbs at Dev holding a totem: it pops and the doom kills, or (no bypass) it saves; the beam turns a summoned
     * arrow to ash and spares the bat when animals may not be hit; a rift jump lands before the block looked at.
     */
    @Test
    void totemsSummonedTargetsAndRiftJump() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100",
                "/give Dev totem_of_undying", "/ronovabot use orb", "tick 5", "tick 100",
                "/give Dev totem_of_undying", "/ronova config general.totem_bypass false", "/ronovabot use orb", "tick 5",
                "/gamemode creative", "/summon arrow 0.5 1.3 -3", "/summon bat 1 0.8 -6", "/ronovabot use beam", "tick 5",
                "/ronova config general.hit_animals false", "/summon bat 1 0.8 -6", "/summon phantom 0 1 -4", "/ronovabot use beam", "tick 5",
                "/setblock 0 1 -8 stone", "/ronovabot use rift_jump");
        assertTrue(r.step(4).contains("[chat] Gave 1 [item.minecraft.totem_of_undying] to Dev"), r::toString);
        assertTrue(r.step(6).contains("fx=ronova:totem_doom, entityId=1") && !r.step(6).contains("ash_death"), r::toString);
        assertTrue(r.step(7).contains("fx=ronova:ash_death, entityId=1"), r::toString);
        assertTrue(r.step(11).contains("(1 victims)") && !r.step(11).contains("totem_doom") && !r.step(11).contains("ash_death"), r::toString);
        assertTrue(r.step(13).contains("[chat] Summoned new entity.minecraft.arrow"), r::toString);
        assertTrue(r.step(16).matches("(?s).*fx=ronova:proj_ash, entityId=\\d+, pos=\\(0.5, 1.3, -3.0\\).*") && r.step(16).contains("pos=(1.0, 0.8, -6.0), aux=(0.5, 0.89"), r::toString);
        assertTrue(r.step(21).contains("pos=(0.0, 1.0, -4.0), aux=(0.89") && !r.step(21).contains("pos=(1.0, 0.8, -6.0)"), r::toString);
        // The bot's eye at z 3.5 looks along -z: through the air, up to the stone's face at z -7, landing 0.4 before it.
        assertTrue(r.step(23).contains("fx=ronova:rift_jump, entityId=3") && r.step(23).contains(", 1.0, -6.6)]"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
