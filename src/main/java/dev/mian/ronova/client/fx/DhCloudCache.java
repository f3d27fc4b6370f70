package dev.mian.ronova.client.fx;

import java.util.BitSet;
import java.util.List;

/**
 * One group's cloud: {@code orig} holds the original box list, {@code cx/cz} each
 * box's xz centre and {@code x0..z1} the xz bounds, all relative to the group
 * origin. {@code kept} is the keep set last written (null = original list),
 * {@code color} the group's box colour and {@code rebuiltNs} the last rebuild time.
 * Kept for {@link dev.mian.ronova.client.mixin.DhCloudMixin} outside the mixin package, where Mixin lets no class but
 * a mixin load.
 */
public final class DhCloudCache {
    public List<Object> orig;
    public float[] cx, cz;
    public float x0, x1, z0, z1;
    public BitSet kept;
    public Object color;
    public long rebuiltNs;
}
