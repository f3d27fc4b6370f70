package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Wraps a vertex consumer and rewrites vertex colors. By default RGB is
 *  scaled by alpha times the strength k and written fully opaque; in alphaOnly
 *  mode the RGB is passed through and only the alpha is reshaped. */
final class PremulConsumer implements VertexConsumer {
    private final VertexConsumer d;
    private final boolean alphaOnly;
    private final float k;
    private float far;
    /**
     * Distance of the last vertex, read by the next setColor, so colour must be set after
     * addVertex.
     */
    private float dist;
    // Set by the body passes; enables alpha reshaping in alphaOnly mode and the
    // distance boost in the default mode.
    static boolean body;

    PremulConsumer(VertexConsumer d) {
        // A plain premultiply with strength 1.
        this(d, false, 1f);
    }

    /** alphaOnly: leave the RGB untouched and only reshape the alpha with k
     *  (the alpha is passed through unchanged unless body is set). */
    PremulConsumer(VertexConsumer d, boolean alphaOnly, float k) {
        this.d = d;
        this.alphaOnly = alphaOnly;
        this.k = k;
    }

    /** Raises the color strength with vertex distance, per block (body passes only). */
    PremulConsumer farBoost(float perBlock) {
        this.far = perBlock;
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        dist = far > 0f ? (float) Math.sqrt(x * x + y * y + z * z) : 0f;
        d.addVertex(x, y, z);
        // Returning the wrapper keeps the rest of a chained vertex call going through setColor
        // here. The pass-through methods below do the same.
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (alphaOnly && !body) {
            d.setColor(r, g, b, a);
            return this;
        }
        if (alphaOnly) {
            // k >= 1 pushes alpha up as 1-(1-a)^k; k < 1 scales it down.
            float fa = a / 255f;
            // Example with a = 0.5: k = 2 gives 1 - 0.5² = 0.75, and k = 0.5 gives 0.25.
            float na = k >= 1f ? 1f - (float) Math.pow(1f - fa, k) : fa * k;
            d.setColor(r, g, b, Math.round(Math.min(1f, na) * 255f));
            return this;
        }
        // Premultiply RGB by alpha * k and write full alpha; with farBoost on a
        // body pass the factor grows with distance (exponent capped at 3).
        float s = Math.min(1f, a / 255f * k);
        // With perBlock 0.1, a vertex 10 blocks away uses exponent 2, so s = 0.5 becomes 0.75.
        // From 20 blocks on, the exponent stays at 3.
        if (far > 0f && body) s = 1f - (float) Math.pow(1f - s, Math.min(3f, 1f + far * dist));
        d.setColor(Math.min(255, Math.round(r * s)), Math.min(255, Math.round(g * s)),
                Math.min(255, Math.round(b * s)), 255);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        // The unsigned shift keeps the alpha byte from sign-extending.
        int a = (argb >>> 24), r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return setColor(r, g, b, a);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        d.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        d.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        d.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        d.setUv3(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        d.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float w) {
        d.setLineWidth(w);
        return this;
    }
}
