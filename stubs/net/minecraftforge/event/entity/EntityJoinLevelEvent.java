// Stand-in for Forge's EntityJoinLevelEvent: an entity is added to a level (cancellable).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/**
 * Unlike Forge's, this has no loadedFromDisk flag; only entity and level are kept.
 */
public final class EntityJoinLevelEvent {
    public static final CancellableEventBus<EntityJoinLevelEvent> BUS = CancellableEventBus.create(EntityJoinLevelEvent.class);
    private final Entity entity;
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() { return entity; }
    public Level getLevel() { return level; }
}
