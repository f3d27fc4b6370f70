package dev.mian.ronova.bot;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A fake player for testing: it joins with an offline profile, so the server
 * treats it like any other player. Where it stands, where it looks and which
 * abilities it holds are set by command.
 */
public final class RonovaBot extends ServerPlayer {
	/**
	 * Order matters: the commands always act on the first bot in this list.
	 */
	private static final List<RonovaBot> BOTS = new ArrayList<>();

	/** Entity to look at; takes precedence over lookPoint. */
	@Nullable UUID lookEntity;
	/** Point to look at, or null. */
	@Nullable Vec3 lookPoint;
	/** Abilities being held, with ticks left until released. */
	final Map<Identifier, Integer> held = new LinkedHashMap<>();
	/** Ticks spent dead; the bot leaves after enough of them. */
	private int deadTicks;

	private RonovaBot(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(server, level, profile, ClientInformation.createDefault());
	}

	public static RonovaBot spawn(MinecraftServer server, ServerLevel level, String name,
			Vec3 pos, float yRot, float xRot) {
		// An offline profile gives the same UUID for the same name every time.
		GameProfile profile = UUIDUtil.createOfflineProfile(name);
		RonovaBot bot = new RonovaBot(server, level, profile);
		bot.snapTo(pos.x, pos.y, pos.z, yRot, xRot);
		// Join through the player list like a real player.
		server.getPlayerList().placeNewPlayer(new BotConnection(), bot,
				new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), false));
		// Placed again after joining, so the given position and rotation win over whatever the
		// join applied.
		bot.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), yRot, xRot, true);
		bot.setYHeadRot(yRot);
		// Brings the listener's recorded position in line with the teleport.
		bot.connection.resetPosition();
		BOTS.add(bot);
		return bot;
	}

	public static List<RonovaBot> all() {
		return BOTS;
	}

	/**
	 * Removed from the list before disconnecting, so tickAll does not handle it again.
	 */
	public void leave() {
		BOTS.remove(this);
		connection.onDisconnect(new DisconnectionDetails(Component.literal("test bot removed")));
	}

	@Override
	public void tick() {
		// No movement packets arrive, so keep the position and chunk tracking
		// up to date by hand.
		if (level().getServer().getTickCount() % 10 == 0) {
			connection.resetPosition();
			level().getChunkSource().move(this);
		}
		super.tick();
		doTick();
	}

	static void tickAll(MinecraftServer server) {
		// Iterates a copy because leave() and the removals below change BOTS.
		for (RonovaBot bot : new ArrayList<>(BOTS)) {
			// A bot that is no longer the player list's entry for its UUID is dropped from the
			// list without leave().
			if (server.getPlayerList().getPlayer(bot.getUUID()) != bot) {
				BOTS.remove(bot);
				continue;
			}
			if (!bot.isAlive()) {
				// 30 dead ticks is 1.5 seconds before the bot leaves.
				if (++bot.deadTicks >= 30) {
					server.getPlayerList().broadcastSystemMessage(
							Component.translatable("ronova.bot.died", bot.getDisplayName()), false);
					bot.leave();
				}
				continue;
			}
			Vec3 target = bot.lookPoint;
			// An entity target wins; if it isn't found in the bot's level, the bot stops turning
			// instead of falling back to lookPoint.
			if (bot.lookEntity != null) {
				Entity e = bot.level().getEntity(bot.lookEntity);
				target = e == null ? null : e.getEyePosition();
			}
			if (target != null) {
				bot.lookAt(EntityAnchorArgument.Anchor.EYES, target);
				// Head and body take the new yaw so the whole bot turns, not just its view.
				bot.setYHeadRot(bot.getYRot());
				bot.yBodyRot = bot.getYRot();
			}
			// Held abilities drop when their time is up.
			for (Identifier id : new ArrayList<>(bot.held.keySet())) {
				// Counts down once per tick. A 2-second hold is 40 ticks; when the count would
				// reach 0 the ability is released this tick.
				int left = bot.held.get(id) - 1;
				if (left > 0) bot.held.put(id, left);
				else {
					bot.held.remove(id);
					RonovaBotCommand.use(bot, id, true);
				}
			}
		}
	}

	static void clear() {
		BOTS.clear();
	}
}
