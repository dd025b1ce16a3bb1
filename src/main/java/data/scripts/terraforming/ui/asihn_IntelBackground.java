/*
 * Draws a tinted background plate and an animated particle layer behind an intel panel: advance
 * steps the simulation and renderBelow draws it, with a timed fallback step when advance has not
 * run recently. Particles live in one static pool shared by every instance, so switching panels
 * continues the same animation, and the pool is refilled only when the panel size changes or a
 * mode switch clears it. A mode button cycles through falling rain with sideways gusts, a boids
 * flock searched through a spatial hash grid, and a registered asihn_ExtraMode that takes over
 * both stepping and drawing. Mode and plain or atlas style persist in sector memory, and a shared
 * paused flag freezes the pool and is mirrored on stacked pause and play icons.
 */
package data.scripts.terraforming.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.asihn_Settings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Asihn 情报页背景：底板贴图 + 粒子（下雨 / 鸟群 / 外部注册的扩展模式）。
 * 粒子池为全类共享，多个面板实例共用同一批粒子。
 */
public class asihn_IntelBackground implements CustomUIPanelPlugin {

    /**
     * All sprite keys are looked up in the "ui" category. The edge sprite is preferred for the
     * plate, and the white sprite is both the fallback plate and the plain-style particle square.
     */
    private static final String SPRITE_CATEGORY = "ui";
    private static final String SPRITE_KEY = "asihn_white";
    private static final String SPRITE_EDGE = "asihn_ui_edge";
    private static final String SPRITE_BUTTON = "asihn_switch_button";
    private static final String SPRITE_STYLE_BUTTON = "asihn_style_button";
    /** 粒子图集（4×4 网格）。 */
    private static final String SPRITE_ATLAS = "asihn_particle_atlas";
    private static final String SPRITE_PAUSE_BUTTON = "asihn_pause_button";
    private static final String SPRITE_PLAY_BUTTON = "asihn_play_button";
    private static final String SPRITE_MUSIC_BUTTON = "asihn_music_button";

    /** 外部注册的扩展模式（第三档），未注册时为 null。 */
    private static volatile asihn_ExtraMode extraMode = null;

    /** 按钮尺寸 / 边距 / 间距，按固定像素定位。 */
    private static final float BUTTON_SIZE   = 34f;
    /**
     * Top-row buttons get x = BUTTON_MARGIN + xOffset and a y offset of h - 34 - 8 - 2, passed to
     * inTL; for h = 600 that offset is 556.
     */
    private static final float BUTTON_MARGIN = 8f;
    private static final float BUTTON_GAP    = 4f;

    /* atlas 为 4×4 网格，采样时每格四周各内缩一点，避免串到相邻格。 */
    static final int ATLAS_GRID = 4;
    /**
     * Exposes the 4x4 grid size so other code can address cells of the same atlas.
     */
    public static final int ATLAS_GRID_PUBLIC = ATLAS_GRID;
    private static final float ATLAS_INSET_PX = 1.5f;
    /**
     * 1.5 / 128 / 4 is about 0.00293 in texture units, the same inset drawParticles computes
     * locally, and it is trimmed from every side of a cell.
     */
    public static final float ATLAS_INSET_UV_PUBLIC = ATLAS_INSET_PX / 128f / ATLAS_GRID;
    /** 画面目标可见像素：三档只认"画面多大"，与精灵格内填充比例无关。 */
    private static final float TIER1_VIS_MIN = 3f,  TIER1_VIS_MAX = 4f;   /* 精灵格 0-2 */
    private static final float TIER2_VIS_MIN = 6f,  TIER2_VIS_MAX = 10f;  /* 精灵格 3-8 */
    private static final float TIER3_VIS_MIN = 10f, TIER3_VIS_MAX = 16f;  /* 精灵格 9-15 */

    /**
     * Caps the falling pool only; the boids pool is capped by boidMaxNow, which comes from
     * settings.
     */
    private static final int MAX_PARTICLES = 300;
    /**
     * Base spawn rate for falling mode, scaled by width / 700 and clamped to 0.6 to 1.8. A 1400 px
     * wide panel gives 32 * 1.8 = 57.6 particles per second.
     */
    private static final float SPAWN_PER_SEC = 32f;
    /**
     * Falling speeds in pixels per second. They are stored negated in vy, so particles move toward
     * lower y.
     */
    private static final float FALL_MIN = 30f, FALL_MAX = 70f;
    /**
     * A gust sets vx to a random magnitude in this range with a random sign.
     */
    private static final float DEFLECT_VX_MIN = 6f, DEFLECT_VX_MAX = 22f;
    /**
     * A gust lasts this many seconds before vx returns to zero.
     */
    private static final float DEFLECT_MIN = 1.2f, DEFLECT_MAX = 3.2f;
    /**
     * Length of the straight-fall period between gusts.
     */
    private static final float CALM_MIN = 0.5f, CALM_MAX = 1.8f;
    private static final int MAX_BOIDS = 400;
    /**
     * Defaults only; refreshBoidSettings replaces them with values read from asihn_Settings every
     * boid step.
     */
    private static final float BOID_RADIUS_MIN = 20f, BOID_RADIUS_MAX = 120f; /* 密集：小感受半径 */
    private static final float BOID_MIN_SPEED = 10f, BOID_MAX_SPEED = 120f;
    private static final float BOID_GRAVITY = 0f; /* 飘着，不下落 */
    /**
     * Rolled once per particle per step, so how often it fires depends on the frame rate.
     */
    private static final float BOID_FREE_CHANCE = 0.0015f; /* 每帧进入"自由态"的概率 */
    private static final float BOID_FREE_MIN = 0.4f, BOID_FREE_MAX = 1.0f;
    /**
     * Also rolled per particle per step; a kick adds up to 120 px/s on each axis before the speed
     * clamp.
     */
    private static final float BOID_KICK_CHANCE = 0.001f; /* 每帧偶发瞬时大推力的概率 */
    /**
     * ageLife = (maxAge - age) / 1.5, clamped to 0..1. A particle with 0.75 s left draws at half
     * alpha from this factor.
     */
    private static final float PARTICLE_FADE_OUT = 1.5f; /* 尾端淡出秒数 */
    /** 鸟群粒子寿命（秒）。 */
    private static final float BOID_LIFESPAN = 600f;
    /**
     * renderBelow steps the particles itself only when more than 0.05 s has passed since the last
     * recorded step.
     */
    private static final float RENDER_FALLBACK_SEC = 0.05f;

    /**
     * Setting a new mode never changes the current mode. Only unregistering while the third mode
     * is selected drops back to falling.
     */
    public static void registerExtraMode(asihn_ExtraMode mode) {
        extraMode = mode;
        /* 扩展模式被注销且当前正处于扩展档时，回落到下雨并写回 memory */
        if (mode == null && asihn_IntelBackground.mode == MODE_TV) {
            asihn_IntelBackground.mode = MODE_FALLING;
            try {
                SectorAPI sector = Global.getSector();
                if (sector != null && sector.getMemoryWithoutUpdate() != null) {
                    // Only the int key is written. The legacy boolean key already holds false for
                    // both the third mode and falling, so it stays consistent.
                    sector.getMemoryWithoutUpdate().set(MODE_MEM_KEY_INT, MODE_FALLING);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Decides whether the mode button cycles over three modes or two, and whether addModeButtons
     * adds the music button.
     */
    public static boolean hasExtraMode() {
        return extraMode != null;
    }

    /** 外部获取当前注册的扩展模式。 */
    public static asihn_ExtraMode getExtraMode() {
        return extraMode;
    }

    // ---- 共享粒子池：多个粒子面板同时存在时，切面板不会从空面板冷启动 ----
    private static final List<Particle> SHARED_PARTICLES = new ArrayList<>();
    /**
     * One generator feeds every random draw: spawns, gusts, boid noise and atlas rolls.
     */
    private static final Random SHARED_RNG = new Random();
    /**
     * Carries fractional spawns between steps. For example, 0.016 s at 32/s adds 0.512, so a
     * particle appears on every second step.
     */
    private static float sharedSpawnAcc = 0f;
    /**
     * Time of the last particle step, from either advance or the renderBelow fallback; 0 means no
     * step has been recorded yet.
     */
    private static long lastFrameNs = 0L;
    /**
     * Resetting these to 0 forces the next updateParticles call to clear the pool and prefill it
     * again.
     */
    private static float prefilledW = 0f, prefilledH = 0f; // 预填充过的尺寸，变了才重填

    // ---- 三模式：下落 / 鸟群 / 扩展（由外部注册，未注册时第三档不参与循环）----
    private static final int MODE_FALLING = 0, MODE_BOIDS = 1, MODE_TV = 2;
    /**
     * Static, so every panel instance shows the same mode.
     */
    private static int mode = MODE_FALLING;
    /**
     * Legacy boolean key, true only for boids, still written so older saves read the same way.
     */
    private static final String MODE_MEM_KEY = "$asihn_particles_boids";
    /**
     * Holds the mode as 0, 1 or 2 and takes priority over the boolean key when it is present.
     */
    private static final String MODE_MEM_KEY_INT = "$asihn_particles_mode";
    /**
     * Set before the read is attempted, so a failed or sector-less read is never retried and the
     * default mode stays.
     */
    private static boolean modeLoaded = false;

    private static boolean boidsMode() { return mode == MODE_BOIDS; }
    /** 当前是否选中扩展模式（mode==2 且已注册）。 */
    private static boolean extraModeSelected() { return mode == MODE_TV && extraMode != null; }

    /** 当前模式（首次调用时从 memory 读取上次选择）。 */
    public static int currentMode() {
        // Loads from memory only once; later calls return the static value.
        ensureModeLoaded();
        return mode;
    }

    /**
     * Does not load from memory first. An unregistered third mode is labelled the same as falling.
     */
    public static String modeName() {
        if (mode == MODE_BOIDS) return "鸟群";
        if (mode == MODE_TV) return extraMode != null ? extraMode.getModeName() : "下雨";
        return "下雨";
    }

    /** 观测板通道：为 true 时强制进入扩展模式，不写 memory。 */
    public void setTVPanel(boolean v) {
        // Only the true case starts the extra mode. Passing false just clears the instance flag;
        // the shared mode and memory stay untouched.
        tvPanel = v;
        if (!v) return;
        beginExtraMode();
    }

    /** 扩展模式入场：清共享池 + begin + 置运行，入场后处于暂停状态，等用户按下播放。 */
    private static void beginExtraMode() {
        // Clearing the pool and the prefilled size means that falling or boids start from a fresh
        // prefill when the panel leaves the extra mode.
        clearPool();
        // Must be read before extraRunning is set below. It is false when the mode was already
        // running, which makes this a re-entry.
        boolean firstEntry = !extraRunning;
        if (extraMode != null) {
            try { extraMode.begin(firstEntry); }
            catch (Throwable t) {
                Global.getLogger(asihn_IntelBackground.class).warn("外部模式 begin 失败", t);
            }
        }
        /* 非首次进入时挂 pendingFirstPlay：第一次取消暂停走 startExtraIfNeeded 重新开始 */
        extraRunning = true;
        // First entry leaves this false, so the first unpause goes straight to
        // extraMode.setPaused(false). On re-entry it is true, so begin(true) runs again on play.
        pendingFirstPlay = !firstEntry;
        // The extra mode always starts paused and waits for the play button.
        paused = true;
        if (extraMode != null) {
            try { extraMode.setPaused(true); } catch (Throwable ignored) {}
        }
        refreshPauseIcons();
    }

    /** 清空共享粒子池，下次推进时按当前尺寸重新预填充。 */
    private static void clearPool() {
        SHARED_PARTICLES.clear();
        prefilledW = 0f; prefilledH = 0f; sharedSpawnAcc = 0f;
    }

    /** 首次播放：重新 begin 并取消扩展模式的暂停。 */
    private static void startExtraIfNeeded() {
        // Runs at most once per entry, because the flag is cleared before calling out.
        if (!pendingFirstPlay) return;
        pendingFirstPlay = false;
        if (extraMode != null) {
            try {
                // begin(true) is issued again before unpausing, so a re-entered mode restarts as
                // if entered for the first time.
                extraMode.begin(true);
                extraMode.setPaused(false);
            } catch (Throwable t) {
                Global.getLogger(asihn_IntelBackground.class).warn("外部模式 start 失败", t);
            }
        }
    }

    public boolean isTVPanel() {
        return tvPanel;
    }

    /** 强制切到指定模式：非法值或未注册扩展时的 2 都回落到 0，并写回 memory。 */
    public static void forceMode(int target) {
        ensureModeLoaded();
        // Invalid targets fall back to falling; for example, forceMode(5) gives 0. A request for 2
        // with no registered mode also becomes 0 on the next line.
        int t = (target == MODE_FALLING || target == MODE_BOIDS || target == MODE_TV) ? target : MODE_FALLING;
        if (t == MODE_TV && extraMode == null) t = MODE_FALLING; /* 未注册则永不进扩展 */
        int prev = mode;
        // Sets the static mode and writes both memory keys.
        rememberMode(t);
        // The pool is cleared even when the target equals the current mode, so forcing a mode
        // always restarts its particles.
        if (t != MODE_TV) {
            clearPool();
        }
        // The leave notification is sent only when moving out of the third mode; staying in it or
        // moving between falling and boids skips it.
        if (prev == MODE_TV && t != MODE_TV) leaveExtraMode();
    }

    /** 离开扩展模式统一收尾：通知外部模式 + 复位运行期状态。 */
    private static void leaveExtraMode() {
        // A failure in the external leave is logged, and local state is still reset.
        if (extraMode != null) {
            try { extraMode.leave(); } catch (Throwable t) {
                Global.getLogger(asihn_IntelBackground.class).warn("外部模式 leave 失败", t);
            }
        }
        // Clearing both flags makes the next beginExtraMode a first entry with no pending first
        // play.
        extraRunning = false;
        pendingFirstPlay = false;
    }

    /** 观测板或扩展档任一成立、且扩展模式已注册时，由扩展模式接管推进与绘制。 */
    private boolean extraActive() {
        // The instance flag lets a single panel show the extra mode while other panels follow the
        // shared mode value.
        return (tvPanel || mode == MODE_TV) && extraMode != null;
    }

    // ---- 粒子样式：true=纯白方块，false=图集纹理；仅下雨/鸟群生效 ----
    private static boolean plainStyle = false;
    /**
     * Memory key for the plain or atlas style flag.
     */
    private static final String STYLE_MEM_KEY = "$asihn_particles_plain";
    private static boolean styleLoaded = false;

    /**
     * Tints only the white fallback plate. The edge plate uses secondary instead.
     */
    private final Color color;
    /**
     * Multiplied with alphaMult only when the white fallback plate is drawn.
     */
    private final float alpha;

    /**
     * Stays null until positionChanged runs; advance, renderBelow and draw all do nothing while it
     * is null.
     */
    private transient PositionAPI pos;

    /** 边框底图染色，未设置时为白 */
    private Color secondary;
    /** 粒子配色：上（高处） */
    private Color particleTop = Color.WHITE;
    /** 粒子配色：下（低处） */
    private Color particleBottom = Color.WHITE;

    /** 观测板模式：为 true 时强制走扩展模式 */
    private boolean tvPanel = false;

    // 扩展模式是否已 begin（决定下次 begin 是否为首次进入）
    private static boolean extraRunning = false;

    /** 局部矩形列表：每个 [x,y,w,h] 是一片区域，底板只画在这些区内。
     *  空=整屏。坐标为面板内相对坐标。 */
    private final List<float[]> rects = new ArrayList<>();

    /**
     * Mutable per-particle state used by both falling and boids. A respawned boid reuses its
     * object instead of allocating a new one, while falling particles are removed and newly
     * created.
     */
    private static final class Particle {
        float x, y;          // 面板内相对位置
        float vy;            // 沿 y 轴的下落速度（负值=向下）
        float vx;            // 当前水平速度（急转弯时取随机非零值）
        float age, maxAge;   // 寿命
        float size;          // 方块大小
        float baseAlpha;     // 初始 alpha
        float nextDeflectAt; // 下次触发急转弯的 age（平静期的终点）
        float deflectUntil;  // 急转弯结束点，超过则回到直落
        boolean deflected;   // true=正在急转弯（侧向推进），false=平静直落
        float radius;        // 鸟群粒子：个性感受半径
        float freeUntil;     // 鸟群自由态结束 age，0=未在自由态
        Color topColor;      // 粒子配色：上
        Color bottomColor;   // 下
        /** 图集精灵索引 0-15（-1=白方块样式）。按档权重掷出（三档 ~70/22/8，见 assignAtlasCell）。 */
        int atlasCell = -1;
        /**
         * Used only when atlasCell is 0 or more. drawParticles divides it by the cell's fill ratio
         * to get the sprite side length.
         */
        float atlasVis;      // 图案在画面里的目标像素——渲染时按本格 fill 反算精灵尺寸
        float angle;         // 旋转角（度）
    }

    /**
     * Loading mode and style here means the first panel built picks up the choices saved in
     * memory.
     */
    public asihn_IntelBackground(Color color, float alpha) {
        this.color = color;
        this.alpha = alpha;
        ensureModeLoaded();
        ensureStyleLoaded();
    }

    private static void ensureModeLoaded() {
        if (modeLoaded) return;
        // Marked loaded up front, so an exception during the read leaves falling mode in place for
        // the rest of the session.
        modeLoaded = true;
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null || sector.getMemoryWithoutUpdate() == null) return;
            /* 新键 MODE_MEM_KEY_INT 存三态 int；缺省回落到旧布尔键 */
            Object v = sector.getMemoryWithoutUpdate().get(MODE_MEM_KEY_INT);
            // Any numeric type is accepted. Values other than 0, 1 and 2 map to falling.
            if (v instanceof Number) {
                int n = ((Number) v).intValue();
                mode = (n == MODE_FALLING || n == MODE_BOIDS || n == MODE_TV) ? n : MODE_FALLING;
            } else {
                // Fallback for saves that only have the boolean key: true maps to boids and
                // anything else to falling.
                mode = sector.getMemoryWithoutUpdate().getBoolean(MODE_MEM_KEY) ? MODE_BOIDS : MODE_FALLING;
            }
        } catch (Throwable ignored) {}
    }

    private static void rememberMode(int m) {
        // The static mode is updated first, so the switch takes effect even when the sector or its
        // memory is unavailable.
        mode = m;
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null || sector.getMemoryWithoutUpdate() == null) return;
            // Both keys are written so that the boolean key agrees with the int key.
            sector.getMemoryWithoutUpdate().set(MODE_MEM_KEY, m == MODE_BOIDS);
            sector.getMemoryWithoutUpdate().set(MODE_MEM_KEY_INT, m);
        } catch (Throwable ignored) {}
    }

    private static void ensureStyleLoaded() {
        if (styleLoaded) return;
        // As with mode loading, a failed read is not retried and the plain flag stays false.
        styleLoaded = true;
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null || sector.getMemoryWithoutUpdate() == null) return;
            plainStyle = sector.getMemoryWithoutUpdate().getBoolean(STYLE_MEM_KEY);
        } catch (Throwable ignored) {}
    }

    /**
     * Persists only; the caller flips plainStyle itself.
     */
    private static void rememberStyle(boolean plain) {
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null || sector.getMemoryWithoutUpdate() == null) return;
            sector.getMemoryWithoutUpdate().set(STYLE_MEM_KEY, plain);
        } catch (Throwable ignored) {}
    }

    /** 图集各格所属档位 */
    private static final int[] ATLAS_TIER = {1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3};
    /** 图集不同格图案占格比例不同——渲染时据此补偿，否则同档视觉大小不一 */
    private static final float[] ATLAS_FILL = {
            0.52f, 0.52f, 0.52f,
            0.66f, 0.66f, 0.66f, 0.66f, 0.66f, 0.66f,
            0.80f, 0.80f, 0.80f, 0.80f, 0.80f, 0.80f, 0.80f
    };

    /** 按档权重给粒子分配图集格、目标尺寸与随机角度；纯白样式下不分配。 */
    private static void assignAtlasCell(Particle p) {
        // In plain style the size is set by applyStyleTo, not here.
        if (plainStyle) { p.atlasCell = -1; p.angle = 0f; return; } // 纯白无精灵索引,无旋转
        float roll = SHARED_RNG.nextFloat();
        // For example, a roll of 0.85 is at least 0.70 but below 0.92, so it selects tier 2.
        int tier = roll < 0.70f ? 1 : (roll < 0.92f ? 2 : 3); // 70% 小 / 22% 中 / 8% 大
        // Tier bounds match the cell ranges in ATLAS_TIER: 0 to 2, 3 to 8, and 9 to 15.
        int lo = tier == 1 ? 0 : (tier == 2 ? 3 : 9);
        int hi = tier == 1 ? 2 : (tier == 2 ? 8 : 15);
        // For tier 3, nextInt(15 - 9 + 1) returns 0 to 6, which gives cells 9 to 15.
        p.atlasCell = lo + SHARED_RNG.nextInt(hi - lo + 1); // 档内等概率
        // The target size depends only on the tier, not on the cell; drawParticles compensates for
        // each cell's fill.
        p.atlasVis = tier == 1 ? rand(TIER1_VIS_MIN, TIER1_VIS_MAX)
                : tier == 2 ? rand(TIER2_VIS_MIN, TIER2_VIS_MAX)
                : rand(TIER3_VIS_MIN, TIER3_VIS_MAX);
        // Angle in degrees, fixed for the particle's life.
        p.angle = SHARED_RNG.nextFloat() * 360f;
    }

    /**
     * 设置粒子配色：粒子按 y 高度在上/下两色间插值。null 参数保持原值。
     */
    public void setParticleColors(Color top, Color bottom) {
        // Particles copy these colors when they spawn or respawn, so a change shows only on new or
        // recycled particles.
        if (top != null) this.particleTop = top;
        if (bottom != null) this.particleBottom = bottom;
    }

    /** 设置边框底图染色，null 保持原值。 */
    public void setSecondaryColor(Color c) {
        // Only the edge plate uses this color; while it is null the plate is tinted white.
        if (c != null) this.secondary = c;
    }

    /** 添加一片底板区域（面板内相对坐标）。 */
    public void addRect(float x, float y, float w, float h) {
        // Zero or negative sizes are dropped. If every call is dropped, the list stays empty and
        // the plate covers the whole panel.
        if (w <= 0 || h <= 0) return;
        rects.add(new float[]{x, y, w, h});
    }

    /** 把颜色各通道乘以系数得到加深色（保留 alpha）。 */
    public static Color darkened(Color c, float factor) {
        // Alpha is kept. For example, (200,100,50) with factor 0.5 gives (100,50,25); a factor
        // above 1 saturates at 255 through clamp.
        if (c == null) return null;
        return new Color(clamp(c.getRed() * factor), clamp(c.getGreen() * factor),
                clamp(c.getBlue() * factor), c.getAlpha());
    }

    /** 把 like 的亮度缩放到与 base 一致，保留 like 的色相；任一亮度过低时直接返回 base。 */
    public static Color matchBrightness(Color like, Color base) {
        if (like == null) return null;
        if (base == null) return like;
        float likeLum = luminance(like);
        float baseLum = luminance(base);
        // Guards the division below. A near-black color on either side returns base unchanged.
        if (likeLum <= 1f || baseLum <= 1f) return base;
        // Example: like (100,0,0) has luminance 29.9 and base (100,100,100) has 100, so k is about
        // 3.34 and red clamps from 334 to 255. The clamp can leave the result darker than base.
        float k = baseLum / likeLum;
        return new Color(clamp(like.getRed() * k), clamp(like.getGreen() * k),
                clamp(like.getBlue() * k), like.getAlpha());
    }

    private static float luminance(Color c) {
        // Rec. 601 luma weights, applied to 0..255 channel values.
        return 0.299f * c.getRed() + 0.587f * c.getGreen() + 0.114f * c.getBlue();
    }

    private static int clamp(float v) {
        // The cast truncates toward zero before clamping, so 255.9 becomes 255 and -0.5 becomes 0.
        return Math.max(0, Math.min(255, (int) v));
    }

    @Override
    public void positionChanged(PositionAPI position) {
        // Caches the position object; width, height and the screen origin are read from it on
        // every frame.
        this.pos = position;
    }

    @Override
    public void renderBelow(float alphaMult) {
        // A null color also suppresses particles, not only the plate.
        if (pos == null || color == null) return;
        float w = pos.getWidth();
        float h = pos.getHeight();
        if (w < 1 || h < 1) return;

        try {
            // 后备推进：距上次推进超过 RENDER_FALLBACK_SEC 才在渲染里补一步（advance 正常时不会走到）。
            long nowNs = System.nanoTime();
            // Only a gap since the last step triggers a catch-up, so when advance keeps running
            // every frame the gap stays small and no extra step happens.
            if (lastFrameNs != 0L) {
                float frameSec = (nowNs - lastFrameNs) / 1e9f;
                if (frameSec > RENDER_FALLBACK_SEC) {
                    // The catch-up is capped at 0.05 s, so a long stall never jumps particles far.
                    updateParticles(Math.min(0.05f, frameSec), w, h);
                    lastFrameNs = nowNs;
                }
            } else {
                // The first render only sets the baseline and does not step.
                lastFrameNs = nowNs;
            }
            // The plate is drawn first, so particles or the extra mode appear on top of it.
            drawBackground(alphaMult, w, h);
            /* 扩展模式自绘，不画粒子 */
            if (extraActive()) drawExtraMode(alphaMult, w, h);
            else drawParticles(alphaMult, w, h);
        } catch (Throwable t) {
            // 粒子绘制失败不应阻断信息面板其它渲染
            Global.getLogger(asihn_IntelBackground.class).warn("Intel 背景绘制失败", t);
        }
    }

    // sprite 缓存：只尝试加载一次；edge 缺失则回退白填充
    private static SpriteAPI cachedEdge = null;
    private static SpriteAPI cachedWhite = null;
    private static SpriteAPI cachedAtlas = null;
    private static boolean spriteCacheTried = false;

    // 按钮 id 使用本 MOD 专属前缀
    public static final String MODE_BTN_ID = "asihn_particle_mode";
    public static final String STYLE_BTN_ID = "asihn_particle_style";
    public static final String PAUSE_BTN_ID = "asihn_particle_pause";

    private static void loadSprites() {
        if (spriteCacheTried) return;
        spriteCacheTried = true;
        try {
            // Loaded only once. If a lookup throws, the later sprites stay null and the fallbacks
            // are used permanently.
            cachedEdge = Global.getSettings().getSprite(SPRITE_CATEGORY, SPRITE_EDGE);
            cachedWhite = Global.getSettings().getSprite(SPRITE_CATEGORY, SPRITE_KEY);
            cachedAtlas = Global.getSettings().getSprite(SPRITE_CATEGORY, SPRITE_ATLAS);
        } catch (Throwable t) { /* 忽略，下面 fallback */ }
    }

    private static SpriteAPI edgeSprite() { loadSprites(); return cachedEdge; }
    private static SpriteAPI whiteSprite() { loadSprites(); return cachedWhite; }
    private static SpriteAPI atlasSprite() { loadSprites(); return cachedAtlas; }

    /** 对外暴露粒子图集的缓存句柄 */
    public static SpriteAPI particleAtlasSprite() { loadSprites(); return cachedAtlas; }

    private void drawBackground(float alphaMult, float w, float h) {
        // The edge sprite wins when both exist; the white sprite is used only when edge is null.
        SpriteAPI edge = edgeSprite();
        SpriteAPI white = whiteSprite();
        if (edge != null) {
            // setNormalBlend 显式复位到普通 alpha 混合
            edge.setNormalBlend();
            edge.setColor(secondary != null ? secondary : Color.WHITE);
            // The edge path uses only alphaMult; the alpha field applies to the white fallback.
            edge.setAlphaMult(Math.max(0f, Math.min(1f, alphaMult)));
            if (rects.isEmpty()) {
                // No rects means one plate over the whole panel; otherwise one plate per rect,
                // each sized to that rect.
                draw(edge, 0, 0, w, h); // 整屏
            } else {
                for (float[] r : rects) draw(edge, r[0], r[1], r[2], r[3]);
            }
        } else if (white != null) {
            white.setNormalBlend();
            white.setColor(color);
            // Combined alpha is clamped to 0..1; for example, alpha 0.6 with alphaMult 0.5 gives
            // 0.3.
            white.setAlphaMult(Math.max(0f, Math.min(1f, alpha * alphaMult)));
            if (rects.isEmpty()) {
                draw(white, 0, 0, w, h);
            } else {
                for (float[] r : rects) draw(white, r[0], r[1], r[2], r[3]);
            }
        } else if (!warnedMissingSprite) {
            // Logged once per session, however many panels are drawn.
            warnedMissingSprite = true;
            Global.getLogger(asihn_IntelBackground.class)
                    .warn("找不到背景贴图（settings.json 的 graphics.ui.asihn_ui_edge / asihn_white）");
        }
    }

    private static boolean warnedMissingSprite = false;

    private void draw(SpriteAPI sprite, float x, float y, float w, float h) {
        // Skips rects smaller than 1 px in either dimension.
        if (pos == null || w < 1 || h < 1) return;
        sprite.setSize(w, h);
        // Rect coordinates are relative to the panel, so the panel's screen origin is added.
        sprite.render(pos.getX() + x, pos.getY() + y);
    }

    // ---- 暂停：冻结粒子池（在屏粒子原地不动）+ 暂停扩展模式 ----

    private static boolean paused = false;
    /** 扩展模式重新进入后尚未首播的旗标：第一次取消暂停时才真正开始。 */
    private static boolean pendingFirstPlay = false;

    public static final String MUSIC_BTN_ID = "asihn_particle_music";
    /**
     * Separate id for the play icon that sits on top of the pause icon.
     */
    public static final String PLAY_BTN_ID = "asihn_particle_resume";

    public static boolean isPaused() { return paused; }

    /** 清除暂停、首播、运行与看门狗基准等运行期状态。 */
    public static void resetTransientState() {
        // Clears runtime flags without telling the extra mode and without touching the particle
        // pool.
        paused = false;
        pendingFirstPlay = false;
        extraRunning = false;
        // Zero disables tickMusicWatchdog until drawExtraMode records a new draw time.
        lastExtraDrawNs = 0L;
    }

    /** 暂停/继续；首播挂起时取消暂停会走 startExtraIfNeeded。 */
    public static void setPaused(boolean v) {
        // Repeated calls with the same value do nothing, including the external notification.
        if (v == paused) return;
        paused = v;
        // On the first play after a re-entry, startExtraIfNeeded already unpauses the extra mode,
        // so the generic setPaused call below is skipped.
        if (!v && pendingFirstPlay) {   /* 重新进入后第一次播放 */
            startExtraIfNeeded();
            refreshPauseIcons();
            return;
        }
        // Forwarded even in falling or boids mode whenever a mode is registered.
        if (extraMode != null) {
            try { extraMode.setPaused(v); } catch (Throwable t) {
                Global.getLogger(asihn_IntelBackground.class).warn("外部模式暂停失败", t);
            }
        }
        refreshPauseIcons();
    }

    /* 只清本地暂停旗标并刷新图标，不通知扩展模式 */
    private static void clearPaused() {
        // Unlike setPaused, this never calls the extra mode, so the external mode keeps whatever
        // paused state it set for itself.
        if (!paused) return;
        paused = false;
        refreshPauseIcons();
    }

    /** 在面板左上放模式/样式按钮，右下放暂停（及扩展模式的音乐）按钮。 */
    public static void addModeButtons(CustomPanelAPI panel, float w, float h, Color base, Color dark) {
        // Mode and style buttons sit side by side with a 38 px step (34 size + 4 gap).
        addOneButton(panel, h, base, dark, MODE_BTN_ID, SPRITE_BUTTON, 0f);
        addOneButton(panel, h, base, dark, STYLE_BTN_ID, SPRITE_STYLE_BUTTON, BUTTON_SIZE + BUTTON_GAP);
        addPauseButton(panel, w, h, base, dark);
        // The music button exists only while an extra mode is registered when the panel is built.
        if (hasExtraMode()) {
            addMusicButton(panel, w, h, base, dark);
        }
    }

    /**
     * Same as addModeButtons; both names lead to the same layout.
     */
    public static void addModeButton(CustomPanelAPI panel, float w, float h, Color base, Color dark) {
        addModeButtons(panel, w, h, base, dark);
    }

    private static void addOneButton(CustomPanelAPI panel, float h, Color base, Color dark, String id,
            String spriteKey, float xOffset) {
        try {
            // The element is 2 px larger than the button on each axis.
            TooltipMakerAPI el = panel.createUIElement(BUTTON_SIZE + 2f, BUTTON_SIZE + 2f, false);
            el.addButton(" ", id, base, dark, Alignment.MID, CutStyle.ALL, BUTTON_SIZE, BUTTON_SIZE, 0f);
            String spriteName = Global.getSettings().getSpriteName(SPRITE_CATEGORY, spriteKey);
            if (spriteName != null) {
                // 图标叠在按钮上方
                el.addSpacer(-BUTTON_SIZE);
                el.addImage(spriteName, BUTTON_SIZE, BUTTON_SIZE, 0f);
            }
            // Any failure leaves the panel without this button rather than breaking panel
            // construction.
            panel.addUIElement(el).inTL(BUTTON_MARGIN + xOffset, h - BUTTON_SIZE - BUTTON_MARGIN - 2f);
        } catch (Throwable ignored) {}
    }

    /** 每项为 {暂停图标, 播放图标}，只保留最近几次添加的。 */
    private static final List<Object[]> PAUSE_ICONS = new ArrayList<>();
    /**
     * Only the six most recent pause/play pairs receive opacity updates; older ones are dropped
     * from the list.
     */
    private static final int PAUSE_ICONS_KEEP = 6;

    /** 按暂停状态切换暂停/播放两个图标的可见性。 */
    private static void refreshPauseIcons() {
        // Pause is visible while running and play is visible while paused. Failures on a single
        // pair are ignored so the remaining pairs still update.
        for (Object[] icons : PAUSE_ICONS) {
            try {
                ((TooltipMakerAPI) icons[0]).setOpacity(paused ? 0f : 1f);
                ((TooltipMakerAPI) icons[1]).setOpacity(paused ? 1f : 0f);
            } catch (Throwable ignored) {}
        }
    }

    private static void addPauseButton(CustomPanelAPI panel, float w, float h, Color base, Color dark) {
        try {
            TooltipMakerAPI pauseEl = buildIconButton(panel, SPRITE_PAUSE_BUTTON, base, dark, PAUSE_BTN_ID);
            TooltipMakerAPI playEl = buildIconButton(panel, SPRITE_PLAY_BUTTON, base, dark, PLAY_BTN_ID);
            // If either icon fails to build, neither is added.
            if (pauseEl == null || playEl == null) return;
            // 两个按钮叠在同一位置，靠透明度切换
            panel.addUIElement(pauseEl).inBR(BUTTON_MARGIN, 10f);
            panel.addUIElement(playEl).inBR(BUTTON_MARGIN, 10f);
            PAUSE_ICONS.add(new Object[]{pauseEl, playEl});
            // The oldest pairs are removed first.
            while (PAUSE_ICONS.size() > PAUSE_ICONS_KEEP) {
                PAUSE_ICONS.remove(0);
            }
            // Sets the new pair to match the current paused state right away.
            refreshPauseIcons();
        } catch (Throwable ignored) {}
    }

    private static void addMusicButton(CustomPanelAPI panel, float w, float h, Color base, Color dark) {
        try {
            TooltipMakerAPI el = buildIconButton(panel, SPRITE_MUSIC_BUTTON, base, dark, MUSIC_BTN_ID);
            if (el == null) return;
            // Offset 8 + 34 + 4 = 46 from the right puts it next to the pause button.
            panel.addUIElement(el).inBR(BUTTON_MARGIN + BUTTON_SIZE + BUTTON_GAP, 10f);
        } catch (Throwable ignored) {}
    }

    /**
     * Without an id argument, the button gets the pause id.
     */
    private static TooltipMakerAPI buildIconButton(CustomPanelAPI panel, String spriteKey, Color base, Color dark) {
        return buildIconButton(panel, spriteKey, base, dark, PAUSE_BTN_ID);
    }

    private static TooltipMakerAPI buildIconButton(CustomPanelAPI panel, String spriteKey, Color base, Color dark,
            String id) {
        try {
            // Same layout as addOneButton, but the element is returned unplaced so the caller
            // chooses its anchor.
            TooltipMakerAPI el = panel.createUIElement(BUTTON_SIZE + 2f, BUTTON_SIZE + 2f, false);
            el.addButton(" ", id, base, dark, Alignment.MID, CutStyle.ALL, BUTTON_SIZE, BUTTON_SIZE, 0f);
            String spriteName = Global.getSettings().getSpriteName(SPRITE_CATEGORY, spriteKey);
            if (spriteName != null) {
                el.addSpacer(-BUTTON_SIZE);
                el.addImage(spriteName, BUTTON_SIZE, BUTTON_SIZE, 0f);
            }
            return el;
        } catch (Throwable t) {
            // A null return makes the callers skip placement.
            return null;
        }
    }

    /** 处理本类按钮；返回 true 表示已处理。 */
    public static boolean handleModeButton(Object buttonId, IntelUIAPI ui) {
        // A null id becomes "null", matches nothing, and the method returns false.
        String id = String.valueOf(buttonId);
        if (PAUSE_BTN_ID.equals(id)) {
            // The pause id toggles, while the play id below only ever unpauses.
            setPaused(!paused);
            return true;
        }
        if (PLAY_BTN_ID.equals(id)) {
            setPaused(false);
            return true;
        }
        if (MUSIC_BTN_ID.equals(id)) {
            // Not handled when no mode is registered, so the caller can treat the click as its
            // own.
            if (extraMode == null) return false;
            boolean handled = false;
            try {
                handled = extraMode.handleButton(id);
            } catch (Throwable t) {
                Global.getLogger(asihn_IntelBackground.class).warn("外部模式按钮处理失败", t);
            }
            // Only a handled click clears the local paused flag; the extra mode is not told to
            // unpause here.
            if (handled) clearPaused();
            return handled;
        }
        if (MODE_BTN_ID.equals(id)) {
            ensureModeLoaded();
            // Example: from mode 2 with three modes, (2+1)%3 gives 0; with two modes, 1 wraps to
            // 0.
            int count = hasExtraMode() ? 3 : 2; // 未注册扩展时只在下雨/鸟群间循环
            int next = (mode + 1) % count;
            rememberMode(next);
            // Entering the third mode keeps the pool in memory for now, and beginExtraMode clears
            // it and starts paused.
            if (next == MODE_TV) {
                beginExtraMode();
                return true;
            }
            // Runs for every non-third target, so a registered mode receives leave even when the
            // previous mode was falling.
            leaveExtraMode();
            if (next == MODE_FALLING) clearPool();
            // Existing particles keep their positions but get random headings, so the flock grows
            // out of the rain already on screen.
            if (next == MODE_BOIDS) scrambleBoidVelocities();
            // Switching to falling or boids always resumes the animation.
            clearPaused();
            return true;
        }
        if (STYLE_BTN_ID.equals(id)) {
            ensureStyleLoaded();
            plainStyle = !plainStyle;
            rememberStyle(plainStyle);
            // The style applies to living particles at once, not only to newly spawned ones.
            for (Particle p : SHARED_PARTICLES) applyStyleTo(p);
            return true;
        }
        return false;
    }

    /** 按当前样式给粒子设置外观 —— 所有出生/重生路径都经此调用。 */
    private static void applyStyleTo(Particle p) {
        if (p == null) return;
        if (plainStyle) {
            p.atlasCell = -1; // 纯白样式：索引-1=白方块
            p.atlasVis = 0f; p.angle = 0f; // 白方块不旋转、不需图案尺寸
            // Plain squares use size, while atlas particles use atlasVis; each style sets its own
            // field.
            p.size = rand(2f, 4f);
        } else {
            assignAtlasCell(p);
        }
    }

    private void drawExtraMode(float alphaMult, float w, float h) {
        if (pos == null || extraMode == null) return;
        // Recorded before rendering, so tickMusicWatchdog sees the panel as alive even if render
        // throws.
        lastExtraDrawNs = System.nanoTime(); // 看门狗基准
        // Floored at 0.15, so the extra mode stays faintly visible while the panel fades.
        float a = Math.max(0.15f, Math.min(1f, alphaMult));
        try {
            extraMode.render(a, pos.getX(), pos.getY(), w, h);
        } catch (Throwable t) {
            Global.getLogger(asihn_IntelBackground.class).warn("外部模式绘制失败", t);
        }
    }

    private static long lastExtraDrawNs = 0L;
    /**
     * Gap in seconds without an extra-mode draw, while paused, after which tickMusicWatchdog
     * resets the mode.
     */
    private static final float EXTRA_WATCHDOG_SEC = 0.8f;
    private static final float GRID_CELL = 120f;
    private static final int GRID_RINGS = 2;

    /** 暂停状态下扩展模式已超过 EXTRA_WATCHDOG_SEC 未被绘制，视为面板已关闭并收尾。 */
    public static void tickMusicWatchdog() {
        try {
            // Acts only while paused; a running mode is not reset by this check.
            if (!paused) return;
            long lastDraw = lastExtraDrawNs;
            if (lastDraw == 0L) return;
            // For example, with the last draw 1.0 s ago, 1.0 is not below 0.8, so the reset goes
            // ahead.
            if ((System.nanoTime() - lastDraw) / 1e9f < EXTRA_WATCHDOG_SEC) return;
            // Cleared first, so the reset runs once until drawing starts again.
            lastExtraDrawNs = 0L;
            clearPaused();
            pendingFirstPlay = false;
            if (extraMode != null) {
                try { extraMode.onPanelGone(); } catch (Throwable t) {
                    Global.getLogger(asihn_IntelBackground.class).warn("外部模式收尾失败", t);
                }
            }
            // The next beginExtraMode will therefore count as a first entry.
            extraRunning = false;
        } catch (Throwable t) {
            Global.getLogger(asihn_IntelBackground.class).warn("外部模式看门狗异常", t);
        }
    }

    /** 切入鸟群时给现有粒子随机方向与速度。 */
    private static void scrambleBoidVelocities() {
        for (Particle p : SHARED_PARTICLES) {
            // Heading is uniform over a full circle.
            float ang = (float) (SHARED_RNG.nextFloat() * Math.PI * 2);
            // Speed 30 to 90 px/s, which lies within the boid speed clamp of 10 to 120.
            float sp = 30f + SHARED_RNG.nextFloat() * 60f;
            p.vx = (float) Math.cos(ang) * sp;
            p.vy = (float) Math.sin(ang) * sp;
            // Radii are drawn from the cached settings, which the next updateBoids refreshes.
            p.radius = rand(boidRadiusMinNow, boidRadiusMaxNow);
            p.freeUntil = 0f;
        }
    }

    private void drawParticles(float alphaMult, float w, float h) {
        // Nothing to draw until the first update fills the pool.
        if (SHARED_PARTICLES.isEmpty()) return;
        SpriteAPI white = whiteSprite(); // 纯白样式用
        SpriteAPI atlas = atlasSprite(); // 图集纹理样式用
        if (white == null && atlas == null) return;
        /* 图集 4×4：每格采样区域四周内缩 inset */
        final float texSize = 1f / ATLAS_GRID, inset = ATLAS_INSET_PX / 128f * texSize;
        if (atlas != null) {
            atlas.setNormalBlend();
            // Each sample window is 0.25 - 2 * 0.00293, about 0.244, centred in its cell.
            atlas.setTexWidth(texSize - inset * 2f);
            atlas.setTexHeight(texSize - inset * 2f);
        }
        if (white != null) white.setNormalBlend();
        for (Particle p : SHARED_PARTICLES) {
            // Particles more than 12 px above or below the panel are skipped without being
            // removed.
            if (p.y < -12f || p.y > h + 12f) continue; // 出屏裁剪
            float ageLife = Math.min(1f, Math.max(0f, (p.maxAge - p.age) / PARTICLE_FADE_OUT));
            // Fades particles in the lowest 35% of the panel; for example, y = 70 with h = 400
            // gives 70 / 140 = 0.5.
            float ageRise = Math.min(1f, Math.max(0f, p.y / Math.max(1f, h * 0.35f)));
            // Fades in over the first 0.5 s of age, which also covers particles respawned at an
            // edge.
            float ageFade = Math.min(1f, p.age / 0.5f);
            // The final alpha is the product of all factors, so any one of them at 0 hides the
            // particle.
            float a = p.baseAlpha * alphaMult * ageLife * ageRise * ageFade;
            if (a <= 0.004f) continue;
            // Height normalised to 0..1 picks the color: bottomColor at y = 0 and topColor at y =
            // h.
            float pyNorm = Math.max(0f, Math.min(1f, p.y / Math.max(1f, h)));
            Color rc = lerp(p.bottomColor, p.topColor, pyNorm);
            if (p.atlasCell >= 0 && atlas != null) {
                int pc = p.atlasCell % 16;
                // Columns count from the left and rows from the bottom of the texture. Cell 6
                // gives column 2 and row 4 - 1 - 1 = 2; cell 0 gives row 3.
                int col = pc % ATLAS_GRID, row = ATLAS_GRID - 1 - pc / ATLAS_GRID;
                atlas.setTexX(col * texSize + inset);
                atlas.setTexY(row * texSize + inset);
                atlas.setColor(rc);
                atlas.setAlphaMult(a);
                /* size 由 vis / fill 反算，使同档图案在画面里大小一致 */
                float fill = (pc < ATLAS_FILL.length && ATLAS_FILL[pc] > 0.01f) ? ATLAS_FILL[pc] : 0.7f;
                // For example, vis 12 with fill 0.80 gives a 15 px sprite; the result is never
                // below 2 px.
                float sx = Math.max(2f, p.atlasVis / fill);
                atlas.setSize(sx, sx);
                atlas.setAngle(p.angle);
                /* 图集样式按中心放置并旋转 */
                atlas.renderAtCenter(pos.getX() + p.x, pos.getY() + p.y);
            } else if (white != null) {
                white.setColor(rc);
                white.setAlphaMult(a);
                white.setSize(p.size, p.size);
                // The white sprite is shared with the plate, so the angle is reset every time.
                white.setAngle(0f);
                white.render(pos.getX() + p.x, pos.getY() + p.y); /* 白方块左下角放置 */
            }
        }
    }

    // ---- 鸟群（Boids）空间网格：邻居只在附近格子里搜 ----
    private static float gridCellNow = BOID_RADIUS_MAX;
    /**
     * Rebuilt from scratch on each boid step; keys come from gridKey.
     */
    private static final HashMap<Long, List<Particle>> BOID_GRID = new HashMap<>();
    private static int gridX(float x) { return (int) Math.floor(x / Math.max(1f, gridCellNow)); }
    private static int gridY(float y) { return (int) Math.floor(y / Math.max(1f, gridCellNow)); }
    /**
     * Packs two cell indices into one long; for example, cell (3,5) becomes 300005.
     */
    private static long gridKey(int cx, int cy) { return cx * 100000L + cy; }
    private static List<Particle> gridCell(int cx, int cy) { return BOID_GRID.get(gridKey(cx, cy)); }

    // 鸟群参数缓存（由设置读取）
    private static int boidMaxNow = MAX_BOIDS;
    private static float boidRadiusMinNow = BOID_RADIUS_MIN, boidRadiusMaxNow = BOID_RADIUS_MAX;
    private static void refreshBoidSettings() {
        // Defaults used when settings cannot be read.
        int max = MAX_BOIDS; int rmin = 20; int rmax = 120;
        /* 读取设置失败时沿用默认值 */
        try { max = asihn_Settings.particleBoidMax(); rmin = asihn_Settings.particleRadiusMin(); rmax = asihn_Settings.particleRadiusMax(); }
        catch (Throwable ignored) {}
        /* 半径上下限颠倒时交换 */
        if (rmax < rmin) { int t = rmax; rmax = rmin; rmin = t; }
        // At least 100 boids are allowed, whatever the settings say.
        boidMaxNow = Math.max(100, max);
        boidRadiusMinNow = Math.max(1f, rmin);
        boidRadiusMaxNow = Math.max(boidRadiusMinNow, rmax);
        // The cell is half the largest radius. A neighbour within that radius is therefore at most
        // two cells away on each axis, which the ±2 loop in updateBoids covers.
        gridCellNow = Math.max(1f, boidRadiusMaxNow * 0.5f);
    }

    private static void buildBoidGrid(float w, float h) {
        // Cleared first, so cells from the previous step never carry stale particles.
        BOID_GRID.clear();
        try {
            for (Particle p : SHARED_PARTICLES) {
                long key = gridKey(gridX(p.x), gridY(p.y));
                List<Particle> cell = BOID_GRID.get(key);
                // New cells are created on demand; empty areas never get an entry.
                if (cell == null) { cell = new ArrayList<>(4); BOID_GRID.put(key, cell); }
                cell.add(p);
            }
        } catch (Throwable ignored) {}
    }

    /** 颜色线性插值，t∈[0,1]。 */
    private static Color lerp(Color a, Color b, float t) {
        // A null color on one side returns the other, so particles with a missing color still
        // draw.
        if (a == null) return b;
        if (b == null) return a;
        float k = Math.max(0f, Math.min(1f, t));
        // The three-argument constructor yields an opaque color; alpha is applied separately
        // through setAlphaMult.
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k));
    }

    /** 粒子推进，每帧步长上限 0.05s。 */
    @Override
    public void advance(float amount) {
        try {
        // Nothing advances until the panel is positioned.
        if (pos == null) return;
        float w = pos.getWidth();
        float h = pos.getHeight();
        if (w < 1 || h < 1) return;
        // Step capped at 0.05 s; negative or zero amounts are ignored.
        float dt = Math.min(0.05f, Math.max(0f, amount));
        if (dt <= 0f) return;
        updateParticles(dt, w, h);
        // Recording the time here keeps the renderBelow fallback idle while advance is running.
        lastFrameNs = System.nanoTime(); // 标记已推进，renderBelow 的后备推进据此跳过
        } catch (Throwable t) {
            // advance 异常不扩散到 render/其它插件
        }
    }

    private void updateParticles(float dt, float w, float h) {
        /* 暂停 → 粒子原地不动 */
        if (paused) return;
        /* 扩展模式接管时只推进扩展模式 */
        if (extraActive()) {
            // The extra mode receives dt and the pool stays untouched, so falling or boids resume
            // where they were when the mode is left, unless the pool was cleared.
            if (extraMode != null) {
                try { extraMode.advance(dt); }
                catch (Throwable t) {
                    Global.getLogger(asihn_IntelBackground.class).warn("外部模式推进失败", t);
                }
            }
            return;
        }
        // 尺寸变化才清空重填
        if (w >= 1f && h >= 1f && (prefilledW != w || prefilledH != h)) {
            SHARED_PARTICLES.clear();
            prefill(w, h);
            prefilledW = w;
            prefilledH = h;
        }

        // Boids use their own spawning and movement and skip the falling logic below.
        if (boidsMode()) { updateBoids(dt, w, h); return; }

        // spawn 率跟宽度挂钩，限制在 0.6~1.8 倍之间
        float spawnRateW = SPAWN_PER_SEC * Math.max(0.6f, Math.min(1.8f, w / 700f));
        sharedSpawnAcc += dt * spawnRateW;
        // At the cap the loop stops with the remainder still in the accumulator, which the 3.0 cap
        // that follows then limits.
        while (sharedSpawnAcc >= 1f && SHARED_PARTICLES.size() < MAX_PARTICLES) {
            sharedSpawnAcc -= 1f;
            spawnFalling(w, h);
        }
        // 到上限时丢弃多余累积量，避免之后突发补一片
        if (sharedSpawnAcc > 3f) sharedSpawnAcc = 3f;

        // Removal goes through the iterator so the list can shrink while it is traversed.
        Iterator<Particle> it = SHARED_PARTICLES.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.age += dt;
            // Removed once expired or 8 px below the bottom edge.
            if (p.age >= p.maxAge || p.y < -8f) {
                it.remove();
                continue;
            }
            // 平静期与急转弯交替
            if (p.deflected) {
                // When a gust ends the particle falls straight again and its next gust is
                // scheduled.
                if (p.age >= p.deflectUntil) {
                    p.deflected = false;
                    p.vx = 0f;
                    // Calm lasts 0.5 to 1.8 s from the current age.
                    p.nextDeflectAt = p.age + rand(CALM_MIN, CALM_MAX);
                }
            } else if (p.age >= p.nextDeflectAt) {
                // Gusts go left or right with equal chance.
                p.deflected = true;
                float dir = SHARED_RNG.nextBoolean() ? 1f : -1f;
                p.vx = dir * rand(DEFLECT_VX_MIN, DEFLECT_VX_MAX);
                // Gust length of 1.2 to 3.2 s; vy is unchanged, so the particle drifts diagonally.
                p.deflectUntil = p.age + rand(DEFLECT_MIN, DEFLECT_MAX);
            }
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            // A gust can carry a particle more than 6 px past a side edge, which removes it early.
            if (p.x < -6f || p.x > w + 6f) it.remove();
        }
    }

    // ════════ 鸟群（Boids）：聚集 / 绕开 / 随机 / 追随 ════════

    /** 鸟群推进：分离(绕开) + 对齐(追随) + 聚集(聚集) + 随机(扰动)，出界则从边缘重生。 */
    private void updateBoids(float dt, float w, float h) {
        // Settings are reread on every step, so changes show up without reopening the panel.
        refreshBoidSettings();
        // Boid spawn rate is 16 per second with the same width scaling; w = 700 gives exactly 16.
        float rateW = 16f * Math.max(0.6f, Math.min(1.8f, w / 700f));
        sharedSpawnAcc += dt * rateW;
        while (sharedSpawnAcc >= 1f && SHARED_PARTICLES.size() < boidMaxNow) {
            sharedSpawnAcc -= 1f;
            // New boids enter from a random edge.
            spawnBoid(w, h, true);
        }
        if (sharedSpawnAcc > 3f) sharedSpawnAcc = 3f;

        // The grid must be built before the neighbour loop, because the loop only searches the
        // grid.
        buildBoidGrid(w, h);

        for (Particle p : SHARED_PARTICLES) {
            // A radius of 1 or less falls back to 65 px.
            float range = p.radius > 1f ? p.radius : 65f; // 未设置半径时的默认感受半径
            float r2 = range * range;
            float sumVx = 0f, sumVy = 0f, sumX = 0f, sumY = 0f;
            float sepX = 0f, sepY = 0f;
            int count = 0;
            int cx = gridX(p.x), cy = gridY(p.y);
            // A 5x5 block of cells around the particle's own cell is searched.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    List<Particle> cell = gridCell(cx + dx, cy + dy);
                    if (cell == null) continue;
                    for (int k = 0; k < cell.size(); k++) {
                        Particle other = cell.get(k);
                        if (other == p) continue;
                        float ox = other.x - p.x, oy = other.y - p.y;
                        float d2 = ox * ox + oy * oy;
                        // Neighbours closer than 1 px are skipped so the division by d below stays
                        // away from zero.
                        if (d2 > r2 || d2 < 1f) continue;
                        count++;
                        sumVx += other.vx; sumVy += other.vy;
                        sumX += other.x; sumY += other.y;
                        float d = (float) Math.sqrt(d2);
                        // Separation weight runs from 1 just past 1 px to 0 at the edge of the
                        // range; at half the range it is 0.5.
                        float s = (range - d) / range; // 绕开：越近越强
                        sepX -= (ox / d) * s;
                        sepY -= (oy / d) * s;
                    }
                }
            }

            // 瞬时自由态：短时随机大扰动
            if (p.age >= p.freeUntil && SHARED_RNG.nextFloat() < BOID_FREE_CHANCE) {
                p.freeUntil = p.age + rand(BOID_FREE_MIN, BOID_FREE_MAX);
            }
            boolean freeActive = p.age < p.freeUntil;
            float ax, ay;
            if (freeActive) {
                // While free, flocking is ignored and only random acceleration of up to 90 per
                // axis applies.
                ax = rand(-90f, 90f);
                ay = rand(-90f, 90f);
            } else if (count > 0) {
                float cvx = sumVx / count, cvy = sumVy / count; // 对齐
                float cxm = sumX / count, cym = sumY / count;   // 聚集
                // Weights are alignment 1.8, cohesion 1.1 and separation 20, plus noise. A
                // neighbour average vx 20 above the boid's own adds 36 to ax from alignment alone.
                ax = (cvx - p.vx) * 1.8f + (cxm - p.x) * 1.1f + sepX * 20f // 分离
                        + rand(-35f, 35f);
                ay = (cvy - p.vy) * 1.8f + (cym - p.y) * 1.1f + sepY * 20f
                        + rand(-35f, 35f);
            } else {
                // A boid with no neighbours wanders randomly.
                ax = rand(-50f, 50f);
                ay = rand(-50f, 50f);
            }
            // BOID_GRAVITY is 0, so this adds nothing.
            ay += BOID_GRAVITY;
            // 偶发瞬时大推力
            if (SHARED_RNG.nextFloat() < BOID_KICK_CHANCE) {
                p.vx += rand(-120f, 120f);
                p.vy += rand(-120f, 120f);
            }

            p.vx += ax * dt;
            p.vy += ay * dt;
            float speed = (float) Math.sqrt(p.vx * p.vx + p.vy * p.vy);
            // Example: vx 150, vy 0 gives speed 150, and a scale of 120 / 150 = 0.8 brings vx to
            // 120.
            if (speed > BOID_MAX_SPEED) {
                p.vx *= BOID_MAX_SPEED / speed;
                p.vy *= BOID_MAX_SPEED / speed;
            } else if (speed < BOID_MIN_SPEED) {
                // 速度接近 0 时给随机速度，否则按下限放大
                if (speed < 1f) {
                    // Below 1 px/s the heading is unreliable, so a new random velocity up to 10
                    // per axis replaces it.
                    p.vx = rand(-BOID_MIN_SPEED, BOID_MIN_SPEED);
                    p.vy = rand(-BOID_MIN_SPEED, BOID_MIN_SPEED);
                } else {
                    p.vx *= BOID_MIN_SPEED / speed;
                    p.vy *= BOID_MIN_SPEED / speed;
                }
            }

            p.x += p.vx * dt;
            p.y += p.vy * dt;
            // Age advances after the move; respawn resets it to 0.
            p.age += dt;
            // 出界或寿命耗尽：从随机边缘重生
            if (p.x < -6f || p.x > w + 6f || p.y < -8f || p.y > h + 8f || p.age >= p.maxAge) {
                respawnAtEdge(p, w, h);
            }
        }
    }

    /** 边缘重生：随机选一侧，朝内侧进入。 */
    private void respawnAtEdge(Particle p, float w, float h) {
        // Each of the four sides has equal chance.
        int side = SHARED_RNG.nextInt(4);
        float ang;
        if (side == 0) { // 上
            // Angles between -150 and -30 degrees have a negative sine, so a boid placed on the
            // top side moves toward lower y, into the panel.
            p.x = rand(0f, w); p.y = h + rand(0f, 6f); ang = (float) Math.toRadians(rand(-150f, -30f));
        } else if (side == 1) { // 下
            p.x = rand(0f, w); p.y = -rand(0f, 6f); ang = (float) Math.toRadians(rand(30f, 150f));
        } else if (side == 2) { // 左
            // Angles between -60 and 60 degrees have a positive cosine, so a boid on the left side
            // moves right.
            p.x = -rand(0f, 5f); p.y = rand(0f, h); ang = (float) Math.toRadians(rand(-60f, 60f));
        } else { // 右
            p.x = w + rand(0f, 5f); p.y = rand(0f, h); ang = (float) Math.toRadians(rand(120f, 240f));
        }
        p.radius = rand(boidRadiusMinNow, boidRadiusMaxNow);
        p.freeUntil = 0f;
        // Entry speed is 35 to 90 px/s.
        float sp = rand(35f, 90f);
        p.vx = (float) Math.cos(ang) * sp;
        p.vy = (float) Math.sin(ang) * sp;
        p.age = 0f;
        // Boids live 600 s unless they leave the screen first.
        p.maxAge = BOID_LIFESPAN;
        p.size = rand(2f, 4f);
        p.baseAlpha = rand(0.2f, 0.45f);
        // Takes this instance's current colors, so recycled boids follow color changes.
        p.topColor = particleTop; p.bottomColor = particleBottom;
        // Restyles on every respawn, so plain squares and atlas cells are rolled again.
        applyStyleTo(p);
    }

    /** 生成下落粒子：从面板上沿上方进入。 */
    private void spawnFalling(float w, float h) {
        Particle p = new Particle();
        p.x = rand(0f, w);
        // Spawns up to 8 px above the top edge; fading by height and age hides the entry.
        p.y = h + rand(0f, 8f);
        p.vy = -rand(FALL_MIN, FALL_MAX);
        p.vx = 0f;
        p.size = rand(2f, 4f);
        p.baseAlpha = rand(0.2f, 0.45f);
        p.age = 0f;
        // Example: h = 400 and vy = -50 give 420 / 50 = 8.4 s; the next line makes maxAge between
        // 10.3 and 14 s.
        float travel = (h + 20f) / Math.max(1f, -p.vy);
        p.maxAge = Math.min(14f, travel * rand(1.05f, 1.5f) + 1.5f);
        // The first gust comes 0.35 to 1.6 s after spawn.
        p.nextDeflectAt = rand(0.35f, 1.6f);
        p.deflectUntil = 0f;
        p.deflected = false;
        p.topColor = particleTop; p.bottomColor = particleBottom;
        applyStyleTo(p);
        SHARED_PARTICLES.add(p);
    }

    /** 生成鸟群粒子。atEdge=true 随机边缘进入；false 整屏分布（预填充用）。 */
    private void spawnBoid(float w, float h, boolean atEdge) {
        Particle p = new Particle();
        if (atEdge) {
            // respawnAtEdge sets every needed field on the new object.
            respawnAtEdge(p, w, h);
            // Starting age 0 to 1 s offsets fade-in and free-state timing between boids spawned
            // together.
            p.age = rand(0f, 1f); // 小错开
            SHARED_PARTICLES.add(p);
        } else {
            p.x = rand(0f, w);
            p.y = rand(0f, h);
            p.radius = rand(boidRadiusMinNow, boidRadiusMaxNow);
            float ang = (float) (SHARED_RNG.nextFloat() * Math.PI * 2);
            float sp = rand(35f, 90f);
            p.vx = (float) Math.cos(ang) * sp;
            p.vy = (float) Math.sin(ang) * sp;
            p.size = rand(2f, 4f);
            p.baseAlpha = rand(0.2f, 0.45f);
            // Prefilled boids start past the 0.5 s fade-in, so they are fully visible on the first
            // frame.
            p.age = rand(0.5f, 3f);
            p.maxAge = BOID_LIFESPAN;
            // Gust fields are unused by boids and are zeroed for a falling-mode step after a
            // switch.
            p.nextDeflectAt = 0f;
            p.deflectUntil = 0f;
            p.deflected = false;
            p.topColor = particleTop; p.bottomColor = particleBottom;
            applyStyleTo(p);
            SHARED_PARTICLES.add(p);
        }
    }

    /** 初始预填充：让粒子从第一帧起就分布满面板。 */
    private void prefill(float w, float h) {
        if (boidsMode()) {
            refreshBoidSettings();
            // For example, boidMaxNow 400 gives max(80, 160) = 160; boidMaxNow 100 gives max(80,
            // 40) = 80.
            int fill = Math.max(80, Math.round(boidMaxNow * 0.4f));
            // Guarantees the prefill never exceeds the cap.
            if (fill > boidMaxNow) fill = boidMaxNow;
            for (int i = 0; i < fill; i++) spawnBoid(w, h, false);
            return;
        }
        // Always 100 falling particles, spread over the whole panel.
        for (int i = 0; i < 100; i++) {
            Particle p = new Particle();
            p.x = rand(0f, w);
            p.y = rand(0f, h);
            p.vy = -rand(FALL_MIN, FALL_MAX);
            p.vx = 0f;
            p.size = rand(2f, 4f);
            p.baseAlpha = rand(0.2f, 0.45f);
            // Starting age 0.5 to 2 s skips fade-in, and because the position is already on screen
            // the particles do not all expire at once.
            p.age = rand(0.5f, 2f);
            float travel = (h + 20f) / Math.max(1f, -p.vy);
            p.maxAge = Math.min(14f, travel * rand(1.05f, 1.5f) + 1.5f);
            p.nextDeflectAt = rand(0.35f, 1.6f);
            p.deflectUntil = 0f;
            p.deflected = false;
            p.topColor = particleTop;
            p.bottomColor = particleBottom;
            applyStyleTo(p);
            SHARED_PARTICLES.add(p);
        }
    }

    /**
     * Buttons are handled through the static handleModeButton, not through this method.
     */
    @Override
    public void buttonPressed(Object buttonId) {
    }

    /**
     * No events are consumed, so clicks reach the buttons and the rest of the panel.
     */
    @Override
    public void processInput(List<InputEventAPI> events) {
        // 不消费事件，避免影响面板其它元素
    }

    /**
     * All drawing happens in renderBelow, so the particles sit under the panel's own content.
     */
    @Override
    public void render(float alphaMult) {
        // 渲染挂在 renderBelow
    }

    /**
     * Uniform in [a, b) from the shared generator; when a > b the range simply runs downward.
     */
    private static float rand(float a, float b) {
        return a + SHARED_RNG.nextFloat() * (b - a);
    }
}
