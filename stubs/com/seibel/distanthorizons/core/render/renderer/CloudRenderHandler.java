// Stand-in for Distant Horizons' cloud renderer: box groups laid out around the world origin, rebuilt before drawing when changed.
package com.seibel.distanthorizons.core.render.renderer;

import java.util.ArrayList;

public class CloudRenderHandler {
    /** Groups across, each {@code BOXES} boxes of {@code BOX} blocks a side. */
    private static final int GROUPS = 4, BOXES = 16, BOX = 6, HEIGHT = 192;

    private final Object[][][] boxGroupByOffset = new Object[GROUPS][1][GROUPS];

    public CloudRenderHandler() {
        int span = GROUPS * BOXES * BOX;
        for (int gx = 0; gx < GROUPS; gx++)
            for (int gz = 0; gz < GROUPS; gz++) {
                BoxGroup g = new BoxGroup(new Pos(gx * BOXES * BOX - span / 2.0, HEIGHT, gz * BOXES * BOX - span / 2.0));
                for (int i = 0; i < BOXES; i++)
                    for (int j = 0; j < BOXES; j++)
                        g.add(new Box(new Pos(i * BOX, 0, j * BOX), new Pos(i * BOX + BOX - 1, 4, j * BOX + BOX - 1)));
                boxGroupByOffset[gx][0][gz] = g;
            }
    }

    /** Before drawing: each group whose boxes changed is rebuilt. */
    public void preRender() {
        for (Object[][] plane : boxGroupByOffset)
            for (Object[] row : plane)
                for (Object g : row) ((BoxGroup) g).rebuildIfChanged();
    }

    /** Draws the groups as last built: six faces of four vertices a box. Returns the vertices drawn. */
    public long render() {
        long vertices = 0;
        for (Object[][] plane : boxGroupByOffset)
            for (Object[] row : plane)
                for (Object g : row) vertices += ((BoxGroup) g).built * 24L;
        return vertices;
    }

    public static final class Pos {
        public final double x, y, z;
        public Pos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    }

    public static final class Box {
        public final Pos minPos, maxPos;
        public int color = 0xFFFFFFFF;
        Box(Pos minPos, Pos maxPos) { this.minPos = minPos; this.maxPos = maxPos; }
    }

    /** One group of boxes (relative to its origin), drawn from the copy built last. */
    public static final class BoxGroup extends ArrayList<Box> {
        private final Pos origin;
        private boolean changed = true;
        private int built;

        BoxGroup(Pos origin) { this.origin = origin; }

        public Pos getOriginBlockPos() { return origin; }
        public void triggerBoxChange() { changed = true; }

        void rebuildIfChanged() {
            if (!changed) return;
            changed = false;
            built = size();
        }
    }
}
