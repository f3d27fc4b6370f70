// Stand-in for Minecraft's LivingEntity: health, absorption, effects, equipment, damage and death.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class LivingEntity extends Entity {
    private float health, absorption;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, Double> attributes = new HashMap<>();
    private final CombatTracker combatTracker = new CombatTracker(this);
    private boolean usingItem;
    protected boolean dead;
    public int deathTime, hurtTime, invulnerableTime;
    public float yBodyRot, yHeadRot, yBodyRotO, yHeadRotO;
    public float lastHurt;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}

    // ---- health ----
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float a) { absorption = Math.max(0f, a); }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }
    public void heal(float amount) { if (getHealth() > 0f) setHealth(getHealth() + amount); }
    public CombatTracker getCombatTracker() { return combatTracker; }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getOrDefault(a, a.value().getDefaultValue()); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }

    // ---- damage ----
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        // The loaders' damage hook, asked before the hit is taken: a listener may cancel it.
        if (!host.Events.allowDamage.allow(this, source, amount)) return false;
        if (invulnerableTime > 10 && amount <= lastHurt) return false;
        float dealt = invulnerableTime > 10 ? amount - lastHurt : amount;
        lastHurt = amount; invulnerableTime = 20; hurtTime = 10;
        actuallyHurt(level, source, dealt);
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }
    /** A totem in either hand saves from a death that doesn't bypass invulnerability: one is used up, and health is back at 1. */
    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack totem = getItemInHand(hand);
            if (!totem.has(net.minecraft.core.component.DataComponents.DEATH_PROTECTION)) continue;
            totem.shrink(1);
            setHealth(1f);
            return true;
        }
        return false;
    }
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float soaked = Math.min(absorption, amount);
        setAbsorptionAmount(absorption - soaked);
        float rest = amount - soaked;
        if (rest != 0f) { combatTracker.recordDamage(source, rest); setHealth(getHealth() - rest); }
    }
    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) return damage;
        return CombatRules.getDamageAfterAbsorb(this, damage, source, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }
    protected float getDamageAfterMagicAbsorb(DamageSource source, float damage) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_EFFECTS)) return damage;
        MobEffectInstance res = getEffect(MobEffects.RESISTANCE);
        if (res != null && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_RESISTANCE))
            damage = Math.max(damage * (25 - (res.getAmplifier() + 1) * 5) / 25f, 0f);
        return damage;
    }
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        // The loaders' death hook: a listener may keep the entity alive.
        if (!host.Events.allowDeath.allow(this, source, 0f)) return;
        dead = true;
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
    }
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}
    @Override public void kill(ServerLevel level) { hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE); }

    @Override public void tick() {
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        tickEffects();
        if (isDeadOrDying() && !isRemoved()) tickDeath();
    }
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // ---- effects ----
    protected void tickEffects() {
        effects.values().removeIf(e -> !e.tick());
    }
    public boolean addEffect(MobEffectInstance e) {
        MobEffectInstance old = effects.get(e.getEffect());
        if (old != null && !e.isInfiniteDuration() && (old.getAmplifier() > e.getAmplifier() || old.isInfiniteDuration())) return false;
        effects.put(e.getEffect(), e);
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> h) { return effects.remove(h) != null; }
    public boolean hasEffect(Holder<MobEffect> h) { return effects.containsKey(h); }
    public MobEffectInstance getEffect(Holder<MobEffect> h) { return effects.get(h); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    @Override public boolean isCurrentlyGlowing() { return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING); }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot s) { return equipment.getOrDefault(s, ItemStack.EMPTY); }
    public ItemStack getItemInHand(InteractionHand h) { return getItemBySlot(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public boolean isHolding(net.minecraft.world.item.Item i) { return getMainHandItem().is(i) || getOffhandItem().is(i); }
    public float getScale() { return 1f; }
    public boolean isUsingItem() { return usingItem; }
    public void stopUsingItem() { usingItem = false; }
    public float getViewYRot(float partial) { return getYRot(); }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float r) { yHeadRot = r; }

    // ---- saving ----
    @Override protected void readAdditionalSaveData(ValueInput in) {
        setAbsorptionAmount(in.getFloatOr("AbsorptionAmount", 0f));
        setHealth(in.getFloatOr("Health", getMaxHealth()));
    }
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        out.putFloat("Health", health);
        out.putFloat("AbsorptionAmount", absorption);
    }
}
