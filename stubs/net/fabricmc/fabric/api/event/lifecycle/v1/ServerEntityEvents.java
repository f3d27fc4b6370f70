// Stand-in for Fabric API's ServerEntityEvents: fired by the host when an entity is added to a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(ls -> (e, w) -> ls.forEach(l -> l.onLoad(e, w)));

    private ServerEntityEvents() { }

    @FunctionalInterface public interface Load { void onLoad(Entity entity, ServerLevel level); }
}
