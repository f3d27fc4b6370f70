// Stand-in for Minecraft's Vec3Argument: three coordinates, each absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    public record Coordinates(double x, boolean rx, double y, boolean ry, double z, boolean rz) {
        public Vec3 getPosition(CommandSourceStack s) {
            Vec3 p = s.getPosition();
            return new Vec3(rx ? p.x + x : x, ry ? p.y + y : y, rz ? p.z + z : z);
        }
    }

    public static Vec3Argument vec3() { return new Vec3Argument(); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).getPosition(ctx.getSource());
    }

    @Override public Coordinates parse(StringReader r) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) r.expect(' ');
            rel[i] = r.canRead() && r.peek() == '~';
            if (rel[i]) r.skip();
            // Whole numbers stay as typed here, where Minecraft centres integer x and z by adding
            // 0.5, and caret local coordinates are not read.
            v[i] = rel[i] && (!r.canRead() || r.peek() == ' ') ? 0 : r.readDouble();
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
