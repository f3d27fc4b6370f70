// Stand-in for Minecraft's ClipContext: a ray from..to and which shapes/fluids it stops at.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext ctx;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity e) { this(from, to, block, fluid, e == null ? CollisionContext.empty() : CollisionContext.of(e)); }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext ctx) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.ctx = ctx; }
    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    /**
     * VISUAL and FALLDAMAGE_RESETTING use the outline shape here, unlike Minecraft.
     */
    public VoxelShape getBlockShape(BlockState s, BlockGetter l, BlockPos p) { return block == Block.COLLIDER ? s.getCollisionShape(l, p, ctx) : s.getShape(l, p, ctx); }
    /**
     * WATER never hits here; Minecraft stops it at water.
     */
    public boolean fluidHits(FluidState f) { return fluid == Fluid.ANY ? !f.isEmpty() : fluid == Fluid.SOURCE_ONLY && f.isSource(); }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
