// Stand-in for Minecraft's EndCrystal: breaks on any hit.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class EndCrystal extends Entity {
    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}
    @Override public boolean isPickable() { return true; }
    /**
     * Only removed here, while Minecraft also makes it explode unless the damage came from an
     * explosion.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource s, float amount) { if (isInvulnerableTo(level, s)) return false; remove(RemovalReason.KILLED); return true; }
}
