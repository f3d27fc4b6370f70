// Stand-in for Minecraft's PoseStack: a stack of joml pose/normal matrices with real transforms.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final ArrayDeque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
        /**
         * Always normalized here; Minecraft skips that while only uniform scales have touched the
         * normal matrix.
         */
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) { return normal.transform(out.set(x, y, z)).normalize(); }
        public Vector3f transformNormal(Vector3f v, Vector3f out) { return transformNormal(v.x, v.y, v.z, out); }
    }

    public Pose last() { return stack.getLast(); }
    public void pushPose() { stack.addLast(last().copy()); }
    /**
     * Popping the base pose is ignored here, which Minecraft does not do.
     */
    public void popPose() { if (stack.size() > 1) stack.removeLast(); }
    public boolean isEmpty() { return stack.size() == 1; }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void translate(Vector3f v) { translate(v.x, v.y, v.z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0 || y < 0 || z < 0) p.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else p.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void mulPose(Quaternionf q) { last().pose.rotate(q); last().normal.rotate(q); }
    public void rotate(Quaternionf q) { mulPose(q); }
    public void rotateDegrees(Axis axis, float degrees) { mulPose(axis.rotationDegrees(degrees)); }
    public void rotateAround(Quaternionf q, float x, float y, float z) { last().pose.rotateAround(q, x, y, z); last().normal.rotate(q); }

    public void mulPose(Matrix4f m) {
        last().pose.mul(m);
        last().normal.mul(new Matrix3f(m).invert().transpose());
    }
}
