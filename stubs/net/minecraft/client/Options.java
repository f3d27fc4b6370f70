// Stand-in for Minecraft's Options: key mappings and the few settings the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    private static KeyMapping key(String name, int code) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, code, KeyMapping.Category.GAMEPLAY);
    }
    public final KeyMapping keyUp = key("key.forward", 26), keyDown = key("key.back", 22);
    public final KeyMapping keyLeft = key("key.left", 4), keyRight = key("key.right", 7);
    public final KeyMapping keyJump = key("key.jump", 44), keyShift = key("key.sneak", 225);
    public final KeyMapping keyInventory = key("key.inventory", 8);
    public final KeyMapping keyTogglePerspective = key("key.togglePerspective", 62);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    { for (int i = 0; i < 9; i++) keyHotbarSlots[i] = key("key.hotbar." + (i + 1), 30 + i); }
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70), renderDistance = new OptionInstance<>(12),
            cloudRange = new OptionInstance<>(128);
    private final OptionInstance<Double> mouseWheelSensitivity = new OptionInstance<>(1.0);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType t) { cameraType = t; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    public OptionInstance<Double> mouseWheelSensitivity() { return mouseWheelSensitivity; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    /**
     * Returns the option as set; Minecraft's also caps it by the view distance the server sends.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
}
