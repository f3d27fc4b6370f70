package dev.mian.ronova.client.stage;

/** Общее состояние сцены/тайтла. */
public final class StageState {

    /**
     * Static holder only; never instantiated.
     */
    private StageState() {
    }

    /** Рисовать тайтл поверх HUD. */
    public static boolean titleOverHud;

    // --- камера сцены ---
    public static float yaw = 180.0F;
    public static float pitch = 0.0F;
    /**
     * Scrolling keeps zoom in 0.2–8, but direct assignment is not clamped.
     */
    public static float zoom = 1.0F;
    /**
     * Added to the model's vertical translation when drawn.
     */
    public static float offsetY = 0.0F; // смещение персонажа по Y
    /**
     * Only the low 24 bits are drawn; alpha is always forced opaque.
     */
    public static int background = 0x2B2B2B;
    public static boolean caption = true;

    // --- тайтл ---
    public static boolean titleSeen;   // уже показывали тайтл этим запуском

    // --- переход на мир ---
    public static String pendingWorld; // открыть этот мир по готовности
    public static boolean openScreenOnJoin; // при входе в мир открыть сцену
    public static boolean openScreenPending;
    public static boolean closeScreenPending;

    // --- снимки ---
    public static String pendingShot;
    public static int shotDelay;

    // --- рывок и авто-вращение ---
    public static double pushX, pushY, pushZ; // вектор рывка
    public static int pushTicks;
    public static float orbitRate;            // скорость авто-вращения
    public static int orbitTicks;

    // --- запись кадров подряд ---
    public static String recName;            // имя записи
    public static int recFrames;             // всего кадров
    /**
     * Default 1 records on every tick.
     */
    public static int recEvery = 1;          // кадр каждые N тиков
    public static int recIndex;              // следующий кадр
    public static int recTick;               // счётчик тиков с интервалом
}
