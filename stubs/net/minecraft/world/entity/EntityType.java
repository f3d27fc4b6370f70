// Stand-in for Minecraft's EntityType: a factory plus size and flags for one kind of entity.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = vanilla("armor_stand", net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = vanilla("item", net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = vanilla("arrow", net.minecraft.world.entity.projectile.arrow.Arrow::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball> FIREBALL = vanilla("fireball", net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball::new, MobCategory.MISC, 1f, 1f);
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EndCrystal> END_CRYSTAL = vanilla("end_crystal", net.minecraft.world.entity.boss.enderdragon.EndCrystal::new, MobCategory.MISC, 2f, 2f);
    public static final EntityType<net.minecraft.world.entity.monster.Phantom> PHANTOM = vanilla("phantom", net.minecraft.world.entity.monster.Phantom::new, MobCategory.MONSTER, 0.9f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = vanilla("zombie", net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT = vanilla("bat", net.minecraft.world.entity.ambient.Bat::new, MobCategory.AMBIENT, 0.5f, 0.9f);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final boolean canSave, fireImmune;
    private final int trackingRange, updateInterval;
    private final ResourceKey<EntityType<?>> key;

    EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean canSave, boolean fireImmune, int trackingRange, int updateInterval, ResourceKey<EntityType<?>> key) {
        this.factory = factory; this.category = category; this.width = width; this.height = height; this.canSave = canSave;
        this.fireImmune = fireImmune; this.trackingRange = trackingRange; this.updateInterval = updateInterval; this.key = key;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> f, MobCategory c, float w, float h) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // Every type built here keeps the builder defaults (tracking range 5, update interval 3,
        // saveable); Minecraft sets its own per type, for example range 32, interval 2 and no
        // saving for players.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, Builder.of(f, c).sized(w, h).build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return trackingRange; }
    public int updateInterval() { return updateInterval; }
    public Identifier id() { Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this); return id != null ? id : key != null ? key.identifier() : Identifier.withDefaultNamespace("unknown"); }
    public String getDescriptionId() { return id().toLanguageKey("entity"); }
    public net.minecraft.network.chat.Component getDescription() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
    public String toShortString() { return id().getPath(); }
    @Override public String toString() { return "EntityType{" + id() + "}"; }

    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;
        private boolean canSave = true, fireImmune;
        private int trackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> f, MobCategory c) { factory = f; category = c; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> f, MobCategory c) { return new Builder<>(f, c); }
        public Builder<T> sized(float w, float h) { width = w; height = h; return this; }
        public Builder<T> noSave() { canSave = false; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int r) { trackingRange = r; return this; }
        public Builder<T> updateInterval(int i) { updateInterval = i; return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, category, width, height, canSave, fireImmune, trackingRange, updateInterval, key); }
    }
}
