package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Spreads first-time costs out: loads every ronova entity texture a couple
 * per tick, and loads the spear model and crow assets on a background thread.
 */
public final class Warmup {
	private Warmup() {}

	/**
	 * Two textures per client tick.
	 */
	private static final int PER_TICK = 2;
	private static Deque<Identifier> queue;
	/**
	 * Never reset, so the background load runs once per client session.
	 */
	private static boolean modelStarted;

	public static void register() {
		Services.Client.HOOKS.onClientTick(Warmup::tick);
	}

	/**
	 * The list is rebuilt from the resource manager on the next in-world tick.
	 */
	public static void clear() { queue = null; } // re-queued on next tick

	private static void tick(Minecraft mc) {
		if (mc.level == null) return;

		if (!modelStarted) {
			modelStarted = true;
			Thread t = new Thread(() -> {
				SpearFx.loadModel();
				Crow3D.ready();
			}, "ronova-warmup");
			// Daemon, so an unfinished load cannot keep the game from exiting.
			t.setDaemon(true);
			t.start();
		}

		if (queue == null) {
			queue = new ArrayDeque<>();
			mc.getResourceManager()
					.listResources("textures/entity", id -> id.getPath().endsWith(".png"))
					.keySet()
					.stream()
					.filter(id -> id.getNamespace().equals("ronova"))
					.sorted()
					.forEach(queue::add);
		}

		for (int i = 0; i < PER_TICK && !queue.isEmpty(); i++) {
			Identifier id = queue.poll();
			// A failing texture is logged and skipped; it is already polled, so it is not retried.
			try {
				mc.getTextureManager().getTexture(id);
			} catch (Exception e) {
				Ronova.LOGGER.warn("warmup {}: {}", id, e.toString());
			}
		}
	}
}
