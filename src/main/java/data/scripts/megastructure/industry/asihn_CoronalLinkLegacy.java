/*
 * Runs a probe facility that demands rare metals and gives its market one extra max-industries
 * slot while that demand is met, with upkeep multiplied by 1.3. apply() checks for a shortage on
 * every call and adds or removes the flat slot modifier to match. unapply() removes the slot and
 * upkeep modifiers before handing off to the parent's cleanup. The tooltip and image methods
 * describe the facility and pick a sprite, and on any error they fall back to the base behaviour.
 */
package data.scripts.megastructure.industry;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

/**
 * <p>星冕探针：需求稀有金属，供应满足时最大产业数 +1，维护费 ×1.3。</p>
 */
public class asihn_CoronalLinkLegacy extends asihn_MegaIndustry {

    public static final int RARE_METALS_DEMAND = 8;
    public static final int SLOT_BONUS = 1;

    public static final float UPKEEP_MULT = 1.3f;

    private static final String MOD_SLOT = "asihn_probe_slot";

    @Override
    public void apply() {
        // This calls the base-game apply(boolean) directly, so the AI-training branch in
        // asihn_MegaIndustry.apply() does not run for this class.
        super.apply(true);

        // 工业需求：稀有金属 8。
        demand(8, "rare_metals", RARE_METALS_DEMAND, "星冕探针");

        // 供给满足时 +1 额外最大工业数，短缺时取消。
        boolean shortage = false;
        try {
            int want = getDemand("rare_metals").getQuantity().getModifiedInt();
            float have = market.getCommodityData("rare_metals").getAvailable();
            // Example: a demand of 8 with 5 available is a shortage, so the slot bonus is removed.
            // A demand of 0 never counts as short, and a failed lookup leaves shortage false, so
            // the bonus stays.
            shortage = want > 0 && have < want;
        } catch (Throwable ignore) { /* 查询失败时视为不短缺 */ }
        if (!shortage) {
            market.getStats().getDynamic().getMod("max_industries")
                    .modifyFlat(MOD_SLOT, SLOT_BONUS, "星冕探针");
        } else {
            market.getStats().getDynamic().getMod("max_industries").unmodifyFlat(MOD_SLOT);
        }

        getUpkeep().modifyMult(MOD_SLOT + "_up", UPKEEP_MULT, "星冕探针");
    }

    @Override
    public void unapply() {
        try {
            market.getStats().getDynamic().getMod("max_industries").unmodifyFlat(MOD_SLOT);
        } catch (Throwable ignore) { /* 移除槽位加成失败时继续卸载 */ }
        getUpkeep().unmodifyMult(MOD_SLOT + "_up");
        super.unapply();
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, IndustryTooltipMode mode) {
        super.addPostDescriptionSection(tooltip, mode);
        try {
            tooltip.addPara("需求：稀有金属 %s；供应满足时最大产业数 %s（与本 mod 的星冕分流器效果可叠加）",
                    6f, Misc.getHighlightColor(),
                    String.valueOf(RARE_METALS_DEMAND), "+" + SLOT_BONUS);
            tooltip.addPara("维护费 ×%s", 4f, Misc.getHighlightColor(),
                    String.valueOf(UPKEEP_MULT));
        } catch (Throwable ignore) { /* 提示展示失败不应拖累设施本身 */ }
    }

    @Override
    public boolean isAvailableToBuild() {
        return true;
    }

    @Override
    public boolean showWhenUnavailable() {
        return true;
    }

    /**
     * 有行星实体时使用地面版贴图 {@code asihn_probe_surface}，否则使用 {@code asihn_probe_void}；
     * 贴图不可用时退回基类默认。
     */
    @Override
    public String getCurrentImage() {
        try {
            boolean surface = market != null && market.getPlanetEntity() != null;
            String spriteKey = surface ? "asihn_probe_surface" : "asihn_probe_void";
            String custom = Global.getSettings().getSpriteName("asihn_industry", spriteKey);
            if (custom != null) return custom;
        } catch (Throwable ignore) { /* 贴图缺失或未加载时退回基类默认 */ }
        return super.getCurrentImage();
    }
}
