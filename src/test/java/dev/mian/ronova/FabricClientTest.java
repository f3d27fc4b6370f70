package dev.mian.ronova;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** Dev plays a granted Ronova through the Fabric start's client: keys, screens, payloads and what the effects draw. */
class FabricClientTest {
    /**
     * The GUI is 640 x 360: the config screen's first two tabs sit at (80, 35) and (140, 35), General's Flight row at y 101,
     * For me's "How I see myself" at y 70; the wheel's help button at (320, 209).
     */
    @Test
    void castKeyConfigScreenSkillWheelAndManual() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova grant Dev", "tick 200", "key key.ronova.cast", "tick 10",
                "/ronova config", "tick 1", "click 140 35", "click 320 101", "tick 5", "screen", "click 80 35", "click 320 70", "tick 3", "key key.keyboard.escape",
                "key key.ronova.wheel 6", "screen", "click 320 209", "screen", "key key.keyboard.down", "screen");
        String cast = r.after("key key.ronova.cast");
        assertTrue(cast.contains("[payload] c2s ronova:ability_request (13 bytes) AbilityRequestPayload[abilityId=ronova:beam"), r::toString);
        assertTrue(cast.contains("[payload] s2c ronova:ability_fx") && cast.contains("fx=ronova:beam_fire_quick"), r::toString);
        // the beam's effect submits geometry in the frames after its payload came back
        assertTrue(drawn(r.each("tick 10").get(0), "BeamFx") > 0, r::toString);

        List<String> screens = r.each("screen");
        assertTrue(r.each("tick 1").get(0).contains("[screen] Ronova — settings"), r::toString);
        // single player: the screen edits the integrated server's config, which saves it and syncs it back
        assertTrue(screens.get(0).contains("[screen] This world: changes apply right away"), r::toString);
        assertTrue(r.each("click 320 101").get(0).contains("[payload] s2c ronova:config_sync") && r.each("click 320 101").get(0).contains("\"general.flight\":false"), r::toString);
        assertTrue(Files.readString(r.dir.resolve("config/ronova.jsonc")).matches("(?s).*\"flight\": *false.*"), r::toString);
        assertTrue(screens.get(0).contains("[screen] Flight\n[screen] OFF"), r::toString);
        // a choice of Dev's own ("How I see myself") goes to the server as a config edit, which it applies and syncs back
        String look = r.after("click 320 70");
        assertTrue(look.contains("[payload] c2s ronova:config_edit (12 bytes) ConfigEditPayload[key=_look, value=wings]"), r::toString);
        assertTrue(look.contains("[payload] s2c ronova:config_sync") && look.contains(":\"wings\"}"), r::toString);
        // the wheel opens only with no screen open: Escape closed the config screen
        assertTrue(r.each("key key.ronova.wheel 6").get(0).contains("[screen] Skills"), r::toString);
        assertTrue(screens.get(1).contains("[screen] 1\n") && screens.get(1).contains("[screen] Crimson"), r::toString);
        assertTrue(r.each("click 320 209").get(0).contains("[screen] Manual"), r::toString);
        assertTrue(screens.get(2).contains("[screen] Press the cast key (R) to use the selected skill."), r::toString);
        assertTrue(screens.get(3).contains("[screen] Hold the cast key to charge, release to fire."), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /**
     * DeathAuthorityFx's own rift: the cast opens it (its eye is drawn, the attack button then charges a Death Wave and the
     * hints show), a recast closes it (the eye goes, the attack button sends nothing). {@code wait} runs ticks at 50 ms, as
     * the eye opens and closes by the clock.
     */
    @Test
    void authorityCastOpensOwnRiftAndRecastEndsIt() throws Exception {
        // Held, the wheel key opens the skill wheel, where the key 4 casts the 4th skill, Death Authority.
        StartRun r = StartRun.run("fabric", "/ronova grant Dev", "tick 200", "key key.attack", "key key.ronova.wheel 10",
                "key key.keyboard.4", "tick 5", "screen", "wait 40", "key key.ronova.cast", "wait 41", "key key.attack",
                "key key.ronova.cast", "tick 5", "key key.attack");
        List<String> casts = r.each("key key.ronova.cast"), attacks = r.each("key key.attack");
        String first = r.after("key key.keyboard.4");
        assertTrue(first.contains("abilityId=ronova:death_authority") && first.contains("fx=ronova:death_authority,"), r::toString);
        // no rift yet, not in the realm: the attack button sends nothing
        assertFalse(attacks.get(0).contains("c2s"), r::toString);
        assertTrue(r.each("screen").get(0).contains("[hud] Death\n[hud] Realm"), r::toString);
        assertTrue(drawn(r.each("wait 40").get(0), "DeathAuthorityFx") > 1000, r::toString);
        // the recast closes the rift: its eye is gone and the attack button sends nothing again
        assertTrue(casts.get(0).contains("fx=ronova:death_authority_close"), r::toString);
        assertEquals(0, drawn(r.each("wait 41").get(0), "DeathAuthorityFx"), r::toString);
        assertFalse(attacks.get(1).contains("c2s"), r::toString);
        // a new cast opens it again: the attack button charges a Death Wave
        assertTrue(casts.get(1).contains("fx=ronova:death_authority,"), r::toString);
        assertTrue(attacks.get(2).contains("c2s ronova:ability_request (19 bytes) AbilityRequestPayload[abilityId=ronova:death_wave, release=false]"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /**
     * The client level holds the other players: the look draws on Dev in third person (not in first person) and on another
     * Ronova, with the eye feathers she casts; "How I see other Ronovas" (For me, y 92) set to none hides both.
     */
    @Test
    void lookOnDevInThirdPersonAndOnAnotherRonova() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova config general.multiple true", "/ronova grant Dev", "tick 110",
                "key key.togglePerspective", "key key.togglePerspective", "key key.togglePerspective",
                "/ronovabot spawn", "/ronova grant RonovaBot", "tick 110", "/ronovabot use eye_feathers", "wait 20",
                "/ronova config", "tick 1", "click 80 35", "click 320 92", "click 320 92", "key key.keyboard.escape", "tick 3");
        List<String> toggles = r.each("key key.togglePerspective");
        assertTrue(drawn(toggles.get(0), "RonovaLookLayer") > 0, r::toString);
        assertEquals(0, drawn(toggles.get(2), "RonovaLookLayer"), r::toString);
        assertTrue(drawn(r.each("tick 110").get(1), "RonovaLookLayer") > 0, r::toString);
        assertTrue(drawn(r.each("wait 20").get(0), "EyeFeathers") > 0, r::toString);
        // the last frame line from the choice on shows what is drawn at the end
        String hidden = r.after("click 320 92");
        assertTrue(hidden.contains("[frame] vertices") && drawn(hidden, "RonovaLookLayer") + drawn(hidden, "EyeFeathers") == 0, r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /**
     * With Alex in the client level: aim assist in toggle mode (For me, y 114) keeps its lock on him; a slot key pressed
     * while the wheel key is held casts Sealing, which sends him to the Afterlife, where the doppelganger list names him;
     * Dev's realm leaves to the world chosen on the Worlds wheel (its right half: the Afterlife).
     */
    @Test
    void aimToggleLockDoppelNamesAndRealmLeavesToChosenWorld() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova grant Dev", "tick 110", "join Alex", "/tp 0.5 0 -9.5",
                "/ronova config", "tick 1", "click 80 35", "click 520 114", "key key.keyboard.escape",
                "key key.ronova.aim_tab", "tick 20", "screen", "key key.ronova.aim_tab",
                "hold key.ronova.wheel", "key key.hotbar.8", "release key.ronova.wheel", "tick 180", "key key.use", "screen",
                "key key.keyboard.escape", "hold key.ronova.wheel", "key key.hotbar.4", "release key.ronova.wheel", "wait 40",
                "key key.use", "tick 60", "key key.ronova.wheel 6", "click 420 180", "screen", "key key.use", "tick 80",
                "/ronova afterlife Dev release");
        List<String> aims = r.each("key key.ronova.aim_tab"), screens = r.each("screen");
        assertTrue(aims.get(0).contains("AbilityRequestPayload[abilityId=ronova:aim, release=false]"), r::toString);
        assertFalse((aims.get(0) + r.each("tick 20").get(0)).contains("ronova:aim, release=true"), r::toString);
        assertTrue(screens.get(0).contains("[hud] Alex"), r::toString);
        assertTrue(aims.get(1).contains("AbilityRequestPayload[abilityId=ronova:aim, release=true]"), r::toString);
        assertTrue(r.each("key key.hotbar.8").get(0).contains("abilityId=ronova:mortify"), r::toString);
        assertTrue(screens.get(1).contains("[screen] Doppelganger\n[screen] Alex"), r::toString);
        assertTrue(r.each("click 420 180").get(0).contains("RealmTargetPayload[dimension=ronova:afterlife]"), r::toString);
        assertTrue(screens.get(2).contains("[hud] Leaving to: The Afterlife"), r::toString);
        assertTrue(r.after("/ronova afterlife Dev release").contains("was released from the Afterlife"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** Aim assist turns Dev's view onto Alex, who stands off his line of sight; the client's turn reaches the server, so the beam kills him. */
    @Test
    void aimAssistTurnsTheBeamOntoItsTarget() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova grant Dev", "tick 110", "join Alex", "/tp Alex 2.5 0 0.5", "/tp 0.5 0 -9.5",
                "/ronova config", "tick 1", "click 80 35", "click 520 114", "key key.keyboard.escape",
                "key key.ronova.aim_tab", "wait 20", "key key.ronova.cast", "tick 40");
        assertTrue(r.after("key key.ronova.cast").contains("fx=ronova:ash_death, entityId=3"), r::toString);
    }

    /** The vertices the effect drew in the last frame that the output shows. */
    private static long drawn(String out, String effect) {
        String last = out.lines().filter(l -> l.startsWith("[frame] vertices {")).reduce((a, b) -> b).orElse("");
        var m = java.util.regex.Pattern.compile("[{ ]" + effect + "=(\\d+)").matcher(last);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }
}
