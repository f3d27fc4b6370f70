// Stand-in for Minecraft's VertexConsumer: the vertex sink; defaults route the pose/float forms to the core setters.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Unlike Minecraft's VertexConsumer, this stub has no default that writes a whole vertex
 * (position, colour, UV, overlay, light and normal) in one call, and no putBulkData.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setUv3(float u, float v);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setLineWidth(float w);

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }
    default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >>> 16 & 0xFFFF); }
    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >>> 16 & 0xFFFF); }
    default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
        Vector3f v = m.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }
    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f v) { return addVertex(pose, v.x, v.y, v.z); }
    default VertexConsumer addVertex(Vector3f v) { return addVertex(v.x, v.y, v.z); }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }
    default VertexConsumer setNormal(PoseStack.Pose pose, Vector3f n) { return setNormal(pose, n.x, n.y, n.z); }
}
