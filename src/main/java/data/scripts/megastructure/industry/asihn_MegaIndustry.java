/*
 * Serves as the shared base for the mod's megastructure industries, and its extra behaviour turns
 * on only when the industry id is one of the two AI-training ids. For those, apply() places three
 * commodity demands, a 0.1 megastructure upkeep multiplier and a core discount for beta or better,
 * and unapply() removes the keyed modifiers. coreTier() feeds the demand cut and the re-roll
 * chance. The static helpers let other code read the combined re-roll chance and the improvement
 * state of a market's training facilities without holding an instance. Subclasses stay unbuildable
 * and hidden unless they override those methods.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

/**
 * <p>巨型结构设施的基类。AI 训练设施（{@code asihn_ai_training} /
 * {@code asihn_ai_training_right}）施加三项需求、巨型结构维护倍率与 AI 核心效果：
 * <ul>
 *   <li>{@link #coreTier()}：0/1/2/3，对应 未装/γ/β/α；</li>
 *   <li>{@link #coreDemandCut()}：装有任意核心时三项需求 -1；</li>
 *   <li>{@link #extraRollChance()}：α 50% / β、γ 10% / 无核心 0%；</li>
 *   <li>{@link #canImprove()} 与 {@link #canInstallAICores()}：仅 AI 训练设施为 true。</li>
 * </ul>
 */
public class asihn_MegaIndustry extends BaseIndustry {

    public static final String ID_CORONAL_LINK = "asihn_coronal_link";
    public static final String ID_AI_TRAINING = "asihn_ai_training";
    public static final String ID_AI_TRAINING_RIGHT = "asihn_ai_training_right";

    /* modifier 键（仅基类用） */
    private static final String MOD_MEGA = "asihn_mega";
    private static final String MOD_CORE = "asihn_mega_ai_core";

    /* ——— 可调平衡参数 ——— */
    /** 科岚槽位加成。 */
    public static final int LINK_INDUSTRY_BONUS = 1;
    /** 科岚稀有金属需求量。 */
    public static final int LINK_RARE_METALS_DEMAND = 10;
    /** AI 训练挥发物需求量。 */
    public static final int AI_VOLATILES_DEMAND = 10;
    /** 巨型结构维护倍率 ×0.1。 */
    public static final float MEGA_UPKEEP_MULT = 0.1f;

    /** 改良后训练判定的点值加成。 */
    public static final int AI_IMPROVE_ROLL_BONUS = 10;

    /** β 核心维护缩减。 */
    public static final float CORE_BETA_UPKEEP_MULT = 0.7f;

    /** 是否为 AI 训练设施。 */
    private boolean isAiTraining() {
        // Improvement, AI-core installation, the demand and upkeep effects and the improvement
        // tooltip all depend on this id check, so a subclass with any other id gets none of them.
        String id = getId();
        return ID_AI_TRAINING.equals(id) || ID_AI_TRAINING_RIGHT.equals(id);
    }

    @Override
    public void apply() {
        super.apply(true);

        // Only the industry object registered under its id on the market goes past this point, so
        // stray copies add no demand or upkeep modifiers.
        if (!installedInstance()) return;

        // AI 训练：三项需求、巨型结构维护倍率与 β 核心维护缩减。
        if (isAiTraining()) {
            int size = market.getSize();
            int cut = coreDemandCut();
            demand("supplies", Math.max(0, size - 2 - cut), "AI 训练");
            demand("heavy_machinery", Math.max(0, size - 3 - cut), "AI 训练");
            // Example at size 6: with no core the demands are supplies 4, heavy machinery 3 and
            // fuel 7. With any core each drops by one, to 3, 2 and 6, and max(0, …) keeps small
            // markets at zero.
            demand("fuel", Math.max(0, size + 1 - cut), "AI 训练");
            getUpkeep().modifyMult(MOD_MEGA, MEGA_UPKEEP_MULT, "巨型结构");
            // Alpha (tier 3) also passes this check, so both alpha and beta get the 0.7 upkeep
            // multiplier. Otherwise the key is cleared, so removing a core drops the discount.
            if (coreTier() >= 2) {
                getUpkeep().modifyMult(MOD_CORE, CORE_BETA_UPKEEP_MULT, "AI 核心（β）");
            } else {
                getUpkeep().unmodifyMult(MOD_CORE);
            }
        }
    }

    @Override
    public void unapply() {
        super.unapply();
        if (market != null) {
            market.getStats().getDynamic().getMod("max_industries").unmodifyFlat(MOD_MEGA);
            getUpkeep().unmodifyMult(MOD_MEGA);
            getUpkeep().unmodifyMult(MOD_CORE);
        }
    }

    private boolean installedInstance() {
        MarketAPI m = getMarket();
        return m != null && m.getIndustry(getId()) == this;
    }

    /** 设施本身不可直接建造。 */
    @Override
    public boolean isAvailableToBuild() { return false; }

    @Override
    public boolean showWhenUnavailable() { return false; }

    @Override
    public boolean canImprove() {
        return isAiTraining(); // 仅 AI 训练设施可改良
    }

    @Override
    public void addImproveDesc(TooltipMakerAPI info, ImprovementDescriptionMode mode) {
        boolean isDropdown = mode == ImprovementDescriptionMode.INDUSTRY_TOOLTIP;
        if (isAiTraining()) {
            // The bonus shown comes from AI_IMPROVE_ROLL_BONUS, so changing that constant also
            // changes the tooltip text.
            info.addPara(isDropdown
                            ? "训练判定 +%s（点值越高，α/β 越容易命中）"
                            : "使 AI 核心训练的判定 +%s（点值越高，α/β 越容易命中）。",
                    0f, Misc.getHighlightColor(),
                    String.valueOf(AI_IMPROVE_ROLL_BONUS));
        }
        super.addImproveDesc(info, mode);
    }

    /** 当前 AI 核心档位：0=无，1=γ，2=β，3=α。 */
    public int coreTier() {
        String id = getAICoreId();
        if ("alpha_core".equals(id)) return 3;
        if ("beta_core".equals(id)) return 2;
        if ("gamma_core".equals(id)) return 1;
        return 0;
    }

    /** 装有任意 AI 核心时三项需求 -1。 */
    public int coreDemandCut() {
        return coreTier() >= 1 ? 1 : 0;
    }

    /** 每次训练判定的再抽几率：α 50%；β、γ 10%；无核心 0%。 */
    public float extraRollChance() {
        int t = coreTier();
        if (t >= 3) return 0.5f;
        if (t >= 1) return 0.1f;
        return 0f;
    }

    /** 当前设施有无剧情点（已改良=有）。 */
    public boolean hasStoryPoint() {
        return isImproved();
    }

    /**
     * 该市场两处 AI 训练设施的 {@link #extraRollChance()} 之和，封顶 1.0。
     * 市场为空时返回 0。
     */
    public static float totalExtraRollChance(MarketAPI m) {
        if (m == null) return 0f;
        float total = 0f;
        // Only the two fixed training ids are summed, and each counts only if it is an
        // asihn_MegaIndustry instance. For example, alpha plus beta gives 0.5+0.1=0.6, while two
        // alphas give 1.0, and the cap keeps any sum at or below 1.
        for (String id : new String[]{ID_AI_TRAINING, ID_AI_TRAINING_RIGHT}) {
            Industry ind = m.getIndustry(id);
            if (ind instanceof asihn_MegaIndustry) {
                total += ((asihn_MegaIndustry) ind).extraRollChance();
            }
        }
        return Math.min(1f, total);
    }

    /** 主 AI 训练设施是否已改良。 */
    public static boolean isAiTrainingImproved(MarketAPI m) {
        if (m == null) return false;
        // Only the main training id is checked, so improving the right-hand facility does not
        // count here.
        Industry ai = m.getIndustry(ID_AI_TRAINING);
        return ai != null && ai.isImproved();
    }

    @Override
    public boolean canInstallAICores() {
        return isAiTraining(); // 仅 AI 训练设施可安装 AI 核心
    }

    @Override
    protected void addAlphaCoreDescription(TooltipMakerAPI info, AICoreDescriptionMode mode) {
        super.addAlphaCoreDescription(info, mode);
        info.addPara("本设施：每次训练判定有 %s 的几率再抽一次。",
                4f, Misc.getHighlightColor(), "50%");
    }

    @Override
    protected void addBetaCoreDescription(TooltipMakerAPI info, AICoreDescriptionMode mode) {
        super.addBetaCoreDescription(info, mode);
        info.addPara("本设施：维护费 %s。",
                4f, Misc.getHighlightColor(), "-30%");
    }

    @Override
    protected void addGammaCoreDescription(TooltipMakerAPI info, AICoreDescriptionMode mode) {
        super.addGammaCoreDescription(info, mode);
        info.addPara("本设施：三项需求（补给 / 重型机械 / 燃料）各 %s，且每次训练判定有 %s 的几率再抽一次。",
                4f, Misc.getHighlightColor(), "-1", "10%");
    }
}
