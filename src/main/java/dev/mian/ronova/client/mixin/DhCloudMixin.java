package dev.mian.ronova.client.mixin;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.DhCloudCache;
import dev.mian.ronova.client.fx.RiftVortex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the rift vortex is up, thin the Distant Horizons cloud volume out inside
 * the storm's holes (see {@link dev.mian.ronova.client.fx.RiftVortex}). Each cloud
 * box group in {@code boxGroupByOffset} gets its box list swapped for a pruned
 * copy, and {@code triggerBoxChange()} has the group rebuilt.
 *
 * Every 15th frame the groups are checked against the hole list. Groups no hole
 * touches go back to their original list. Groups are cached by identity, and a
 * cached group whose list was changed by someone else is dropped from the cache.
 *
 * New groups are cached nearest-the-storm first within a per-pass box budget, and
 * while holes are up any one group is rebuilt at most once a second.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.render.renderer.CloudRenderHandler", remap = false)
public abstract class DhCloudMixin {
    /**
     * preRender does real work on frames 0, 15, 30 and so on, because the counter is
     * post-incremented.
     */
    private static final int EVERY = 15;
    /** Minimum gap between rebuilding any one group while holes are up. */
    private static final long REBUILD_NS = 1_000_000_000L;
    /** Boxes cached per pass, dealt out nearest-the-storm first. */
    private static final int BUILD_BOXES = 6_000;

    private static Field ronova$groups;
    private static Method ronova$origin;
    private static Method ronova$trigger;
    private static Field ronova$min, ronova$max, ronova$x, ronova$z, ronova$color;
    /**
     * broken is set on the first reflective or runtime failure, and from then on every pass
     * returns at once.
     */
    private static boolean ronova$broken, ronova$logged;
    private static int ronova$frame;
    /** Groups currently carrying a pruned list — zero means nothing left to restore. */
    private static int ronova$modified;
    /** Identity of the handler the cached groups below belong to. */
    private static Object ronova$owner;

    private static final Map<Object, DhCloudCache> ronova$cache = new IdentityHashMap<>();

    @Inject(method = "preRender", at = @At("RETURN"), remap = false)
    private void ronova$dissolveClouds(CallbackInfo ci) {
        if (ronova$broken) return;
        // Cached groups belong to one handler. A new handler starts from an empty cache, and the
        // count is reset to match.
        if (ronova$owner != this) { ronova$owner = this; ronova$cache.clear(); ronova$modified = 0; }
        var holes = RiftVortex.cloudHoles();
        // With no holes and no pruned groups there is nothing to do. The frame counter does not
        // advance here.
        if (holes.length == 0 && ronova$modified == 0) return;
        if (ronova$frame++ % EVERY != 0) return;
        long t0 = System.nanoTime(); int groups=0, boxes=0, rebuilt=0;
        try {
            if (ronova$groups == null) { ronova$groups = getClass().getDeclaredField("boxGroupByOffset"); ronova$groups.setAccessible(true); }
            var pend = new ArrayList<Object>();
            // boxGroupByOffset is read as a 3-D array of groups, and each group is a List of
            // boxes.
            for (var plane : (Object[][][]) ronova$groups.get(this))
              for (var row : plane)
                for (Object g : row) {
                    if (g == null) continue;
                    groups++; boxes += ((List<?>) g).size();
                    var c = ronova$cache.get(g);
                    // Uncached groups are only built while holes exist. Without holes, an uncached
                    // group keeps its original list untouched.
                    if (c == null && holes.length > 0) { pend.add(g); continue; }
                    if (c != null) {
                        rebuilt += ronova$apply(g, c, holes, t0) ? 1 : 0;
                    }
                }
            // buildSome resolves the origin and x/z reflection handles that apply relies on. Cache
            // entries are only ever created there, so apply never runs before they exist.
            if (!pend.isEmpty()) rebuilt += ronova$buildSome(pend, holes, t0);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Groups already carrying a pruned list stay as they are from here on.
            ronova$broken = true;
            Ronova.LOGGER.warn("DH clouds under the rift vortex: {}", e.toString());
        }
        if (!ronova$logged && rebuilt > 0) { ronova$logged = true;
            Ronova.LOGGER.info("rift vortex: DH clouds {} groups, {} boxes, pass {} ms ({} rebuilt)", groups, boxes, (System.nanoTime()-t0)/1_000_000, rebuilt); }
    }

    /** One group's turn: work out the keep set, swap the list and trigger a rebuild if it changed. */
    private static boolean ronova$apply(Object g, DhCloudCache c, float[][] holes, long now) throws ReflectiveOperationException {
        var list = (List<Object>) g;
        // the list no longer matches what was last written into it: forget this group
        if (!ronova$intact(list, c)) { if (c.kept != null) ronova$modified--; ronova$cache.remove(g); return false; }
        // The colour is read from the first box every pass and written back onto the kept boxes
        // after the swap.
        if (!list.isEmpty()) c.color = ronova$color(list.get(0));
        BitSet keep=null;
        if (holes.length > 0) {
            var o=ronova$origin.invoke(g);
            float ox=(float)ronova$x.getDouble(o), oz=(float)ronova$z.getDouble(o); boolean near=false;
            for (float[] h:holes) {
                float hx=h[0]-ox, hz=h[1]-oz, r=h[2];
                // This is a square-versus-box overlap test in group-local xz: the hole's square of
                // half-side r against the group bounds.
                if (hx+r>c.x0 && hx-r<c.x1 && hz+r>c.z0 && hz-r<c.z1) near=true;
            }
            if (near) {
                int n=c.cx.length; keep=new BitSet(n);
                for (int i=0;i<n;i++){ float cut=0;
                    // q is the distance over the radius. s runs from 0 at q=0.55 to 1 at q=1, so
                    // the cut is the full h[3] within 0.55 r and 0 beyond r. For example, q=0.775
                    // gives s=0.5 and a cut of h[3]*0.5. The strongest hole wins.
                    for (float[] h:holes){ double q=Math.hypot(ox+c.cx[i]-h[0],oz+c.cz[i]-h[1])/h[2];
                        float s=(float)Math.min(1.0,Math.max(0.0,(q-0.55)/0.45));
                        cut=Math.max(cut,h[3]*(1f-s*s*(3f-2f*s))); }
                    // fixed per-box noise decides which boxes dissolve at this cut
                    int hh=i*-1640531535; if (cut<=0 || ((hh>>>8 & 0xffff)/65536f)>=cut) keep.set(i); }
                // Keeping every box is treated the same as the original list, so it causes no
                // rebuild.
                if (keep.cardinality()==n) keep=null;
            }
        }
        boolean same = (keep==null) ? c.kept==null
            : keep.equals(c.kept);
        // The rate limit applies only while holes are up. Restoring after the holes are gone
        // happens on the next pass.
        if (same || (holes.length>0 && now-c.rebuiltNs<REBUILD_NS)) return false;
        var color=c.color; boolean hadKeep=c.kept!=null;
        // The list is always rebuilt from orig, never from the current list, so successive prunes
        // do not compound.
        list.clear(); if (keep==null) list.addAll(c.orig); else for(int i=keep.nextSetBit(0);i>=0;i=keep.nextSetBit(i+1)) list.add(c.orig.get(i));
        if (color!=null) for (var b:list) ronova$color.set(b,color);
        // The pruned-group count goes +1 on going pruned, -1 on going back to the original, and
        // stays the same for pruned to pruned.
        c.kept=keep; c.rebuiltNs=now; ronova$modified += (keep==null?0:1)-(hadKeep?1:0); ronova$trigger(g); return true;
    }

    /** Whether the group's list still matches what was last written into it. */
    private static boolean ronova$intact(List<Object> list, DhCloudCache c) {
        // Only the size and the identities of the first and last boxes are compared.
        if (c.kept == null) return list.size()==c.orig.size() && (list.isEmpty() || (list.get(0)==c.orig.get(0) && list.get(list.size()-1)==c.orig.get(c.orig.size()-1)));
        int card=c.kept.cardinality();
        // The expected ends are orig at the first and last kept indices. A keep set of zero
        // cardinality expects an empty list.
        return list.size()==card && (card==0 || (list.get(0)==c.orig.get(c.kept.nextSetBit(0)) && list.get(card-1)==c.orig.get(c.kept.previousSetBit(c.orig.size()-1))));
    }

    private static Object ronova$color(Object box) throws ReflectiveOperationException {
        if (ronova$color == null) {
            // The field is resolved once, from the first box class seen, and reused for every
            // group.
            ronova$color = box.getClass().getField("color");
        }
        return ronova$color.get(box);
    }

    private static DhCloudCache ronova$build(List<Object> list) throws ReflectiveOperationException {
        var first = list.get(0);
        if (ronova$min == null) { ronova$min = first.getClass().getField("minPos"); ronova$max = first.getClass().getField("maxPos"); }
        // This copy stays intact when apply clears and refills the group's own list.
        var c = new DhCloudCache(); c.orig = new ArrayList<>(list);
        int n = list.size(); c.cx=new float[n]; c.cz=new float[n];
        // The bounds start inverted so that the first box sets both ends.
        c.x0=c.z0=Float.MAX_VALUE; c.x1=c.z1=-Float.MAX_VALUE;
        for (int i=0; i<n; i++) {
            var b=list.get(i); var mn=ronova$min.get(b); var mx=ronova$max.get(b);
            float ax=(float)ronova$x.getDouble(mn), bx=(float)ronova$x.getDouble(mx);
            float az=(float)ronova$z.getDouble(mn), bz=(float)ronova$z.getDouble(mx);
            // Centres are kept without the origin; apply adds ox/oz before measuring the distance
            // to a hole.
            c.cx[i] = (ax+bx)*.5f; c.cz[i] = (az+bz)*.5f;
            c.x0=Math.min(c.x0,ax); c.x1=Math.max(c.x1,bx); c.z0=Math.min(c.z0,az); c.z1=Math.max(c.z1,bz); } return c;
    }

    private static void ronova$trigger(Object g) throws ReflectiveOperationException {
        if (ronova$trigger == null) ronova$trigger = g.getClass().getMethod("triggerBoxChange");
        ronova$trigger.invoke(g);
    }

    /** Deal this pass's budget out nearest-the-storm first. */
    private static int ronova$buildSome(List<Object> pend, float[][] holes, long now) throws ReflectiveOperationException {
        var sample = pend.get(0);
        if (ronova$origin == null) ronova$origin = sample.getClass().getMethod("getOriginBlockPos");
        // The indices are boxed so that Arrays.sort can take the distance comparator.
        double[] dist = new double[pend.size()]; Integer[] o = new Integer[pend.size()];
        for (int i=0;i<pend.size();i++){ var p=ronova$origin.invoke(pend.get(i)); if (ronova$x==null){ ronova$x=p.getClass().getField("x"); ronova$z=p.getClass().getField("z"); }
            double x=ronova$x.getDouble(p), z=ronova$z.getDouble(p); double bd=Double.MAX_VALUE;
            // This is the distance from the group origin to the nearest hole centre.
            for (float[] h:holes) bd=Math.min(bd,Math.hypot(x-h[0],z-h[1])); dist[i]=bd; o[i]=i; }
        Arrays.sort(o, (a,b)->Double.compare(dist[a],dist[b]));
        int budget=BUILD_BOXES, did=0;
        // Empty lists are skipped: build reads list.get(0) and would throw on them, and they stay
        // uncached.
        for (int i:o){ var payload=(List<Object>) pend.get(i); if (payload.isEmpty()) continue;
            // The budget is checked before subtracting, so the last group taken can overshoot.
            // With groups of 4,000 boxes, two are built, 8,000 in all.
            if (budget<=0) break; budget-=payload.size();
            // rebuiltNs starts at 0, so the first write to a new entry is never held back by the
            // rate limit.
            var c=ronova$build(payload); ronova$cache.put(payload,c); if (ronova$apply(payload,c,holes,now)) did++; }
        return did;
    }
}
