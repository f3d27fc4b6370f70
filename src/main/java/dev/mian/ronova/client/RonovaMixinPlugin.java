package dev.mian.ronova.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Ronova's mixin gate: {@code DEV_MIXINS} are added only when their class file is present in the
 * mixin package. {@code OPTIONAL_MIXINS} pairs a mixin's simple name with the third-party class
 * file that must exist for it to be added, so the mod still loads without that companion.
 */
public final class RonovaMixinPlugin implements IMixinConfigPlugin {

  private static final String[] DEV_MIXINS = {
    "CustomGeometryTimingMixin",
  };

  private static final String[][] OPTIONAL_MIXINS = {
    {"DhCloudMixin",
     "com/seibel/distanthorizons/core/render/renderer/CloudRenderHandler.class"},
  };

  /**
   * Empty until onLoad supplies the mixin package.
   */
  private String pkg = "";

  @Override public void onLoad(String mixinPackage) { this.pkg = mixinPackage; }
  @Override public String getRefMapperConfig() { return null; }
  /**
   * No per-target filtering: whatever getMixins lists is applied.
   */
  @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
  @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

  @Override
  public List<String> getMixins() {
    List<String> out = new ArrayList<>();
    // client side only
    if (MixinEnvironment.getCurrentEnvironment().getSide() != MixinEnvironment.Side.CLIENT) return out;
    for (String m : DEV_MIXINS) {
      // E.g. package "a.b" and mixin "X" give "/a/b/X.class".
      if (RonovaMixinPlugin.class.getResource("/" + pkg.replace('.', '/') + "/" + m + ".class") != null) out.add(m);
    }
    for (String[] m : OPTIONAL_MIXINS) {
      // A resource lookup, not Class.forName, so the companion class is checked without being
      // loaded.
      if (RonovaMixinPlugin.class.getResource("/" + m[1]) != null) out.add(m[0]);
    }
    return out;
  }

  @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
  @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
