/*
 * Registers the client-side command /ronovaperf through Fabric's command callback. The tree is
 * only added when that event fires, so register() must run before then. "start" and "stop" open
 * and close the performance log. "mode old" and "mode new" flip the static PerfMode.opt flag and
 * write a MODE marker into the log. Each branch replies in chat and returns 1 as its success
 * count. Bare "/ronovaperf" or "/ronovaperf mode" has no executes handler, so Brigadier rejects
 * them as incomplete.
 */
package dev.mian.ronova.fabric;

import dev.mian.ronova.client.PerfLog;
import dev.mian.ronova.client.PerfMode;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.network.chat.Component;

/**
 * {@code /ronovaperf} — клиентская команда Fabric API: {@code start}, {@code mode old|new}, {@code stop}.
 */
public final class FabricPerfCommand {

    /**
     * Only static registration is offered; no instances are made.
     */
    private FabricPerfCommand() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(
                ClientCommands.literal("ronovaperf")
                        .then(ClientCommands.literal("start").executes(ctx -> {
                            PerfLog.startLog();
                            ctx.getSource().sendFeedback(
                                    Component.literal("ronova perf: запись → ronova_perf.log"));
                            return 1;
                        }))
                        .then(ClientCommands.literal("mode")
                                .then(ClientCommands.literal("old").executes(ctx -> {
                                    // The flag is switched before the marker is logged, so the
                                    // MODE:old event already reflects the new setting.
                                    PerfMode.opt = false;
                                    PerfLog.event("MODE:old");
                                    ctx.getSource().sendFeedback(
                                            Component.literal("ronova perf: режим ДО (оптимизации выключены)"));
                                    return 1;
                                }))
                                .then(ClientCommands.literal("new").executes(ctx -> {
                                    // This mirrors the "old" branch with the flag set to true and
                                    // a MODE:new marker.
                                    PerfMode.opt = true;
                                    PerfLog.event("MODE:new");
                                    ctx.getSource().sendFeedback(
                                            Component.literal("ronova perf: режим ПОСЛЕ (оптимизации включены)"));
                                    return 1;
                                })))
                        .then(ClientCommands.literal("stop").executes(ctx -> {
                            // Stop only closes the log; PerfMode.opt keeps whatever value was last
                            // set.
                            PerfLog.stopLog();
                            ctx.getSource().sendFeedback(
                                    Component.literal("ronova perf: остановлено"));
                            return 1;
                        }))));
    }
}
