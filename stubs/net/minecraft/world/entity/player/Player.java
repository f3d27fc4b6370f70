// Stand-in for Minecraft's Player: a living entity with a profile, abilities and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    private boolean fallFlying;
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        gameProfile = profile;
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }
    public void onUpdateAbilities() {}
    /** The main hand holds the inventory's selected slot. */
    @Override public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot s) {
        return s == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? inventory.getItem(inventory.selected) : super.getItemBySlot(s);
    }
    /**
     * Fixed false here, like isSpectator below, while Minecraft reads the player's game mode.
     */
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    public boolean isFallFlying() { return fallFlying; }
    public boolean preventsBlockDrops() { return isCreative(); }
    public boolean hasCorrectToolForDrops(BlockState s) { return !s.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(s); }
    public boolean isHurt() { return getHealth() > 0f && getHealth() < getMaxHealth(); }

    @Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        if (super.isInvulnerableTo(level, source)) return true;
        // Game rules that turn off drowning, fall, fire or freeze damage are not checked here,
        // unlike Minecraft.
        return abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    @Override public Component getDisplayName() {
        PlayerTeam t = getTeam();
        return t == null ? getName() : t.getFormattedName(getName());
    }
}
