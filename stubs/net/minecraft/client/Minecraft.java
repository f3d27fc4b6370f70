// Stand-in for Minecraft's client (Minecraft): the one client instance with its level, player, GUI, options and managers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.worldselection.WorldOpenFlows;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Entity cameraEntity;
    public MultiPlayerGameMode gameMode;
    /** What the crosshair is on (a block within reach, or a miss), picked each tick. */
    public HitResult hitResult;
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final File gameDirectory;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private IntegratedServer server;
    private ResourceManager resourceManager;
    private boolean paused;
    /** The game mode the server last gave this client's player. */
    public GameType localGameMode = GameType.SURVIVAL;
    /**
     * The frame rate is fixed at 60 and the frame time at 16,666,666 ns (1/60 s), whereas
     * Minecraft measures both as it runs.
     */
    private int fps = 60;
    private long frameTimeNs = 16_666_666L;
    private final DeltaTracker deltaTracker = DeltaTracker.ONE;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    /**
     * Creates a client with the current folder as game directory if none exists yet; Minecraft's
     * only returns the instance its constructor set.
     */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    // --- what the start sets up
    public void setConnection(ClientPacketListener c) { connection = c; gameMode = new MultiPlayerGameMode(this); }
    public void setLevel(ClientLevel l) { level = l; particleEngine.setLevel(l); }
    public void setSingleplayerServer(IntegratedServer s) { server = s; }
    public void setResourceManager(ResourceManager rm) { resourceManager = rm; }
    public void setPaused(boolean p) { paused = p; }

    public boolean isPaused() { return paused; }
    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public ClientPacketListener getConnection() { return connection; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public ModelManager getModelManager() { return modelManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity e) { cameraEntity = e; }
    public IntegratedServer getSingleplayerServer() { return server; }
    public boolean hasSingleplayerServer() { return server != null; }
    public int getFps() { return fps; }
    public long getFrameTimeNs() { return frameTimeNs; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(); }
    public void execute(Runnable r) { synchronized (tasks) { tasks.add(r); } }

    /** One client tick: queued tasks, screen or key handling, level, particles and sounds. */
    public void tick() {
        for (Runnable r; (r = pollTask()) != null; ) r.run();
        Entity eye = getCameraEntity();
        // Reach is fixed at 5.0 in creative and 4.5 otherwise, and the pick finds blocks only, not
        // entities; Minecraft takes reach from the player's attributes and also picks entities.
        hitResult = eye == null ? null : eye.pick(localGameMode == GameType.CREATIVE ? 5.0 : 4.5, 1f, false);
        if (gui.screen() != null) gui.screen().tick();
        else handleKeybinds();
        if (level != null && !paused) level.tick();
        if (!paused) particleEngine.tick();
        soundManager.tick(paused);
    }

    /** One frame: level render (with its hooks), screen effects, HUD and the open screen. */
    public void renderFrame() { gameRenderer.render(deltaTracker); }

    private Runnable pollTask() { synchronized (tasks) { return tasks.poll(); } }

    public void handleKeybinds() {
        // The inventory key opens the creative inventory for a player in creative mode, else the player's inventory.
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyInventory.consumeClick())
            if (player != null) gui.setScreen(player.isCreative() ? new CreativeModeInventoryScreen() : new InventoryScreen(player));
        while (options.keyUse.consumeClick()) startUseItem();
        while (options.keyAttack.consumeClick()) startAttack();
        continueAttack(options.keyAttack.isDown());
    }

    /** Each hand in turn: used on the block under the crosshair, else the item used, until one acts (or fails on the block). */
    public void startUseItem() {
        gameRenderer.useCount++;
        if (player == null || gameMode == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult r = gameMode.useItemOn(player, hand, hit);
                if (r.consumesAction() || r == InteractionResult.FAIL) return;
            }
            if (gameMode.useItem(player, hand).consumesAction()) return;
        }
    }
    /** Breaks the block under the crosshair; false when there is none. */
    public boolean startAttack() {
        // Only a block hit acts here; Minecraft's also attacks an entity under the crosshair and
        // handles a miss.
        gameRenderer.attackCount++;
        return hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && gameMode != null
                && gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
    }
    /**
     * Only counts the held tick; Minecraft's keeps mining the targeted block while the key is
     * held.
     */
    public void continueAttack(boolean down) { if (down) gameRenderer.attackCount++; }
}
