/*
 * Hands out sarcophagus loot and plays the rising-soul effect on the server. take() picks items by
 * the sarcophagus content using the world's random source and passes each stack to give(). give()
 * drops the stack at the player when the inventory cannot take it. soulRises() sends an FX_SOUL
 * payload to nearby players and plays two sounds at the block.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.block.KhaenriahBlocks;
import dev.mian.ronova.block.SarcophagusBlock;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the sarcophagi: the loot handed out for each content and the rising-soul FX.
 */
public final class AfterlifeSarcophagi {

    private AfterlifeSarcophagi() {}

    /** Gives the player the loot for the sarcophagus' content and plays its sound. */
    public static void take(ServerLevel world, BlockPos pos, Player who, SarcophagusBlock.Content c) {
        RandomSource rng = world.getRandom();
        // Each case adds a random bonus roll on top of its fixed loot; content values without a
        // case give nothing and play no sound.
        switch (c) {
            case BOOK -> {
                give(who, new ItemStack(KhaenriahBlocks.BOOKS.get()));
                // A 25% chance of an extra plain book.
                if (rng.nextFloat() < 0.25f) give(who, new ItemStack(Items.BOOK));
                world.playSound(null, pos, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 1f, 0.9f);
            }
            case GOLD -> {
                // 3 + nextInt(5) yields 3 to 7 nuggets, plus a 10% chance of an ingot.
                give(who, new ItemStack(Items.GOLD_NUGGET, 3 + rng.nextInt(5)));
                if (rng.nextFloat() < 0.1f) give(who, new ItemStack(Items.GOLD_INGOT));
                world.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8f, 1.4f);
            }
            case BONES -> {
                // 1 to 3 bones, with a 15% chance of a skeleton skull.
                give(who, new ItemStack(Items.BONE, 1 + rng.nextInt(3)));
                if (rng.nextFloat() < 0.15f) give(who, new ItemStack(Items.SKELETON_SKULL));
                world.playSound(null, pos, SoundEvents.BONE_BLOCK_BREAK, SoundSource.BLOCKS, 0.8f, 1.1f);
            }
            case SCROLL -> {
                // nextInt(64) gives 0..63, which book() folds modulo 11; 64 = 5 × 11 + 9, so
                // indices 0 to 8 come up 6/64 each and 9 and 10 only 5/64.
                give(who, AfterlifeJournals.book(rng.nextInt(64)));
                world.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1f, 0.9f);
            }
            default -> {
            }
        }
    }

    private static void give(Player who, ItemStack stack) {
        // When add reports the stack did not fit, it is dropped as an item entity at the player
        // rather than lost; the cast assumes a server-side player.
        if (!who.getInventory().add(stack)) who.spawnAtLocation((ServerLevel) who.level(), stack);
    }

    /** Sends the rising-soul FX to players within 64 blocks and plays its sounds. */
    public static void soulRises(ServerLevel level, BlockPos pos, BlockState state) {
        Vec3 c = SarcophagusBlock.centre(pos, state);
        Direction f = state.getValue(SarcophagusBlock.FACING);
        // The direction vector is the facing's horizontal unit step, for example (0, 0, -1) for
        // north.
        AbilityFxPayload fx = new AbilityFxPayload(FX_SOUL, -1, c, new Vec3(f.getStepX(), 0, f.getStepZ()));
        // Comparing squared distance against 4096 avoids a square root; a player exactly 64 blocks
        // away gets nothing.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(c) < 64 * 64) Services.NETWORK.sendToPlayer(p, fx);
        // A null source player makes both sounds play for every listener in range.
        level.playSound(null, pos, RonovaSounds.PROCESSION_WHISPER, SoundSource.AMBIENT, 1f, 0.75f);
        level.playSound(null, pos, SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 1f, 0.6f);
    }

    /**
     * Identifies this effect in the payload's kind field.
     */
    public static final Identifier FX_SOUL = Ronova.id("afterlife_sarco_soul");
}
