/*
 * Plays a timed stabilising-field animation around a campaign entity, then settles its effect.
 * init reads the star radius from the plugin parameter and derives two colours from the system
 * star's icon colour. advance adds up elapsed time. Once DURATION is reached it calls
 * asihn_Megastructure.finishStablePoint for the host's system exactly once and removes the host
 * from its location. render draws three glow layers, a core and a ring, all sized from starRadius,
 * fading by the envelope in alpha() and sliding from bright to deep as progress runs from 0 to 1.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.BaseCustomEntityPlugin;

import java.awt.Color;

//稳定场动画生命周期效应

public class asihn_StabilizerEffectPlugin extends BaseCustomEntityPlugin {

    /**
     * Total length of the show, in the same units as advance's amount; render's progress p is
     * elapsed divided by this.
     */
    private static final float DURATION = 9.0f;
    
    private static final float FADE_IN = 1.5f;
    
    /**
     * Fade-out fills the last 2 units, so full alpha holds from elapsed 1.5 to 7.
     */
    private static final float FADE_OUT = 2.0f;

    //场层从内到外：半径倍率、最大视觉的透明度
    private static final float[] FIELD_FACTORS = {0.55f, 0.85f, 1.15f};
    /**
     * Parallel to FIELD_FACTORS: index i of both arrays describes the same layer, so the two
     * arrays must keep the same length.
     */
    private static final float[] FIELD_ALPHAS  = {0.85f, 0.60f, 0.42f};
    
    private static final float CORE_FACTOR = 0.45f;   //星核层半径倍率
    
    private static final float CORE_ALPHA  = 0.7f;

    //薄环透明度
    private static final float RING_ALPHA = 0.40f;
    //薄环半径 = starRadius × RIM_FACTOR（外缘约落在该半径）
    private static final float RIM_FACTOR = 1.15f;
    //薄环在贴图上的半径占比（asihn_stabilizer_ring.png），
    //用于把目标外缘尺寸换算成贴图的 setSize
    private static final float RING_RADIUS_FRACTION = 0.42f;

    //星半径兜底
    private static final float FALLBACK_RADIUS = 800f;

    //起始端向白色混合的比例
    private static final float TO_WHITE_BRIGHT = 0.70f;
    
    //结束端向白色混合的比例
    private static final float TO_WHITE_DEEP   = 0.10f;

    private static final String SPRITE_CATEGORY = "asihn_entity";
    private static final String KEY_GLOW = "asihn_stabilizer_glow";
    private static final String KEY_RING = "asihn_stabilizer_ring";

    /**
     * Set in init; advance and render do nothing while it is null.
     */
    private transient SectorEntityToken host;

    /**
     * Loaded lazily on the first render, and retried on later frames while loading returns null.
     */
    private transient SpriteAPI glow;
    private transient SpriteAPI ring;

    private float elapsed;
    
    private float starRadius = FALLBACK_RADIUS;
    
    //渐变的端点：bright=起始（偏白）→ deep=结束（偏星体色）
    private Color bright = new Color(220, 235, 255);
    private Color deep = new Color(160, 200, 255);

    private boolean finished; //保证收尾只结算一次

    @Override
    public void init(SectorEntityToken entity, Object pluginParams) {
        super.init(entity, pluginParams);
        this.host = entity;
        
        //插件参数：星半径
        try {
            if (pluginParams instanceof Number) {
                float r = ((Number) pluginParams).floatValue();
                // Only values above 1 are taken. For example, 1200f gives starRadius 1200, while
                // 0.5, a non-number or null keeps the 800 fallback.
                if (r > 1f) starRadius = r;
            }
        } catch (Throwable ignored) {
        }
        
        //色相取自本星，两端点按不同比例向白色混合
        Color tint = starColor(entity);
        // With the fallback tint (150,205,255), bright becomes (223,240,255) and deep
        // (160,210,255); mix truncates the fractions.
        bright = mix(tint, Color.WHITE, TO_WHITE_BRIGHT);
        deep = mix(tint, Color.WHITE, TO_WHITE_DEEP);
    }

    //取本星色相（主恒星 spec 的图标色）；取不到用蓝白兜底
    private static Color starColor(SectorEntityToken entity) {
        try {
            if (entity == null) return new Color(150, 205, 255);
            StarSystemAPI sys = entity.getStarSystem();
            PlanetAPI star = sys != null ? sys.getStar() : null;
            if (star == null || star.getSpec() == null) return new Color(150, 205, 255);
            Color c = star.getSpec().getIconColor();
            return c != null ? c : new Color(150, 205, 255);
        } catch (Throwable ignored) {
            return new Color(150, 205, 255);
        }
    }

    //sprite懒加载
    private static SpriteAPI load(SpriteAPI hit, String key) {
        // Returns the given sprite unchanged when it is already loaded. Any exception from the
        // settings lookup yields null, and render then skips that part of the drawing.
        if (hit != null) return hit;
        try {
            return Global.getSettings().getSprite(SPRITE_CATEGORY, key);
        } catch (Throwable t) {
            return null;
        }
    }

    //生命周期包络：渐显~静止~淡退，归一到[0,1]
    private float alpha() {
        // Example: elapsed 0.75 gives 0.5; elapsed 8 leaves out = 1 and gives 0.5. Past DURATION,
        // out turns negative and max clamps the result to 0.
        if (elapsed < FADE_IN) return Math.max(0f, elapsed / FADE_IN);
        float out = DURATION - elapsed;
        if (out < FADE_OUT) return Math.max(0f, out / FADE_OUT);
        return 1f;
    }

    //按 t(0=a → 1=b) 在双端点间线性求色
    private static Color mix(Color a, Color b, float t) {
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        int r = (int) (a.getRed()   + (b.getRed()   - a.getRed())   * t);
        int g = (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t);
        int bl = (int) (a.getBlue()  + (b.getBlue()  - a.getBlue())  * t);
        
        return new Color(r, g, bl);
    }

    //态色：单次渐变（scaleProgress：0→bright，1→deep）
    private Color tone(float scaleProgress) {
        return mix(bright, deep, scaleProgress);
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);
        if (host == null) return;

        elapsed += amount;
        if (elapsed < DURATION) return;

        // The flag makes the stable point get created only once, even though advance keeps being
        // called on later frames. A failure is logged and not retried.
        if (!finished) {
            finished = true;
            try {
                asihn_Megastructure.finishStablePoint(host.getStarSystem());	//生成稳定点
            } catch (Throwable t) {
                Global.getLogger(asihn_StabilizerEffectPlugin.class).warn("稳定场收尾时生成稳定点失败（详见日志）", t);
            }
        }
        
        //演出结束移除绘制体本身
        try {
            // Removal is attempted on every frame past DURATION, not only on the frame that
            // finished.
            if (host.getContainingLocation() != null) {
                host.getContainingLocation().removeEntity(host);
            }
        } catch (Throwable ignored) {
            Global.getLogger(asihn_StabilizerEffectPlugin.class).warn("稳定场动画收尾失败（不影响游戏）", ignored);
        }
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        if (host == null || host.getLocation() == null) return;
        // Drawing happens only on the STATIONS layer, so each frame draws the effect once instead
        // of once per layer.
        if (layer != CampaignEngineLayers.STATIONS) return;

        if (glow == null) glow = load(glow, KEY_GLOW);
        if (ring == null) ring = load(ring, KEY_RING);

        float p = elapsed / DURATION;			//演出进度
        float a = alpha();
        // Multiplier swinging between 0.7 and 1.0; sin(elapsed*7) repeats about every 0.9 units of
        // elapsed.
        float pulse = 0.85f + 0.15f * (float) Math.sin(elapsed * 7.0); //脉冲

        float cx = host.getLocation().x;
        float cy = host.getLocation().y;

        //三层稳定场：以星半径×倍率定尺寸，随进度扩张并渐变、微呼吸
        if (glow != null) {
            glow.setAdditiveBlend();
            for (int i = 0; i < FIELD_FACTORS.length; i++) {
                // Outer layers grow faster. At p = 0.5 the third layer (i = 2) is starRadius ×
                // 1.15 × 1.18, which is 1085.6 for the 800 fallback; setSize gets twice that
                // because size is a radius.
                float size = starRadius * FIELD_FACTORS[i] * (1f + 0.12f * p * (i + 1));
                // Each outer layer is shifted 0.12 further toward deep, so the outermost layer
                // reaches the deep colour at p = 0.76.
                glow.setColor(tone(Math.min(1f, p + 0.12f * i)));
                glow.setAlphaMult(Math.min(1f, a * FIELD_ALPHAS[i] * pulse));
                glow.setSize(size * 2f, size * 2f);
                glow.renderAtCenter(cx, cy);
            }
            //星核：中心一层，压在场层上方
            float coreSize = starRadius * CORE_FACTOR;
            glow.setColor(tone(Math.min(1f, p + 0.25f)));
            glow.setAlphaMult(Math.min(1f, a * CORE_ALPHA * pulse));
            glow.setSize(coreSize * 2f, coreSize * 2f);
            glow.renderAtCenter(cx, cy);
            // One glow sprite serves all four draws, so colour, alpha and size are reset before
            // each draw, and the blend is returned to normal at the end.
            glow.setNormalBlend();
        }

        //薄环：半径跟随 starRadius，随进度扩张
        if (ring != null) {
            // Uses the same growth as the outermost field layer; at p = 1 the scale is 1.36.
            float scale = 1f + 0.12f * p * FIELD_FACTORS.length;
            //换算为贴图 setSize：外缘落在 starRadius × RIM_FACTOR × 扩张 附近
            float sz = starRadius * RIM_FACTOR * scale / RING_RADIUS_FRACTION;
            ring.setAdditiveBlend();
            ring.setColor(tone(Math.min(1f, p + 0.20f)));
            ring.setAlphaMult(Math.min(1f, a * RING_ALPHA * pulse));
            ring.setSize(sz, sz);
            ring.renderAtCenter(cx, cy);
            ring.setNormalBlend();
        }
    }
}
