// Stand-in for Minecraft's Camera: follows an entity's eye; position, rotation, basis vectors and FOV.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot, fov = 70f;
    private Entity entity;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1), up = new Vector3f(0, 1, 0), left = new Vector3f(-1, 0, 0);

    /** Places the camera at the entity's eye (done each frame), then computes the FOV. */
    public void update(Entity e, float delta) {
        entity = e;
        alignWithEntity(delta);
        fov = calculateFov(delta);
    }

    /** At the eye in first person; out of it, 4 blocks behind the eye (turned round to face it from the front). */
    public void alignWithEntity(float delta) {
        if (entity == null) return;
        CameraType type = Minecraft.getInstance().options.getCameraType();
        setRotation(entity.getYRot() + (type.isMirrored() ? 180f : 0f), type.isMirrored() ? -entity.getXRot() : entity.getXRot());
        Vec3 eye = entity.getEyePosition(delta);
        setPosition(type.isFirstPerson() ? eye : eye.subtract(forwards.x() * 4.0, forwards.y() * 4.0, forwards.z() * 4.0));
    }

    public float calculateFov(float delta) { return Minecraft.getInstance().options.fov().get(); }

    protected void setPosition(Vec3 pos) { position = pos; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot; this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
        rotation.transform(forwards.set(0, 0, -1));
        rotation.transform(up.set(0, 1, 0));
        rotation.transform(left.set(-1, 0, 0));
    }

    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3fc forwardVector() { return forwards; }
    public Vector3fc upVector() { return up; }
    public Vector3fc leftVector() { return left; }
    public float getFov() { return fov; }
    public Entity entity() { return entity; }
}
