// Stand-in for the game's single-player run (the host's part): loads the mod through one loader stand-in, starts one
// server (the overworld on flat ground and a level per dimension the mod's data declares), joins the operator Dev,
// then reads console lines and prints what a player would see.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class Game {
    public static Path dir;
    public static MinecraftServer server;
    public static ServerPlayer dev;
    static Loader loader;
    /** Work that the client side runs at its next tick (payloads that arrived for it). */
    private static final Queue<Runnable> clientTasks = new ArrayDeque<>();

    public static void main(String kind) throws Exception {
        dir = Path.of(System.getProperty("host.gameDir", "target/game")).toAbsolutePath();
        Files.createDirectories(dir);
        loader = (Loader) Class.forName("host." + switch (kind) {
            case "forge" -> "ForgeHost";
            case "neoforge" -> "NeoForgeHost";
            default -> "FabricHost";
        }).getConstructor().newInstance();
        loader.load();
        Client.start(loader);

        // With a client, the server is the one it runs itself (single player); without one, a plain server.
        server = Client.running() ? new IntegratedServer(dir) : new MinecraftServer(dir);
        if (server instanceof IntegratedServer s) Game.<Minecraft>client().setSingleplayerServer(s);
        Files.createDirectories(server.getWorldPath(LevelResource.ROOT));
        server.addLevel(flat(new ServerLevel(server, Level.OVERWORLD, 0L)));
        for (Identifier id : dimensions()) server.addLevel(dimension(id));
        Events.join = loader::join;
        Events.leave = loader::leave;
        loader.registerCommands(server.getCommands().getDispatcher());
        gameCommands(server.getCommands().getDispatcher());
        loader.serverStarting(server);
        server.prepareLevels();
        loader.serverStarted(server);
        join("Dev");
        Client.joined(dev);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            if (line.startsWith("/")) {
                if (!loader.clientCommand(line.substring(1))) dev.connection.handleChatCommand(line.substring(1));
            }
            else if (w[0].equals("tick")) for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick();
            else if (w[0].equals("join")) join(w[1]);
            else if (w[0].equals("chat")) dev.connection.handleChat(line.substring(4).strip());
            else if (w[0].equals("stop")) break;
            else if (!Client.line(w)) System.out.println("[host] unknown line: " + line);
        }
        loader.serverStopping(server);
        server.stopServer();
        loader.serverStopped(server);
        System.out.println("[host] stopped");
        System.out.flush();
        System.exit(0);
    }

    /** One game tick: the server, then the client, then one frame. */
    static void tick() {
        loader.serverTick(server, () -> server.tickServer(() -> true));
        // Dev respawns as soon as the death screen lets him, as a player clicking "Respawn" would.
        if (dev.isDeadOrDying() && dev.deathTime >= 20)
            dev = server.getPlayerList().respawn(dev, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        loader.clientTick(() -> {
            for (Runnable r; (r = clientTasks.poll()) != null; ) r.run();
            Client.tick();
        });
        Client.frame();
    }

    /** A player joins through a connection whose packets the console shows. */
    static ServerPlayer join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        if (name.equals("Dev")) {
            dev = p;
            server.setSingleplayerOwner(p.nameAndId());
        }
        Connection c = new Connection(PacketFlow.CLIENTBOUND);
        c.setReceiver(packet -> show(name, packet));
        server.getPlayerList().placeNewPlayer(c, p, new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), false));
        return p;
    }

    /** Prints what reaches a player's screen. */
    static void show(String who, Packet<?> packet) {
        String to = who.equals("Dev") ? "" : who + " ";
        // Only chat, action bar, title, subtitle, book and ability packets reach the console or
        // the client; every other packet sent to a player is dropped without a trace.
        if (packet instanceof ClientboundSystemChatPacket m) System.out.println("[" + to + (m.overlay() ? "actionbar" : "chat") + "] " + m.content().getString());
        else if (packet instanceof ClientboundSetTitleTextPacket t) System.out.println("[" + to + "title] " + t.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket t) System.out.println("[" + to + "subtitle] " + t.text().getString());
        else if (packet instanceof ClientboundOpenBookPacket b && who.equals("Dev")) toClient(() -> Client.openBook(b.hand()));
        else if (packet instanceof ClientboundPlayerAbilitiesPacket a) {
            System.out.println("[" + to + "abilities] mayfly=" + a.mayfly() + " flying=" + a.flying() + " invulnerable=" + a.invulnerable() + " instabuild=" + a.instabuild());
            // The client's player takes them on, as the game's client does.
            if (who.equals("Dev")) toClient(() -> {
                var ab = Game.<Minecraft>client().player.getAbilities();
                ab.mayfly = a.mayfly(); ab.flying = a.flying(); ab.invulnerable = a.invulnerable(); ab.instabuild = a.instabuild();
                ab.setFlyingSpeed(a.flyingSpeed());
            });
        }
    }

    /**
     * A payload crossing the connection: printed, written through its codec into a netty buffer and read back,
     * as the connection does; the copy read back is what arrives.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends CustomPacketPayload> T wire(String direction, T payload, StreamCodec codec) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        System.out.println("[payload] " + direction + " " + payload.type().id() + " (" + buf.readableBytes() + " bytes) " + payload);
        return (T) codec.decode(buf);
    }

    /** Runs on the client side at its next tick (nothing when no client runs). */
    public static void toClient(Runnable r) { if (Client.running()) clientTasks.add(r); }

    /** Runs on the server thread at its next tick. */
    public static void toServer(Runnable r) { server.execute(r); }

    /** The client (a Minecraft), or null when no client runs. */
    public static <M> M client() { return Client.minecraft(); }

    /** The ids of the dimensions that the mod's data declares. */
    static List<Identifier> dimensions() throws Exception {
        Path data = Start.modRoot().resolve("data");
        if (!Files.isDirectory(data)) return List.of();
        try (Stream<Path> files = Files.walk(data)) {
            // Only files exactly at data/<namespace>/dimension/<name>.json count:
            // data/ex/dimension/moon.json gives ex:moon, while data/ex/dimension/a/moon.json has
            // four path names and is skipped, though the game accepts such nested ids.
            return files.map(data::relativize)
                    .filter(p -> p.getNameCount() == 3 && p.getName(1).toString().equals("dimension") && p.toString().endsWith(".json"))
                    .map(p -> Identifier.fromNamespaceAndPath(p.getName(0).toString(), p.getName(2).toString().replace(".json", "")))
                    .sorted().toList();
        }
    }

    /** The level of a dimension the mod's data declares, as tall as its dimension type says. */
    static ServerLevel dimension(Identifier id) throws Exception {
        ServerLevel level = new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, id), 0L);
        // Of the dimension's data only the type and that type's min_y and height are read; the
        // generator the dimension file declares is ignored.
        Identifier type = Identifier.parse(json("dimension", id).get("type").getAsString());
        com.google.gson.JsonObject t = json("dimension_type", type);
        level.minY = t.get("min_y").getAsInt();
        level.height = t.get("height").getAsInt();
        return level;
    }

    private static com.google.gson.JsonObject json(String kind, Identifier id) throws Exception {
        Path file = Start.modRoot().resolve("data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json");
        return com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** Flat ground: bedrock at -64, dirt up to y -62 and grass at -61 in every chunk. */
    static ServerLevel flat(ServerLevel level) {
        level.chunkGenerator = chunk -> {
            int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
            for (int x = x0; x < x0 + 16; x++) for (int z = z0; z < z0 + 16; z++) {
                chunk.setBlockState(new BlockPos(x, -64, z), Blocks.BEDROCK.defaultBlockState(), 0);
                for (int y = -63; y <= -62; y++) chunk.setBlockState(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), 0);
                chunk.setBlockState(new BlockPos(x, -61, z), Blocks.GRASS_BLOCK.defaultBlockState(), 0);
            }
        };
        return level;
    }

    /** Moves the entity within its level, facing as given (yaw, pitch) or as before. */
    private static int teleport(CommandSourceStack src, Entity e, Vec3 at, float[] facing) {
        e.teleportTo(at.x, at.y, at.z);
        if (facing != null) { e.setYRot(facing[0]); e.setXRot(facing[1]); }
        src.sendSuccess(() -> Component.literal("Teleported " + e.getName().getString()), true);
        return 1;
    }

    /** A block state written as {@code id[prop=value,…]}: the block's default state with those values (the properties named are added to the list); null if unknown. */
    static BlockState state(String spec, List<Property<?>> named) {
        // For example "minecraft:oak_log[axis=y]" splits into the id and "axis=y"; block tags
        // (#...) and {nbt} parts, which the game's block argument accepts, are not read.
        String[] w = spec.split("[\\[\\]]");
        BlockState s = BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(w[0])).map(Block::defaultBlockState).orElse(null);
        for (String kv : w.length > 1 && s != null ? w[1].split(",") : new String[0]) {
            String[] p = kv.split("=", 2);
            Property<?> q = s.getProperties().stream().filter(x -> x.getName().equals(p[0])).findFirst().orElse(null);
            if (q == null || p.length < 2 || (s = with(s, q, p[1])) == null) return null;
            named.add(q);
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) { return p.getValue(value).map(v -> s.setValue(p, v)).orElse(null); }

    /** The game's own commands that jobs need as their input, in their plainest form. */
    static void gameCommands(CommandDispatcher<CommandSourceStack> d) {
        // Kills only the command's own entity, while the game's /kill also takes targets.
        d.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> { c.getSource().getEntityOrException().kill(c.getSource().getLevel()); return 1; }));
        // /tp x y z [yaw pitch] moves Dev, /tp NAME x y z moves that player, /tp NAME moves Dev to that player.
        d.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(c -> teleport(c.getSource(), c.getSource().getEntityOrException(), Vec3Argument.getVec3(c, "location"), null))
                        .then(Commands.argument("yaw", FloatArgumentType.floatArg()).then(Commands.argument("pitch", FloatArgumentType.floatArg())
                                .executes(c -> teleport(c.getSource(), c.getSource().getEntityOrException(), Vec3Argument.getVec3(c, "location"),
                                        new float[] {FloatArgumentType.getFloat(c, "yaw"), FloatArgumentType.getFloat(c, "pitch")})))))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(c -> {
                            ServerPlayer to = EntityArgument.getPlayer(c, "target");
                            var e = c.getSource().getEntityOrException();
                            e.teleportTo(to.level(), to.getX(), to.getY(), to.getZ(), Set.of(), to.getYRot(), to.getXRot(), true);
                            c.getSource().sendSuccess(() -> Component.literal("Teleported " + e.getName().getString() + " to " + to.getName().getString()), true);
                            return 1;
                        })
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(c -> teleport(c.getSource(), EntityArgument.getPlayer(c, "target"), Vec3Argument.getVec3(c, "location"), null)))));
        LiteralArgumentBuilder<CommandSourceStack> mode = Commands.literal("gamemode").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameType t : GameType.values())
            mode.then(Commands.literal(t.getName()).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                p.setGameMode(t);
                // The client learns its player's new game mode.
                if (p == dev) toClient(() -> Game.<Minecraft>client().localGameMode = t);
                c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + t.getName()), true);
                return 1;
            }));
        d.register(mode);
        // There is no replace, keep or destroy mode, which the game's /setblock has.
        d.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.argument("pos", Vec3Argument.vec3()).then(
                Commands.argument("block", StringArgumentType.greedyString()).executes(c -> {
                    BlockState block = state(StringArgumentType.getString(c, "block"), new ArrayList<>());
                    if (block == null) { c.getSource().sendFailure(Component.literal("Unknown block")); return 0; }
                    BlockPos at = BlockPos.containing(Vec3Argument.getVec3(c, "pos"));
                    c.getSource().getLevel().setBlock(at, block, 3);
                    c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + at.toShortString()), true);
                    return 1;
                }))));
        // /execute if block x y z BLOCK[prop=value,…]: whether that block is there with those property values; /execute if entity TARGETS: whether any is.
        d.register(Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.literal("if")
                .then(Commands.literal("block").then(Commands.argument("pos", Vec3Argument.vec3()).then(Commands.argument("block", StringArgumentType.greedyString())
                        .executes(c -> {
                            BlockState here = c.getSource().getLevel().getBlockState(BlockPos.containing(Vec3Argument.getVec3(c, "pos")));
                            List<Property<?>> named = new ArrayList<>();
                            BlockState want = state(StringArgumentType.getString(c, "block"), named);
                            if (want == null || !here.is(want.getBlock()) || !named.stream().allMatch(p -> here.getValue(p).equals(want.getValue(p)))) {
                                c.getSource().sendFailure(Component.literal("Test failed"));
                                return 0;
                            }
                            c.getSource().sendSuccess(() -> Component.literal("Test passed"), false);
                            return 1;
                        }))))
                .then(Commands.literal("entity").then(Commands.argument("targets", EntityArgument.entities()).executes(c -> {
                    int count = EntityArgument.getOptionalEntities(c, "targets").size();
                    if (count == 0) { c.getSource().sendFailure(Component.literal("Test failed")); return 0; }
                    c.getSource().sendSuccess(() -> Component.literal("Test passed, count: " + count), false);
                    return count;
                })))));
        // Only the whole data of a block prints, while the game's /data get also takes a path and
        // a scale, and entities and storage as sources.
        d.register(Commands.literal("data").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.literal("get")
                .then(Commands.literal("block").then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> {
                    BlockPos at = BlockPos.containing(Vec3Argument.getVec3(c, "pos"));
                    var be = c.getSource().getLevel().getBlockEntity(at);
                    if (be == null) { c.getSource().sendFailure(Component.literal("The block at " + at.toShortString() + " holds no data")); return 0; }
                    c.getSource().sendSuccess(() -> Component.literal("Block data at " + at.toShortString() + ": " + be.saveCustomOnly()), false);
                    return 1;
                })))));
        // The player is one name of a player online rather than a selector, and the item is a bare
        // id with no components, unlike the game's /give.
        d.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", StringArgumentType.word()).then(Commands.argument("item", StringArgumentType.greedyString()).executes(Game::give))));
        LiteralArgumentBuilder<CommandSourceStack> summon = Commands.literal("summon").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Each entity type registered when gameCommands runs gets its own literal, vanilla ones
        // without their namespace, and the position is required here, while the game's /summon
        // defaults it to the source's position.
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElseThrow();
            summon.then(Commands.literal(id.getNamespace().equals("minecraft") ? id.getPath() : id.toString()).then(Commands.argument("pos", Vec3Argument.vec3())
                    .executes(c -> summon(c, type, "{}")).then(Commands.argument("nbt", StringArgumentType.greedyString())
                    .executes(c -> summon(c, type, StringArgumentType.getString(c, "nbt"))))));
        }
        d.register(summon);
        d.register(Commands.literal("op").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("player", StringArgumentType.word()).executes(c -> {
                    // Only a player online can be made operator here, while the game's /op also
                    // takes profiles of players who are not online.
                    ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player"));
                    if (p == null) { c.getSource().sendFailure(Component.literal("No player was found")); return 0; }
                    c.getSource().getServer().getPlayerList().op(p.nameAndId());
                    c.getSource().sendSuccess(() -> Component.literal("Made " + p.getGameProfile().name() + " a server operator"), true);
                    return 1;
                })));
    }

    /** The entity at the position; of its data, the motion {Motion:[dx,dy,dz]} is read. */
    private static int summon(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, EntityType<?> type, String nbt) {
        // "{Motion:[0,0.5d,-1]}" sets a motion of (0, 0.5, -1) and "{}" matches with no motion;
        // forms such as 1e2 or 1., and every other tag, are refused.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\s*(?:Motion\\s*:\\s*\\[\\s*(-?\\d*\\.?\\d+)[dD]?\\s*,\\s*(-?\\d*\\.?\\d+)[dD]?\\s*,\\s*(-?\\d*\\.?\\d+)[dD]?\\s*]\\s*)?}").matcher(nbt);
        if (!m.matches()) { c.getSource().sendFailure(Component.literal("Only {Motion:[dx,dy,dz]} is read: " + nbt)); return 0; }
        Entity e = type.create(c.getSource().getLevel(), EntitySpawnReason.COMMAND);
        if (e == null) { c.getSource().sendFailure(Component.literal("Unable to summon entity")); return 0; }
        e.snapTo(Vec3Argument.getVec3(c, "pos"));
        if (m.group(1) != null) e.setDeltaMovement(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
        c.getSource().getLevel().addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned new ").append(e.getName()), true);
        return 1;
    }

    /** /give NAME ITEM [COUNT]: the item in stacks of at most its stack size, into the player's inventory (what doesn't fit drops at its feet). */
    private static int give(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c) {
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player"));
        String[] w = StringArgumentType.getString(c, "item").split("\\s+");
        Items.AIR.asItem(); // the game's items are registered at its bootstrap; the stand-in's when their class is first used
        var item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(w[0]));
        // "diamond 64" gives 64 and "diamond" gives 1; "x" or "10000" fails the four-digit match,
        // gives 0 and is refused below.
        int count = w.length > 1 && w[1].matches("\\d{1,4}") ? Integer.parseInt(w[1]) : w.length > 1 ? 0 : 1;
        if (p == null) { c.getSource().sendFailure(Component.literal("No player was found")); return 0; }
        if (item.isEmpty()) { c.getSource().sendFailure(Component.literal("Unknown item")); return 0; }
        if (count < 1 || w.length > 2) { c.getSource().sendFailure(Component.literal("The count must be a whole number from 1 to 9999")); return 0; }
        ItemStack one = new ItemStack(item.get());
        for (int left = count; left > 0; left -= one.getMaxStackSize()) {
            ItemStack stack = one.copyWithCount(Math.min(left, one.getMaxStackSize()));
            if (!p.getInventory().add(stack)) p.spawnAtLocation(p.level(), stack);
        }
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [").append(one.getHoverName()).append("] to " + p.getGameProfile().name()), true);
        return 1;
    }
}
