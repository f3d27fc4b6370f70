package dev.mian.ronova.client;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Дев-хуки клиента: точка, через которую клиентский код обращается к
 * дев-функциям, не зная их классов. По умолчанию всё no-op; реальная
 * реализация ставится через {@link #install}.
 */
public class DevHooks {

    /**
     * The default is a plain instance whose queries answer false, null or the input unchanged.
     * get() returns null only if install was given null.
     */
    private static DevHooks hooks = new DevHooks();

    /**
     * Protected, so only subclasses can build a replacement to install.
     */
    protected DevHooks() {}

    public static DevHooks get() {
        return hooks;
    }

    /**
     * Replaces the hooks for every caller of get(); a subclass overrides only what it needs.
     */
    public static void install(DevHooks h) {
        hooks = h;
    }

    /** Кадровый тик. No-op по умолчанию. */
    public void frame() {}

    /** ЛКМ удерживается. */
    public boolean holdLmb() {
        return false;
    }

    /** Идёт запись. */
    public boolean recording() {
        return false;
    }

    /** Активна кат-сцена — {@link #cinePosition}/{@link #cineRotation} действуют. */
    public boolean cineActive() {
        return false;
    }

    /** Позиция камеры кат-сцены (null — штатная логика). */
    public @Nullable Vec3 cinePosition() {
        return null;
    }

    /** Угол камеры кат-сцены {@code {yRot, xRot}} (null — штатный). */
    public float @Nullable[] cineRotation(Vec3 at, float partialTicks) {
        return null;
    }

    /** FOV камеры кат-сцены, иначе входящий {@code fov}. */
    public float cineFov(float fov) {
        return fov;
    }

    public boolean titleOverHud() {
        return false;
    }

    /** Обёртка над рендером для замера времени; по умолчанию возвращает рендер как есть. */
    public SubmitNodeCollector.CustomGeometryRenderer timed(SubmitNodeCollector.CustomGeometryRenderer r) {
        // Identity by default: no timing wrapper, and the same renderer object comes back.
        return r;
    }

    /** Отметка перф-события по имени. */
    public void perfEvent(String what) {}

    /** Включён ли дев-флаг с этим именем. */
    public boolean flag(String name) {
        return false;
    }

    /** Дев-флаг с самосбросом: вернул true и погас. */
    public boolean take(String name) {
        return false;
    }

    /** Дев-значение по имени, или null. */
    public @Nullable String read(String name) {
        return null;
    }

    /** Записать дев-заметку по имени. */
    public void note(String name, String text) {}
}
