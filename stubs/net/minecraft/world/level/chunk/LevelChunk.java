// Stand-in for Minecraft's LevelChunk: a 16x16 column of sections plus its block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level; this.pos = pos;
        sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int i) { return sections[i]; }
    public int getSectionYFromSectionIndex(int i) { return (level.getMinY() >> 4) + i; }
    public int getSectionIndex(int y) { return (y >> 4) - (level.getMinY() >> 4); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }
    /** Sets a state; returns the old one, or null if nothing changed. Keeps block entities in step. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Unlike Minecraft's LevelChunk, this updates no heightmaps and does not mark the chunk
        // unsaved.
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        BlockState old = sections[i].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        BlockPos key = pos.immutable();
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key);
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb && !blockEntities.containsKey(key)) {
            BlockEntity be = eb.newBlockEntity(key, state);
            if (be != null) { be.setLevel(level); blockEntities.put(key, be); }
        }
        if (!level.isClientSide() && (flags & 16) == 0) state.onPlace(level, key, old, false);
        return old;
    }
}
