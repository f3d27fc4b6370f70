// Stand-in for Minecraft's SpawnEggItem: an egg of one entity type; used on a mob spawner it sets what the spawner spawns (on other blocks it does nothing here).
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Item.Properties p) { super(p); this.type = type; }

    /** On a spawner: it spawns this egg's type from now on, and one egg is used up unless the player builds without using up. */
    @Override public InteractionResult useOn(UseOnContext ctx) {
        var clicked = ctx.getLevel().getBlockEntity(ctx.getClickedPos());
        if (!(clicked instanceof SpawnerBlockEntity spawner)) return InteractionResult.PASS;
        spawner.getSpawner().spawnType = type;
        if (!ctx.getPlayer().getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
