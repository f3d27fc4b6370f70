/*
 * Registers the gamemaster-only /ronovabot command tree, a server-tick hook that runs
 * RonovaBot.tickAll, and a stop hook that removes every bot. Every subcommand acts on the first
 * bot in RonovaBot.all() through bot(), returning 1 on success and 0 on failure. The look
 * subcommands set the bot's lookEntity and lookPoint fields, which tickAll reads each tick to turn
 * the bot. The use subcommand casts an ability through use() and may record a hold time in the
 * bot's held map; tickAll counts that time down and releases the ability when it runs out.
 */
package dev.mian.ronova.bot;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.ability.Abilities;
import dev.mian.ronova.ability.Ability;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The bot commands, for game masters. Only one bot exists at a time: spawning
 * a new one removes the old, and no online player may carry the bot's name.
 */
public final class RonovaBotCommand {
	private RonovaBotCommand() {
	}

	public static void register() {
		Services.SERVER.onRegisterCommands(dispatcher -> register(dispatcher));
		Services.SERVER.onServerTick(RonovaBot::tickAll);
		// The list is copied because leave removes the bot from the list being iterated.
		Services.SERVER.onServerStopping(server -> {
			// Remove all bots when the server stops.
			for (RonovaBot bot : new ArrayList<>(RonovaBot.all())) bot.leave();
			RonovaBot.clear();
		});
	}

	private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The seconds argument is limited to 0.05 through 60, which gives hold times of 1 to 1200
		// ticks.
		dispatcher.register(Commands.literal("ronovabot")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("spawn")
						.executes(ctx -> spawn(ctx.getSource(), "RonovaBot"))
						.then(Commands.argument("name", StringArgumentType.word())
								.executes(ctx -> spawn(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
				.then(Commands.literal("remove").executes(ctx -> remove(ctx.getSource())))
				.then(Commands.literal("here").executes(ctx -> here(ctx.getSource())))
				.then(Commands.literal("look")
						.then(Commands.literal("me").executes(ctx -> lookMe(ctx.getSource())))
						.then(Commands.literal("target").executes(ctx -> lookTarget(ctx.getSource())))
						.then(Commands.literal("at")
								.then(Commands.argument("pos", Vec3Argument.vec3())
										.executes(ctx -> lookAt(ctx.getSource(), Vec3Argument.getVec3(ctx, "pos")))))
						.then(Commands.literal("free").executes(ctx -> lookFree(ctx.getSource()))))
				.then(Commands.literal("use")
						.then(Commands.argument("ability", StringArgumentType.word())
								.suggests((ctx, b) -> SharedSuggestionProvider.suggest(
										Abilities.ids().stream().map(Identifier::getPath), b))
								// No seconds: cast and release at once. With seconds: hold that long.
								.executes(ctx -> useCmd(ctx, 0))
								.then(Commands.argument("seconds", FloatArgumentType.floatArg(0.05F, 60F))
										.executes(ctx -> useCmd(ctx, FloatArgumentType.getFloat(ctx, "seconds"))))))
				.then(Commands.literal("release")
						.executes(ctx -> releaseCmd(ctx.getSource(), null))
						.then(Commands.argument("ability", StringArgumentType.word())
								.suggests((ctx, b) -> SharedSuggestionProvider.suggest(
										RonovaBot.all().isEmpty() ? Stream.<String>empty()
												: RonovaBot.all().get(0).held.keySet().stream()
														.map(Identifier::getPath), b))
								.executes(ctx -> releaseCmd(ctx.getSource(),
										StringArgumentType.getString(ctx, "ability")))))
				.then(Commands.literal("fly")
						.then(Commands.literal("on").executes(ctx -> fly(ctx.getSource(), true)))
						.then(Commands.literal("off").executes(ctx -> fly(ctx.getSource(), false)))));
	}

	/**
	 * Reports the failure itself, so callers only need to return 0 when this gives null.
	 */
	private static @Nullable RonovaBot bot(CommandSourceStack src) {
		RonovaBot bot = RonovaBot.all().isEmpty() ? null : RonovaBot.all().get(0);
		if (bot == null) src.sendFailure(Component.translatable("ronova.bot.none"));
		return bot;
	}

	private static int spawn(CommandSourceStack src, String name) {
		// The current bot is itself an online player, so respawning under its own name fails here,
		// while a different name replaces it.
		if (src.getServer().getPlayerList().getPlayerByName(name) != null) {
			src.sendFailure(Component.translatable("ronova.bot.name_taken", name));
			return 0;
		}
		for (RonovaBot old : new ArrayList<>(RonovaBot.all())) old.leave();
		Vec3 pos = src.getPosition();
		float yRot = src.getRotation().y, xRot = src.getRotation().x;
		// A console source has no entity, so the bot then appears exactly at the source position
		// with the source's rotation.
		if (src.getEntity() != null) {
			// Stand before the sender, facing them.
			Vec3 fwd = Vec3.directionFromRotation(0, yRot);
			pos = pos.add(fwd.scale(3.0));
			yRot += 180F;
			xRot = 0F;
		}
		RonovaBot bot = RonovaBot.spawn(src.getServer(), src.getLevel(), name, pos, yRot, xRot);
		src.sendSuccess(() -> Component.translatable("ronova.bot.spawned", bot.getDisplayName()), true);
		return 1;
	}

	private static int remove(CommandSourceStack src) {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		bot.leave();
		return 1;
	}

	private static int here(CommandSourceStack src) {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		Vec3 pos = src.getPosition();
		// Keeps the bot's own rotation, and resets the connection's position as spawn does after
		// its teleport.
		bot.teleportTo(src.getLevel(), pos.x, pos.y, pos.z, Set.of(), bot.getYRot(), bot.getXRot(), true);
		bot.connection.resetPosition();
		return 1;
	}

	private static int lookMe(CommandSourceStack src) throws CommandSyntaxException {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		// Throws when run without an entity, such as from the console, and Brigadier reports that
		// as a command error.
		bot.lookEntity = src.getEntityOrException().getUUID();
		bot.lookPoint = null;
		return 1;
	}

	private static int lookTarget(CommandSourceStack src) throws CommandSyntaxException {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		// Casts a 300-block ray that ignores fluids; the bot looks at the hit point, or at the
		// point where the ray stops if it hits nothing.
		HitResult hit = src.getEntityOrException().pick(300.0, 1.0f, false);
		return lookAt(src, hit.getLocation());
	}

	private static int lookAt(CommandSourceStack src, Vec3 point) {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		bot.lookEntity = null;
		bot.lookPoint = point;
		return 1;
	}

	private static int lookFree(CommandSourceStack src) {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		bot.lookEntity = null;
		bot.lookPoint = null;
		return 1;
	}

	private static int releaseCmd(CommandSourceStack src, @Nullable String name) {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		for (Identifier id : new ArrayList<>(bot.held.keySet())) {
			// With no name every held ability is released; with a name, each held id whose path
			// matches is released, whatever its namespace.
			if (name != null && !id.getPath().equals(name)) continue;
			bot.held.remove(id);
			use(bot, id, true);
		}
		return 1;
	}

	private static int fly(CommandSourceStack src, boolean on) {
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		// Turning flight off still leaves mayfly set for creative or spectator bots.
		bot.getAbilities().mayfly = on || bot.isCreative() || bot.isSpectator();
		bot.getAbilities().flying = on;
		bot.onUpdateAbilities();
		// Clearing the velocity stops leftover motion from carrying the bot after the switch.
		bot.setDeltaMovement(Vec3.ZERO);
		return 1;
	}

	private static int useCmd(CommandContext<CommandSourceStack> ctx, float seconds) {
		CommandSourceStack src = ctx.getSource();
		RonovaBot bot = bot(src);
		if (bot == null) return 0;
		Identifier id = Ronova.id(StringArgumentType.getString(ctx, "ability"));
		if (Abilities.get(id) == null) {
			src.sendFailure(Component.translatable("ronova.bot.no_ability", id.getPath()));
			return 0;
		}
		// The bot must be a Ronova to cast.
		if (!RonovaStatus.is(bot)) {
			src.sendFailure(Component.translatable("ronova.bot.not_ronova", bot.getDisplayName()));
			return 0;
		}
		// An ability already held is released before being cast again.
		if (bot.held.remove(id) != null) use(bot, id, true);
		if (!use(bot, id, false)) {
			// use() fails for several reasons; only a config refusal gets its own message, and any
			// other failure is reported as blocked.
			src.sendFailure(RonovaConfig.allows(id)
					? Component.translatable("ronova.bot.blocked", id.getPath())
					: Component.translatableWithFallback("ronova.config.ability_off",
							"This ability is turned off on this server"));
			return 0;
		}
		// Hold time is seconds times 20, rounded: 1.5 seconds gives 30 ticks, and 0.05 gives 1.
		// Without a seconds argument the ability is cast and released at once.
		if (seconds > 0F) bot.held.put(id, Math.max(1, Math.round(seconds * 20F)));
		else use(bot, id, true);
		return 1;
	}

	/** Casts or releases the ability for the bot; returns false if it can't act. */
	static boolean use(RonovaBot bot, Identifier id, boolean release) {
		// Returns false without acting when the id is unknown, the bot is not in a server level,
		// the bot is dead, or RonovaNetworking.blocked refuses it.
		Ability ability = Abilities.get(id);
		if (ability == null || !(bot.level() instanceof ServerLevel level) || !bot.isAlive())
			return false;
		if (RonovaNetworking.blocked(bot, ability)) return false;
		if (release) ability.release(bot, level);
		else ability.cast(bot, level);
		return true;
	}
}
