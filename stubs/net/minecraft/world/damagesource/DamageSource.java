// Stand-in for Minecraft's DamageSource: a damage type plus the direct and causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity direct, causing;
    private final Vec3 pos;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 pos) { this.type = type; this.direct = direct; this.causing = causing; this.pos = pos; }
    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public DamageType type() { return type.value(); }
    public boolean is(ResourceKey<DamageType> k) { return type.is(k); }
    public boolean is(TagKey<DamageType> tag) { return type.key() != null && tag.contains(type.key().identifier()); }
    public Entity getDirectEntity() { return direct; }
    public Entity getEntity() { return causing; }
    public Vec3 getSourcePosition() { return pos != null ? pos : direct != null ? direct.position() : null; }
    /** "death.attack.<msgId>" (".player" when a killer is known) with the victim's and killer's names. */
    public net.minecraft.network.chat.Component getLocalizedDeathMessage(net.minecraft.world.entity.LivingEntity victim) {
        String key = "death.attack." + type().msgId();
        // This stub adds ".player" whenever a causing entity is set and ignores the direct entity;
        // Minecraft instead uses the bare key with the causing or direct entity's name.
        return causing != null ? net.minecraft.network.chat.Component.translatable(key + ".player", victim.getDisplayName(), causing.getDisplayName())
                : net.minecraft.network.chat.Component.translatable(key, victim.getDisplayName());
    }
    @Override public String toString() { return "DamageSource (" + type().msgId() + ")"; }
}
