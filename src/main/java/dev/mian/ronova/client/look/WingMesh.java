package dev.mian.ronova.client.look;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

/**
 * Quad meshes loaded from JSON resources (pins, wings, veil, dress). Each
 * named group holds 8 floats per vertex and 4 vertex indices per quad.
 * Meshes are authored for the right side; {@code mirror} flips x for the
 * left side.
 */
public final class WingMesh {

	/** One vertex group: vertices [x,y,z,u,v,nx,ny,nz], quads = vertex indices. */
	public record Group(float[] v, int[] q) {
		/**
		 * Trailing floats short of a full vertex are ignored.
		 */
		int vertexCount() {
			return v.length / 8;
		}
	}

	/**
	 * Insertion order follows the JSON, so describe() lists groups in file order.
	 */
	private final Map<String, Group> groups = new LinkedHashMap<>();

	private WingMesh(JsonObject json) {
		for (String name : json.keySet()) {
			if (!json.get(name).isJsonObject()) {
				continue;
			}
			JsonObject g = json.getAsJsonObject(name);
			if (!g.has("v")) {
				continue;
			}
			// A group that has "v" but no "q" makes the constructor throw, and the whole load
			// fails.
			groups.put(name, new Group(floats(g.getAsJsonArray("v")), ints(g.getAsJsonArray("q"))));
		}
	}

	/**
	 * Each cache is filled on its first call and then kept for the life of the class.
	 */
	private static WingMesh pins;
	private static WingMesh customWings;
	private static WingMesh customVeil;
	private static WingMesh customDress;
	private static final float SOFT_GAIN = 0.8f;
	private static final float SHADER_ALPHA = 0.55f;
	private int[] guiColors;
	private int[] shaderColors;

	/** Pin mesh, loaded on first use. */
	public static WingMesh pins() {
		if (pins == null) {
			pins = load("/assets/ronova/meshes/custom_pin_mesh.json");
		}
		return pins;
	}

	/** Custom wing mesh, loaded on first use. */
	public static WingMesh customWings() {
		if (customWings == null) {
			customWings = load("/assets/ronova/meshes/custom_wing_mesh.json");
		}
		return customWings;
	}

	public static WingMesh customVeil() {
		if (customVeil == null) {
			customVeil = load("/assets/ronova/meshes/custom_veil.json");
		}
		return customVeil;
	}

	public static WingMesh customDress() {
		if (customDress == null) {
			customDress = load("/assets/ronova/meshes/custom_dress.json");
		}
		return customDress;
	}

	private static WingMesh load(String path) {
		try (InputStream in = WingMesh.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalStateException("missing " + path);
			}
			WingMesh m = new WingMesh(
					JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
			Ronova.LOGGER.info("mesh loaded {}: {}", path, m.describe());
			return m;
		} catch (Exception e) {
			// Every failure, including the missing resource above, surfaces as an
			// IllegalStateException naming the path. The cache field stays null, so the next call
			// tries again.
			throw new IllegalStateException("cannot load mesh " + path, e);
		}
	}

	private String describe() {
		StringBuilder sb = new StringBuilder();
		groups.forEach((k, g) -> sb.append(k).append('=').append(g.vertexCount()).append("v/")
				.append(g.q.length / 4).append("q "));
		return sb.toString().trim();
	}

	public Group group(String name) {
		return groups.get(name);
	}

	/**
	 * Renders one group; {@code mirror} flips x and reverses quad winding so
	 * faces stay outward-facing.
	 */
	public void render(String name, PoseStack.Pose pose, VertexConsumer buf, int light, int overlay, int color,
			boolean mirror) {
		Group g = groups.get(name);
		if (g == null) {
			return;
		}
		float[] v = g.v;
		int[] q = g.q;
		float sx = mirror ? -1f : 1f;
		for (int i = 0; i < q.length; i += 4) {
			// mirroring the position flips the quad to inward winding:
			// emit reversed so culling keeps the outside face
			if (mirror) {
				vertex(v, q[i + 3], pose, buf, light, overlay, color, sx);
				vertex(v, q[i + 2], pose, buf, light, overlay, color, sx);
				vertex(v, q[i + 1], pose, buf, light, overlay, color, sx);
				vertex(v, q[i], pose, buf, light, overlay, color, sx);
			} else {
				vertex(v, q[i], pose, buf, light, overlay, color, sx);
				vertex(v, q[i + 1], pose, buf, light, overlay, color, sx);
				vertex(v, q[i + 2], pose, buf, light, overlay, color, sx);
				vertex(v, q[i + 3], pose, buf, light, overlay, color, sx);
			}
		}
	}

	/**
	 * Draws the "aura" group with a time-animated colour field, full bright.
	 * {@code dim} (0..1) scales its brightness.
	 */
	public void renderAuraSoft(PoseStack.Pose pose, VertexConsumer buf, float sec, boolean mirror, float dim, boolean bothSides) {
		renderAuraSoft(pose, buf, sec, mirror, dim, bothSides, false);
	}

	/** {@code gui}: uses colours that carry the strength in alpha instead of
	 * the opaque ones; outside {@link LookKey#inGui} that alpha is scaled down
	 * further. */
	public void renderAuraSoft(PoseStack.Pose pose, VertexConsumer buf, float sec, boolean mirror, float dim, boolean bothSides, boolean gui) {
		Group g = groups.get("aura");
		if (g == null) {
			return;
		}
		float[] v = g.v;
		int[] q = g.q;
		float sx = mirror ? -1f : 1f;
		final int n = v.length / 8;
		// the per-vertex angle only depends on the static vertices: computed
		// once per mesh size
		if (northColors == null || northColors.length != n) {
			northColors = new int[n];
			northT = new float[n];
			for (int idx = 0; idx < n; idx++) {
				int o = idx * 8;
				// angle of the (x-mirrored) vertex around the ray centre, 0..1
				double dx = -v[o] - RAY_CX;
				double dy = v[o + 1] - RAY_CY;
				// atan2 gives -π..π, and shifting then dividing maps it to 0..1. Example:
				// x=-1.5625, y=-0.5 gives dx=1, dy=0, angle 0, t=0.5.
				northT[idx] = (float) ((Math.atan2(dy, dx) + Math.PI) / (2.0 * Math.PI));
			}
			// NaN never equals any sec, so resetting northSec forces the colour pass to run after
			// the angle table is rebuilt.
			northSec = Float.NaN;
		}
		int[] col = northColors;
		if (guiColors == null || guiColors.length != n) {
			guiColors = new int[n];
			// Same NaN reset: a freshly allocated guiColors array must be filled before it is
			// read.
			northSec = Float.NaN;
		}
		// colours are recomputed only when time or dim change
		if (sec != northSec || dim != northDim) {
			northSec = sec;
			northDim = dim;
			for (int idx = 0; idx < n; idx++) {
				// Aura vertices get one constant normal below, which leaves this slot free for the
				// gradient.
				float f = v[idx * 8 + 5]; // per-vertex gradient value, stored in the nx slot
				float t = northT[idx];
				float k = 1f - f;
				// rays: two moving sine bands around the centre
				float ray = 0.75f + 0.25f * (0.5f + 0.5f * (float) Math.sin(t * 6.283f * 7f + sec * 2.2f))
						* (0.5f + 0.5f * (float) Math.sin(t * 6.283f * 3f - sec * 1.1f + f * 1.5f));
				float a = SOFT_GAIN * ray * dim;
				float ws;
				ws = 0.5f + 0.5f * (float) Math.sin(t * 6.283f * 2f + sec * 0.8f + f * 2f);
				float w = ws * ws * (3f - 2f * ws); // smoothstep: soft drift bands
				// blend between two gradients along f
				float ra = 1f, ga = 0.06f + 0.24000001f * f, ba = 0.16f + -0.12f * f;
				float rb = 1f, gb = 0.8f + 0.14999998f * f, bb2 = 0.2f + 0.24999999f * f;
				float r = ra + (rb - ra) * w, gg = ga + (gb - ga) * w, bb = ba + (bb2 - ba) * w;
				// The opaque colours carry strength as darkening: each channel is scaled by a and
				// clamped to 255, and alpha is always 0xFF.
				int ri = (int) (255f * Math.min(1f, r * a));
				int gi = (int) (255f * Math.min(1f, gg * a));
				int bi = (int) (255f * Math.min(1f, bb * a));
				col[idx] = 0xFF000000 | (ri << 16) | (gi << 8) | bi;
				// gui variant: full colour, strength carried in alpha
				int ai = (int) (255f * Math.min(1f, a / SOFT_GAIN));
				guiColors[idx] = (ai << 24) | ((int) (255f * r) << 16) | ((int) (255f * gg) << 8) | (int) (255f * bb);
			}
		}
		if (gui) {
			col = guiColors;
			if (!LookKey.inGui) {
				if (shaderColors == null || shaderColors.length != n) {
					shaderColors = new int[n];
				}
				for (int idx = 0; idx < n; idx++) {
					int c = guiColors[idx];
					// Only alpha is scaled, e.g. 255 becomes 140. & binds before |, so rgb passes
					// through unchanged.
					shaderColors[idx] = (int) ((c >>> 24) * SHADER_ALPHA) << 24 | c & 0xFFFFFF;
				}
				col = shaderColors;
			}
		}
		// With bothSides each quad is emitted a second time in reverse order, so one face survives
		// culling from either side.
		int[] order = bothSides ? new int[] { 0, 1, 2, 3, 3, 2, 1, 0 } : new int[] { 0, 1, 2, 3 };
		// one constant downward normal for the whole sheet
		Vector3f nrm = pose.transformNormal(0f, -1f, 0f, AURA_NORMAL);
		float nx = nrm.x, ny = nrm.y, nz = nrm.z;
		int overlay = OverlayTexture.NO_OVERLAY;
		for (int i = 0; i < q.length; i += 4) {
			for (int k = 0; k < order.length; k++) {
				int idx = q[i + order[k]];
				int o = idx * 8;
				buf.addVertex(pose, v[o] * sx, v[o + 1], v[o + 2])
						.setColor(col[idx])
						.setUv(v[o + 3], v[o + 4])
						.setOverlay(overlay)
						.setLight(net.minecraft.client.renderer.LightTexture.FULL_BRIGHT)
						.setNormal(nx, ny, nz);
			}
		}
	}

	private static final Vector3f AURA_NORMAL = new Vector3f();

	private int[] northColors;
	private float[] northT;
	private float northSec = Float.NaN;
	private float northDim;

	// centre for the per-vertex ray angle
	private static final double RAY_CX = 0.5625, RAY_CY = -0.5;

	/**
	 * Mirroring negates both position x and normal x, so lighting matches the flipped side.
	 */
	private static void vertex(float[] v, int idx, PoseStack.Pose pose, VertexConsumer buf, int light, int overlay,
			int color, float sx) {
		int o = idx * 8;
		buf.addVertex(pose, v[o] * sx, v[o + 1], v[o + 2])
				.setColor(color).setUv(v[o + 3], v[o + 4]).setOverlay(overlay).setLight(light)
				.setNormal(pose, v[o + 5] * sx, v[o + 6], v[o + 7]);
	}

	private static float[] floats(JsonArray a) {
		float[] out = new float[a.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = a.get(i).getAsFloat();
		}
		return out;
	}

	private static int[] ints(JsonArray a) {
		int[] out = new int[a.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = a.get(i).getAsInt();
		}
		return out;
	}
}
