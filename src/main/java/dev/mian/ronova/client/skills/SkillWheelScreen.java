package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.client.UpdateCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * A radial picker: the entries sit evenly spaced on a ring around the screen centre, the focused
 * one is enlarged and its name and hint are shown. Releasing the bound key or clicking commits the
 * hovered entry; the help button below the centre opens the manual.
 *
 * The skills wheel also supports swapping two entries by dragging one onto another.
 */
public final class SkillWheelScreen extends Screen {
    private static final Identifier WHEEL = Ronova.id("textures/gui/skills/wheel.png");
    // Drawn behind the focused entry and behind the hovered help button.
    private static final Identifier RING = Ronova.id("textures/gui/skills/ring.png");

    /**
     * @param world set only for the realm wheel; the icon is then drawn as that world's portal
     *              when possible
     */
    public record Entry(Identifier icon, int tint, Component name, Component hint, ResourceKey<Level> world) {
        public Entry(Identifier icon, int tint, Component name, Component hint) {
            this(icon, tint, name, hint, null);
        }
    }

    private final KeyMapping key;
    private final List<Entry> entries;
    private int current;
    // Set only for the skills wheel: enables drag-to-swap and the slot numbers.
    private BiConsumer<Integer, Integer> onSwap;
    private final IntConsumer onSelect;
    // nanoTime at open - every animation runs off this one clock.
    private final long opened = System.nanoTime();
    private int hovered = -1;

    public SkillWheelScreen(KeyMapping key, Component title, List<Entry> entries, int current, IntConsumer onSelect) {
        super(title);
        this.key = key;
        // A mutable copy: Stream.toList() in the factories gives an unmodifiable list, and endSwap
        // reorders this one with Collections.swap.
        this.entries = new ArrayList<>(entries);
        this.current = current;
        this.onSelect = onSelect;
    }

    /** The skill wheel - one entry per skill, swappable by dragging. */
    public static SkillWheelScreen skills(KeyMapping key) {
        var entries = Skills.ALL.stream()
                .map(s -> new Entry(Skills.iconOf(s), -1, Component.translatable(s.nameKey()),
                        Component.translatable(s.nameKey() + ".hint")))
                .toList();
        SkillWheelScreen w = new SkillWheelScreen(key, Component.translatable("skill.ronova.wheel"),
                entries, Skills.selectedIndex(), Skills::select);
        w.onSwap = Skills::swap;
        return w;
    }

    /** The realm wheel - one tinted entry per reachable world. */
    public static SkillWheelScreen worlds(KeyMapping key) {
        var entries = RealmWorlds.all().stream()
                .map(w -> new Entry(RealmWorlds.ICON, w.tint(), w.name(),
                        Component.translatable("skill.ronova.worlds.hint"), w.key()))
                .toList();
        SkillWheelScreen w = new SkillWheelScreen(key, Component.translatable("skill.ronova.worlds"),
                entries, RealmWorlds.selectedIndex(), RealmWorlds::select);
        w.helpSection = "realm";
        return w;
    }

    @Override public boolean isPauseScreen() { return false; }           // the game keeps running while it's open

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A light scrim instead of the vanilla background.
        graphics.fill(0, 0, width, height, 0x40000000);
    }

    private float radius() { return Math.min(width, height) * 0.30F; }

    /** Even spread, starting from the left of the centre. */
    private static double angle(int i, int n) {
        // Entry 0 sits at the left and the rest follow clockwise on screen, since y grows
        // downward. For n = 4 the order is left, top, right, bottom.
        return Math.PI + i * Math.PI * 2.0 / n;
    }

    // The help button sits just below the centre and scales with the wheel.
    private boolean helpHovered;
    /** Which manual page the help button opens - set per wheel. */
    private String helpSection = "basics";

    private float helpY() { return height / 2.0F + radius() * 0.27F; }
    private float helpSize() { return Math.max(14, radius() * 0.17F); }

    private boolean overHelp(double mx, double my) {
        return Math.hypot(mx - width / 2.0, my - helpY()) < helpSize() * 0.6;
    }

    /** The sector under the cursor, or -1 over the help button, near the centre or with no entries. */
    private int sectorAt(double mx, double my) {
        if (overHelp(mx, my)) return -1;                    // the help button takes precedence
        double dx = mx - width / 2.0, dy = my - height / 2.0;
        // A dead zone of 18% of the radius around the centre selects nothing.
        if (Math.hypot(dx, dy) < radius() * 0.18) return -1;
        int n = entries.size();
        if (n == 0) return -1;
        // Subtracting PI lines the cursor angle up with angle(), and rounding centres each sector
        // on its entry. For n = 4 with the cursor straight up: atan2 gives -PI/2, a = -3PI/2,
        // a/step = -3, floorMod(-3, 4) = 1, the top entry.
        double a = Math.atan2(dy, dx) - Math.PI;
        double step = Math.PI * 2 / n;
        return Math.floorMod((int) Math.round(a / step), n);
    }

    // Fractional scroll left over between events.
    private double scrollAcc;

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Returning false lets the scroll pass on when there is nothing to move.
        if (entries.isEmpty() || sy == 0) return false;      // no entries, no scroll
        // Scaled by the mouse wheel sensitivity option; whole steps move the selection.
        scrollAcc += sy * minecraft.options.mouseWheelSensitivity().get();
        // The cast truncates toward zero, so a negative remainder is kept as well. At sensitivity
        // 0.5 the first notch leaves 0.5 and the second makes one step.
        int steps = (int) scrollAcc;
        scrollAcc -= steps;
        if (steps != 0) {
            current = Math.floorMod(current - steps, entries.size());   // scrolling up moves to the previous entry
            onSelect.accept(current);
        }
        scrollMx = (int) mx;
        scrollMy = (int) my;
        return true;
    }

    // Cursor position at the last scroll; while the cursor stays there, hover yields to the scrolled selection.
    private int scrollMx = Integer.MIN_VALUE;
    private int scrollMy = Integer.MIN_VALUE;

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        // Hover is ignored only while the cursor is on the exact pixel of the last scroll; moving
        // it one pixel brings hover back.
        hovered = mouseX == scrollMx && mouseY == scrollMy ? -1 : sectorAt(mouseX, mouseY);
        helpHovered = overHelp(mouseX, mouseY);

        float t = (System.nanoTime() - opened) / 1_000_000_000F;
        float open = ease(t / 0.14F);                       // the wheel fades and grows in over 0.14 s
        float cx = width / 2F, cy = height / 2F;
        // The radius grows from 85% to 100% as the open animation runs.
        float R = radius() * (0.85F + 0.15F * open);
        int alpha = Mth.clamp((int) (open * 255), 0, 255);

        // The wheel face behind the entries.
        sprite(graphics, WHEEL, 512, cx, cy, R * 2.08F * 640F / 512F, ARGB.color(alpha, 255, 255, 255));

        var all = entries;
        if (all.isEmpty()) return;                           // nothing to draw but the face
        int sel = current;
        // The help button takes the focus while hovered; otherwise the hovered entry, else the selection.
        int focus = helpHovered ? -1 : hovered >= 0 ? hovered : sel;
        for (int i = 0; i < all.size(); i++) {
            double a = angle(i, all.size());
            float x = cx + (float) Math.cos(a) * R * 0.66F;
            float y = cy + (float) Math.sin(a) * R * 0.66F;
            boolean f = i == focus;
            // Icons shrink as the entry count grows, capped for few entries; the focused one is enlarged.
            float base = Math.min(0.40F, (1.32F * (float) Math.sin(Math.PI / all.size())) * 0.78F);
            float size = R * base * (f ? 1.14F : 1.0F);
            if (f) {
                // Pulsing ring behind the focused entry.
                float pulse = 0.85F + 0.15F * Mth.sin(t * 6F);
                IconArt.draw(graphics, RING, x, y, size,
                        ARGB.color((int) (alpha * pulse), 255, 255, 255));
            }
            int dim = f ? 255 : 170;
            int tn = all.get(i).tint();
            // A world entry is drawn as its portal when possible; otherwise the plain icon.
            if (all.get(i).world() == null
                    || !WorldPortalIcon.draw(graphics, all.get(i).world(), x, y, size, alpha, dim)) {
                // The entry being dragged is dimmed in its slot while the cursor is elsewhere.
                if (i == dragFrom && hovered != dragFrom) dim = 70;
                IconArt.draw(graphics, all.get(i).icon(), x, y, size,
                        ARGB.color(alpha, (ARGB.red(tn) * dim) / 255, (ARGB.green(tn) * dim) / 255, (ARGB.blue(tn) * dim) / 255));
                // Slot numbers (1-9) next to the icons in the skills wheel.
                if (onSwap != null && i < 9) {
                    float nx = x + (float) Math.cos(a) * size * 0.62F;
                    float ny = y + (float) Math.sin(a) * size * 0.62F;
                    graphics.centeredText(font, Component.literal(String.valueOf(i + 1)), (int) nx, (int) ny - 4,
                            ARGB.color(alpha, f ? 255 : 200, f ? 214 : 150, f ? 214 : 150));
                }
            }
        }
        // The dragged icon follows the cursor.
        if (dragFrom >= 0 && dragFrom < all.size()) {
            // This is the same size formula as the ring icons, without the focus enlargement. Keep
            // the two in step.
            float ds = R * Math.min(0.4F, (1.32F * (float) Math.sin(Math.PI / all.size())) * 0.78F);
            IconArt.draw(graphics, all.get(dragFrom).icon(), mouseX, mouseY, ds,
                    ARGB.color((int) (alpha * 0.9F), 255, 255, 255));
        }

        // The help button, highlighted while hovered.
        float hs = helpSize() * (helpHovered ? 1.15F : 1.0F);
        if (helpHovered) {
            IconArt.draw(graphics, RING, cx, helpY(), hs,
                    ARGB.color((int) (alpha * (0.85F + 0.15F * Mth.sin(t * 6F))), 255, 255, 255));
        }
        int hd = helpHovered ? 255 : 170;
        IconArt.draw(graphics, Ronova.id("textures/gui/skills/help.png"), cx, helpY(), hs,
                ARGB.color(alpha, hd, hd, hd));
        // A non-null result from newer() means an update is available.
        if (UpdateCheck.newer() != null) {
            // A pulsing red dot on the help button when an update is available.
            float bx = cx + hs * 0.36F, by = helpY() - hs * 0.36F;
            float br = Math.max(2.5F, hs * 0.13F) * (0.9F + 0.1F * Mth.sin(t * 5F));
            graphics.fill((int) (bx - br), (int) (by - br), (int) Math.ceil(bx + br), (int) Math.ceil(by + br),
                    ARGB.color(alpha, 230, 30, 50));
            graphics.fill((int) (bx - br + 1), (int) (by - br + 1), (int) Math.ceil(bx + br - 1), (int) Math.ceil(by + br - 1),
                    ARGB.color(alpha, 255, 90, 100));
        }

        // Name in the centre, hint above the wheel; the help button shows the manual's title and hint.
        Component name = focus < 0 ? Component.translatable("manual.ronova.title") : all.get(focus).name();
        Component hint = focus >= 0 ? all.get(focus).hint()
                : UpdateCheck.newer() != null
                  ? Component.translatable("manual.ronova.update_short", UpdateCheck.newer())
                  : Component.translatable("manual.ronova.wheel_hint");
        graphics.centeredText(font, name, (int) cx, (int) cy - 9, ARGB.color(alpha, 255, 214, 214));
        // The hint is wrapped and drawn on a dark plate.
        int wrapW = (int) Math.min(width - 20, R * 2.2F);
        // Wrapping never goes narrower than 60 pixels, even on a tiny screen.
        List<FormattedCharSequence> lines = font.split(hint, Math.max(60, wrapW));
        // Each line is 10 pixels tall.
        float top = cy - R * 1.13F - lines.size() * 10 - 2F;   // just above the wheel face
        // Clamped so a tall hint on a small screen stays at least 4 pixels below the top edge.
        top = Math.max(4F, top);
        int bw = 0;
        for (FormattedCharSequence l : lines) bw = Math.max(bw, font.width(l));
        graphics.fill((int) (cx - bw / 2F - 5), (int) (top - 3), (int) (cx + bw / 2F + 5),
                (int) (top + lines.size() * 10 + 1), ARGB.color((int) (alpha * 0.6F), 12, 0, 4));
        for (int k = 0; k < lines.size(); k++) {
            graphics.centeredText(font, lines.get(k), (int) cx, (int) (top + k * 10),
                    ARGB.color((int) (alpha * 0.85F), 230, 170, 170));
        }
    }

    /** Draws a square texture of {@code px} pixels centred on (x, y), scaled to {@code size}. */
    private static void sprite(GuiGraphicsExtractor graphics, Identifier tex, int px, float x, float y, float size, int color) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        // After this scale, px texture pixels cover exactly size GUI units.
        graphics.pose().scale(size / px, size / px);
        graphics.blit(RenderPipelines.GUI_TEXTURED, tex, -px / 2, -px / 2, 0F, 0F, px, px, px, px, color);
        graphics.pose().popMatrix();
    }

    /** Cubic ease-out. */
    private static float ease(float x) {
        x = Mth.clamp(x, 0F, 1F);
        // For example, halfway through (x = 0.5) the result is 1 - 0.125 = 0.875.
        return 1F - (1F - x) * (1F - x) * (1F - x);
    }

    /** Opens the manual if the help button is hovered; otherwise commits the hovered entry and closes. */
    private void choose() {
        if (helpHovered) {
            // Replacing the screen leaves onSelect uncalled, so the selection is unchanged.
            minecraft.gui.setScreen(new ManualScreen(helpSection));
            return;
        }
        // With nothing hovered the wheel closes without selecting anything.
        if (hovered >= 0) onSelect.accept(hovered);
        onClose();
    }

    /**
     * Ends a drag: dropping on another entry swaps the two and keeps the wheel open; dropping
     * anywhere else chooses the dragged entry.
     */
    private void endSwap(int to) {
        int from = dragFrom;
        // Cleared first, so the drag is already over if choose() closes the screen.
        dragFrom = -1;
        if (to >= 0 && to != from) {
            // Both the backing list and this copy are swapped, which keeps the drawn order
            // matching the saved one.
            onSwap.accept(from, to);
            Collections.swap(entries, from, to);
            // The selection follows its entry. With current = 2, swapping 2 and 5 makes current 5.
            current = current == from ? to : current == to ? from : current;
            edited = true;
        } else {
            // A drop on the same entry, the centre or outside the ring chooses the dragged entry.
            hovered = from;
            choose();
        }
    }

    // Set once a drag swapped two entries; releasing the bound key then no longer chooses.
    private boolean edited;
    // The entry being dragged, or -1.
    private int dragFrom = -1;

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (key.matches(event)) {
            // A drag in progress keeps the wheel as it is.
            if (dragFrom >= 0) return true;
            // After a swap the key release is ignored; otherwise it commits what's hovered.
            if (edited) return true;
            choose();
            return true;
        }
        return super.keyReleased(event);
    }

    // In the skills wheel a hotbar key closes the wheel and passes its slot index to RonovaKeys.
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only the skills wheel handles hotbar keys. The realm wheel passes them on.
        if (onSwap != null) {
            var slots = minecraft.options.keyHotbarSlots;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].matches(event)) {
                    onClose();
                    // i is 0-based: the first hotbar key gives 0.
                    RonovaKeys.slot(i, null);
                    return true;
                }
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Hover is recomputed from the click position rather than trusting the last frame's state.
        hovered = sectorAt(event.x(), event.y());
        helpHovered = overHelp(event.x(), event.y());
        // In swap mode a click on an entry starts a drag; anything else chooses.
        if (onSwap != null && hovered >= 0) {
            dragFrom = hovered;
            return true;
        }
        choose();
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Without an active drag the release gets the default handling.
        if (dragFrom < 0) return super.mouseReleased(event);
        endSwap(sectorAt(event.x(), event.y()));
        return true;
    }
}
