/*
 * Builds the frame that carries body-part coordinates into whole-model space for one avatar. The
 * whole-model rotation from fall-flying or swimming, plus any swim offset, is combined with the
 * body part's own rotation and position. The result is returned as matrices with their transposes
 * and translations, together with the leg's z offset. When nothing is rotated or moved, one shared
 * identity frame is returned.
 */
package dev.mian.ronova.client.look;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public record BodyFrame(Matrix3f a, Matrix3f at, Vector3f c,
                        Matrix3f q, Matrix3f qt, Vector3f u0,
                        float legZ) {

    /**
     * Pivot for the whole-model rotation: the translation below is built so that this point stays
     * fixed.
     */
    private static final Vector3f T_MODEL = new Vector3f(0f, -24.016f, 0f);
    /**
     * Shared by every unmoved avatar, so callers must not mutate its matrices.
     */
    private static final BodyFrame IDENTITY = new BodyFrame(
            new Matrix3f(), new Matrix3f(), new Vector3f(),
            new Matrix3f(), new Matrix3f(), new Vector3f(), 0f);

    public static BodyFrame of(AvatarRenderState s, ModelPart body, ModelPart leg) {
        Matrix3f p = new Matrix3f();
        Vector3f o = new Vector3f();
        boolean rotated = false;

        if (s.isFallFlying) {
            float sc = s.fallFlyingScale();
            if (!s.isAutoSpinAttack) p.rotateX((float) Math.toRadians(sc * (-90f - s.xRot)));
            if (s.shouldApplyFlyingYRot) p.rotateY(s.flyingYRot);
            rotated = true;
        } else if (s.swimAmount > 0f) {
            float tt = s.isInWater ? (-90f - s.xRot) : -90f;
            p.rotateX((float) Math.toRadians(s.swimAmount * tt));
            if (s.isVisuallySwimming) o.set(0f, -16f, 4.8f);
            rotated = true;
        }

        boolean bodyMoved = body.x != 0f || body.y != 0f || body.z != 0f
                || body.xRot != 0f || body.yRot != 0f || body.zRot != 0f;
        // Every angle and offset checked is zero here, so the frame would be identity anyway.
        if (!rotated && !bodyMoved && leg.z == 0f) return IDENTITY;

        Matrix3f FLIP = new Matrix3f().scaling(-1f, -1f, 1f);
        // Conjugating by the x/y flip negates rotations about x and y: for example, p =
        // rotateX(0.5) gives R = rotateX(-0.5).
        Matrix3f R = new Matrix3f(FLIP).mul(p).mul(FLIP);

        Vector3f t = new Vector3f(o);
        p.transform(t);
        FLIP.transform(t);
        Vector3f our = new Vector3f(T_MODEL);
        R.transform(our);
        // our = R·T − T + (flipped p·o), so R applied about T_MODEL plus the swim offset.
        our.add(t).sub(T_MODEL);

        // The body part's rotation in Z, Y, X order.
        Matrix3f B = new Matrix3f().rotationZYX(body.zRot, body.yRot, body.xRot);
        Matrix3f mR = new Matrix3f(R).mul(B);
        Vector3f mT = new Vector3f(body.x, body.y, body.z);
        R.transform(mT);
        mT.add(our);

        // a and c map body-part space to model space; q and u0 carry only the whole-model motion.
        return new BodyFrame(mR, new Matrix3f(mR).transpose(), mT,
                R, new Matrix3f(R).transpose(), our, leg.z);
    }
}
