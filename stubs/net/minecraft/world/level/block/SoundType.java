// Stand-in for Minecraft's SoundType: a block's volume, pitch and break/place/hit sounds.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = of("stone", 1f), WOOD = of("wood", 1f), GRASS = of("grass", 1f), METAL = of("metal", 1.5f), WOOL = of("wool", 1f),
            CHAIN = of("chain", 1f), DEEPSLATE_TILES = of("deepslate_tiles", 1f), CHISELED_BOOKSHELF = of("chiseled_bookshelf", 1f);
    public final float volume, pitch;
    /**
     * Keeps no fall sound, and stepSound has no getter, while Minecraft's has both.
     */
    private final SoundEvent breakSound, placeSound, hitSound, stepSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound; this.hitSound = hitSound;
    }
    private static SoundType of(String n, float pitch) {
        return new SoundType(1f, pitch, ev(n, "break"), ev(n, "step"), ev(n, "place"), ev(n, "hit"));
    }
    private static SoundEvent ev(String n, String what) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + n + "." + what)); }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
}
