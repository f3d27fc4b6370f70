package dev.mian.ronova.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.DeathAuthorityAbility;
import dev.mian.ronova.ability.DeathWaveAbility;
import dev.mian.ronova.ability.DoppelgangerAbility;
import dev.mian.ronova.ability.EyeFeathersAbility;
import dev.mian.ronova.ability.EyeGazeAbility;
import dev.mian.ronova.ability.EyeSpearAbility;
import dev.mian.ronova.ability.RealmPeekAbility;
import dev.mian.ronova.ability.RonovaRealmAbility;
import dev.mian.ronova.ability.SealingAbility;
import dev.mian.ronova.client.fx.DeathAuthorityFx;
import dev.mian.ronova.client.fx.DeathWaveFx;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.client.look.EyeFeathers;
import dev.mian.ronova.client.mixin.KeyMappingAccessor;
import dev.mian.ronova.client.skills.RealmWorlds;
import dev.mian.ronova.client.skills.SkillBinds;
import dev.mian.ronova.client.skills.SkillWheelScreen;
import dev.mian.ronova.client.skills.Skills;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityRequestPayload;
import dev.mian.ronova.platform.Services;

import java.nio.FloatBuffer;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLMouse;

/**
 * Ronova's keybinds, in their own {@link KeyMapping.Category}. Two keys: the cast key fires the
 * selected skill (a hold skill sends a release when its key goes up), and the wheel key steps to
 * the next skill on a tap and opens the skill wheel when held. The attack and use buttons drive
 * the Death Wave, the realm peek, spear throws and the realm/doppelganger casts.
 *
 * <p>Every press and release is sent to the server as an {@link AbilityRequestPayload}; the server
 * decides what it means.
 */
public final class RonovaKeys {
  /**
   * Registered when the class loads; register() then hands the same category to the platform
   * hooks.
   */
  public static final KeyMapping.Category CATEGORY =
      KeyMapping.Category.register(Ronova.id("ronova"));

  public static KeyMapping castKey() {
    return cast;
  }

  public static KeyMapping wheelKey() {
    return wheel;
  }

  private RonovaKeys() {}

  /**
   * Null until register() runs.
   */
  private static KeyMapping cast, wheel;

  public static void register() {
    Services.Client.HOOKS.registerKeyCategory(CATEGORY);
    cast =
        Services.Client.HOOKS.registerKey(
            new KeyMapping(
                "key.ronova.cast", InputConstants.Type.KEYBOARD, 21, CATEGORY));
    wheel =
        Services.Client.HOOKS.registerKey(
            new KeyMapping(
                "key.ronova.wheel", InputConstants.Type.KEYBOARD, 27, CATEGORY));

    Services.Client.HOOKS.onClientTick(
        client -> {
          // no player: drop every held input
          if (client.player == null) {
            // clear() leaves wasInRealm, slotUsed and scrollAcc alone; they carry over across a
            // missing player.
            clear();
            return;
          }
          RealmWorlds.tick(client);

          // entering the realm selects the authority skill
          boolean realmNow = RealmFx.inRealm(client) && ClientRonovaStatus.is(client.player);
          // Edge-triggered: only the tick that enters the realm selects, so the player can pick
          // another skill afterwards.
          if (realmNow && !wasInRealm) Skills.select(Skills.authorityIndex());
          wasInRealm = realmNow;

          // Wheel key: a tap steps to the next skill (or realm world), a hold opens the wheel.
          while (wheel.consumeClick()) { // start the hold clock
            // Only the first click of a press starts the clock. Presses with a screen open, while
            // peeking, or without Ronova status are drained and ignored.
            if (wheelPressedAt < 0 && client.gui.screen() == null && ClientRonovaStatus.is(client.player) && !RealmFx.isPeeking()) {
              wheelPressedAt = System.nanoTime();
            }
          }
          // the key going up resets the slot latch
          if (wheelPressedAt < 0 && !wheel.isDown()) slotUsed = false;
          if (wheelPressedAt >= 0) {
            // With WHEEL_HOLD_S at 0.2: released after 0.15 s is a tap; still down at 0.2 s opens
            // the wheel.
            float heldS = (System.nanoTime() - wheelPressedAt) / 1e9f;
            // A press already used for scrolling or a slot pick does nothing on release.
            if (slotUsed) {
              if (!wheel.isDown()) {
                wheelPressedAt = -1;
                slotUsed = false;
              }
            } else if (!wheel.isDown()) { // released: a tap steps to the next ability
              if (heldS < WHEEL_HOLD_S) {
                if (RealmFx.inRealm(client)) RealmWorlds.next();
                else Skills.select((Skills.selectedIndex() + 1) % Skills.ALL.size());
              }
              wheelPressedAt = -1;
            } else if (heldS >= WHEEL_HOLD_S) { // still down: open the wheel
              // Reset before opening, so the wheel opens once per press and the later release is
              // not read as a tap.
              wheelPressedAt = -1;
              if (client.gui.screen() == null) client.gui.setScreen(RealmFx.inRealm(client) ? SkillWheelScreen.worlds(wheel) : SkillWheelScreen.skills(wheel));
            }
          }

          // drain queued clicks: one request per tick at most
          boolean clicked = false;
          while (cast.consumeClick()) clicked = true;

          Skills.Skill s = Skills.selected();
          // A click while a hold is active is dropped, not queued.
          if (clicked && held == null) {
            request(s.ability(), false);
            if (s.hold()) held = s.ability();
            else if (Skills.cooldown() <= 0) Skills.markCast(); // optimistic
          } else if (!s.hold() && held == null && cast.isDown() && Skills.cooldown() <= 0
              && !s.ability().equals(DeathAuthorityAbility.ID)
              // these two fire once per press, never repeated while the key is held
              && !s.ability().equals(EyeFeathersAbility.ID)) {
            request(s.ability(), false);
            Skills.markCast();
          }
          // a hold ends when the key that started it goes up
          if (held != null && (heldBy != null ? !heldBy.isDown() : !cast.isDown())) {
            request(held, true);
            held = null;
            heldBy = null;
          }

          // Attack button. While peeking it is read raw, so it works with a screen open.
          // In spear mode a press throws an eye spear, at most one per SPEAR_EVERY_NS.
          boolean lmb = peekHeld ? rawDown(client.options.keyAttack) || DevHooks.get().holdLmb() : client.options.keyAttack.isDown() && client.gui.screen() == null;
          if (lmb && !lmbHeld && spearMode(client)) {
            long now = System.nanoTime();
            if (now - lastSpearNs >= SPEAR_EVERY_NS) {
              request(EyeSpearAbility.ID, false);
              lastSpearNs = now;
            }
            // lmbHeld stays false, so holding the button keeps throwing at the SPEAR_EVERY_NS
            // rate.
            lmb = false; // consumed: the branches below do not fire as well
          }
          // a Death Wave waiting for confirmation takes the click as its confirm
          if (lmb && !lmbHeld && ClientRonovaStatus.is(client.player) && DeathWaveFx.holding()) {
            request(DeathWaveAbility.Confirm.ID, false);
            lmbHeld = true;
            confirmHeld = true;
          } else if (lmb && !lmbHeld && ClientRonovaStatus.is(client.player)) {
            // With an own rift the click charges a Death Wave once its cooldown is over;
            // in the realm it starts a peek.
            boolean waveReady = waveReleasedAt < 0 || (System.nanoTime() - waveReleasedAt) / 1e9f >= RonovaConfig.CD_DEATH_WAVE.get().floatValue();
            // Without an own rift this passes whatever waveReady says. Without a rift and outside
            // the realm nothing fires and lmbHeld stays false.
            if (!DeathAuthorityFx.hasOwnRift(client.player.getId()) || waveReady) {
              if (DeathAuthorityFx.hasOwnRift(client.player.getId())) {
                request(DeathWaveAbility.ID, false);
                lmbHeld = true;
                lmbSince = System.nanoTime();
                DeathWaveFx.startCharge(client);
              } else if (RealmFx.inRealm(client)) {
                request(RealmPeekAbility.ID, false);
                lmbHeld = true;
                peekHeld = true;
              }
            }
          } else if (!lmb && lmbHeld) {
            // The release is matched to the press kind in this order: confirm, then peek, then
            // charge.
            if (confirmHeld) {
              // the confirm was not a charge: its release sends nothing
              confirmHeld = false;
            } else if (peekHeld) {
              request(RealmPeekAbility.ID, true);
              peekHeld = false;
            } else {
              request(DeathWaveAbility.ID, true);
              // Starts the cooldown read by waveReady and deathCooldown().
              waveReleasedAt = System.nanoTime();
              DeathWaveFx.stopCharge();
            }
            lmbHeld = false;
            lmbSince = -1;
          }
          boolean rmb = client.options.keyUse.isDown() && client.gui.screen() == null;
          // Rising edge only: one request per press of the use button.
          if (rmb && !rmbHeld && ClientRonovaStatus.is(client.player)) {
            // Use button: release a held Death Wave, else open the realm (own rift, or in the
            // realm without a usable item in hand), else summon the doppelganger when Sealing
            // is selected and nothing usable is in hand.
            boolean rift = DeathAuthorityFx.hasOwnRift(client.player.getId());
            boolean realm = RealmFx.inRealm(client);
            if (!realm && DeathWaveFx.holding()) {
              request(DeathWaveAbility.Release.ID, false);
            } else if (rift || realm && !usableInHand(client.player)) {
              request(RonovaRealmAbility.ID, false);
            } else if (Skills.selected().ability().equals(SealingAbility.ID) && !usableInHand(client.player)) {
              request(DoppelgangerAbility.ID, false);
            }
          }
          // Updated even without status, so gaining status with the button already down does not
          // fire.
          rmbHeld = rmb;
        });
  }

  /** True while the wheel key is held outside the realm, so number keys pick skills. */
  public static boolean slotsArmed() {
    Minecraft mc = Minecraft.getInstance();
    return wheel != null && wheel.isDown() && mc.player != null && mc.gui.screen() == null
        && ClientRonovaStatus.is(mc.player) && !RealmFx.inRealm(mc);
  }

  /** Wheel held: step the ability on the scroll instead of the hotbar underneath. */
  public static boolean scroll(double dy) {
    Minecraft mc = Minecraft.getInstance();
    boolean skill =
        wheel != null
            && wheel.isDown()
            && mc.player != null
            && mc.gui.screen() == null
            && ClientRonovaStatus.is(mc.player)
            && !RealmFx.isPeeking();
    if (!skill) {
      scrollAcc = 0;
      return false;
    }
    // accumulate fractional scroll so high-precision wheels still step
    scrollAcc += dy * (double) mc.options.mouseWheelSensitivity().get();
    int steps = (int) scrollAcc;
    scrollAcc -= steps;
    boolean realm = RealmFx.inRealm(mc);
    for (int i = 0; i < Math.abs(steps); i++) {
      if (realm) { // the worlds ring
        int n = RealmWorlds.all().size();
        // Minus signum: a positive scroll moves to a lower index, and floorMod wraps index 0 to
        // n-1.
        if (n > 0) RealmWorlds.select(Math.floorMod(RealmWorlds.selectedIndex() - Integer.signum(steps), n));
      } else {
        Skills.select(Math.floorMod(Skills.selectedIndex() - Integer.signum(steps), Skills.ALL.size()));
      }
    }
    // Set even when no whole step was taken yet.
    slotUsed = true; // the wheel key's release no longer counts as a tap
    return true;
  }

  private static double scrollAcc;
  /** Set when the wheel key was used to scroll or pick a slot; its release then does nothing else. */
  private static boolean slotUsed;

  /**
   * A numbered slot: select its skill, and cast it right away when slot binds cast. A hold skill
   * is released when {@code key} goes up, or at once if there is no key.
   */
  public static void slot(int i, @Nullable KeyMapping key) {
    // Out-of-range slots are ignored and leave slotUsed untouched.
    if (i < 0 || i >= Skills.ALL.size()) return;
    slotUsed = true;
    Skills.select(i);
    // While another hold is active the slot only selects.
    if (SkillBinds.casts() && held == null) {
      Skills.Skill s = Skills.selected();
      request(s.ability(), false);
      if (s.hold()) {
        if (key != null) {
          held = s.ability();
          heldBy = key;
        } else request(s.ability(), true); // no key to watch: release at once
      } else if (Skills.cooldown() <= 0) Skills.markCast(); // optimistic
    }
  }
  private static @Nullable KeyMapping heldBy;

  private static long lastSpearNs;
  private static final long SPEAR_EVERY_NS = 200_000_000L; // 5 per second

  /** Spear mode: own Eye Feathers active, no Death Wave pending, no own rift, not in a realm. */
  public static boolean spearMode(Minecraft client) {
    return client.player != null
        && ClientRonovaStatus.is(client.player)
        && EyeFeathers.isActive(client.player.getId())
        && !DeathWaveFx.holding()
        && !DeathAuthorityFx.hasOwnRift(client.player.getId())
        && !RealmFx.inRealm(client);
  }

  /** 1→0 while a Death Wave is on cooldown after release. */
  public static float deathCooldown() {
    if (waveReleasedAt < 0) return 0;
    float t = (System.nanoTime() - waveReleasedAt) / 1e9f;
    float cd = RonovaConfig.CD_DEATH_WAVE.get().floatValue();
    // E.g. cd 10 s and 2.5 s since release give 0.75; past the cooldown it clamps at 0.
    return Math.max(0, 1 - t / cd);
  }

  /** nanoTime of the last Death Wave release; -1 if none yet. */
  private static long waveReleasedAt = -1;

  private static boolean lmbHeld, rmbHeld, peekHeld, confirmHeld;
  /** nanoTime the wheel key went down; -1 when no press is being timed. */
  private static long wheelPressedAt = -1;
  private static final float WHEEL_HOLD_S = 0.2f;

  /** Last tick's realm reading: entering the realm selects the authority skill. */
  private static boolean wasInRealm;

  /** Drops all held input state. */
  public static void clear() {
    held = null;
    heldBy = null;
    lmbHeld = false;
    rmbHeld = false;
    peekHeld = false;
    confirmHeld = false;
    lmbSince = -1;
    wheelPressedAt = -1;
  }

  /** Items used in the air that set no use animation and no consumable/equippable component. */
  private static final Set<String> AIR_USE = Set.of(
      "fishing_rod", "ender_pearl", "ender_eye", "snowball", "egg", "brown_egg", "blue_egg",
      "experience_bottle", "splash_potion", "lingering_potion", "wind_charge",
      "writable_book", "written_book", "knowledge_book", "map", "firework_rocket");

  /** Whether either hand holds a non-block item with its own use action. */
  static boolean usableInHand(Player p) {
    for (InteractionHand h : InteractionHand.values()) {
      ItemStack st = p.getItemInHand(h);
      if (st.isEmpty()) continue;
      if (st.getItem() instanceof BlockItem) continue; // blocks only place
      // a use animation, a consumable or equippable component, or a known air-use item
      boolean ownUse = st.getUseAnimation() != ItemUseAnimation.NONE
          || st.has(DataComponents.CONSUMABLE)
          || st.has(DataComponents.EQUIPPABLE);
      // Matches the path only, so an item of any namespace with one of these paths counts.
      if (ownUse || AIR_USE.contains(BuiltInRegistries.ITEM.getKey(st.getItem()).getPath())) return true;
    }
    return false;
  }

  /** The key's raw bound state, read from the input backend so a GUI screen does not mask it. */
  private static boolean rawDown(KeyMapping km) {
    InputConstants.Key k = ((KeyMappingAccessor) km).ronova$boundKey();
    if (k.getType() == InputConstants.Type.MOUSE) {
      // SDL mouse buttons are 1-based: button n is bit n-1 of the state mask
      int flags = SDLMouse.SDL_GetMouseState((FloatBuffer) null, null);
      return (flags & (1 << (k.getValue() - 1))) != 0;
    }
    return InputConstants.isKeyDown(k.getValue());
  }

  public static @Nullable Identifier heldAbility() {
    return held;
  }

  private static @Nullable Identifier held;
  private static long lmbSince = -1;

  /** nanoTime the Death Wave charge began (-1 = not charging). */
  public static long deathChargeSince() {
    return lmbSince;
  }

  /** Sends a gaze request at most once per CD_CROW_CIRCLE cooldown. */
  public static void requestGaze() {
    long now = System.nanoTime();
    // Ticks times 50 ms, e.g. 40 ticks make a 2 s window.
    long window = RonovaConfig.CD_CROW_CIRCLE.ticks() * 50_000_000L; // ns per tick
    if (lastGazeNs < 0 || now - lastGazeNs >= window) {
      lastGazeNs = now;
      request(EyeGazeAbility.ID, false);
    }
  }

  public static float gazeCooldown() {
    if (lastGazeNs < 0) return 0;
    float cd = RonovaConfig.CD_CROW_CIRCLE.get().floatValue();
    return Math.max(0, 1 - (System.nanoTime() - lastGazeNs) / 1e9f / cd);
  }

  /** nanoTime of the last gaze impulse (throttle). */
  private static long lastGazeNs = -1;

  /**
   * Releases skip the status check, so a charge already started is always ended on the server.
   */
  private static void request(Identifier abilityId, boolean release) {
    LocalPlayer p = Minecraft.getInstance().player;
    // Casts need a player with Ronova status; releases go through regardless.
    if (!release && (p == null || !ClientRonovaStatus.is(p))) return;
    DevHooks.get().perfEvent((release ? "release:" : "cast:") + abilityId.getPath());
    // Nothing is queued when the server cannot receive the payload; the request is lost.
    if (Services.NETWORK.canSendToServer(AbilityRequestPayload.TYPE)) {
      Services.NETWORK.sendToServer(new AbilityRequestPayload(abilityId, release));
    }
  }
}
