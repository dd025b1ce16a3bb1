/*
 * Market condition that works only when the market's star system has a star. In that case it
 * suppresses a fixed set of climate and light conditions plus any extra ids from the compat class.
 * It also adds a flat +2 food supply bonus to the market's farming industry, or to aquaculture if
 * there is no farming. apply and unapply build the same union and use the same uid key, so unapply
 * reverses what apply added. The tooltip describes these effects and warns when the system has no
 * star.
 */
package data.scripts.terraforming.conditions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.characters.MarketConditionSpecAPI;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.stations.asihn_SiphonStation;
import data.scripts.terraforming.TerraformAvailabilityChecker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

// 反射阵列：星系里有恒星时
//   ① 抑制一组环境条件（过热、极寒、光照贫瘠、黑暗），检测到 TASC 时再并入其压制清单；
//   ② 给农业或水产养殖 +2 食品供应。
// 星系里没有恒星则两者都不生效。
public class asihn_SolarArray extends BaseMarketConditionPlugin {

    /** 必抑制清单（环境：过热/极寒/光照贫瘠/黑暗）。 */
    private static final String[] SUPPRESSED = new String[] {
            "hot", "cold", "poor_light", "dark",
    };

    /**
     * Flat amount added to the industry's supply-from-other modifier; the tooltip shows the same
     * number.
     */
    private static final int FARMING_BONUS = 2;

    /** @return 本 mod 必抑制清单 ∪ 检测到 TASC 时其压制清单（去重）。 */
    private List<String> suppressedUnion() {
        // Builds a new list on every call: local ids first, in array order, then compat ids not
        // already present, skipping nulls. For example, compat ["cold", "x", null] gives hot,
        // cold, poor_light, dark, x.
        List<String> out = new ArrayList<String>();
        for (String id : SUPPRESSED) out.add(id);
        for (String id : asihn_TascSolarArrayCompat.suppressedConditions()) {
            if (id != null && !out.contains(id)) out.add(id);
        }
        return out;
    }

    public void apply(String uid) {
        // 反射阵需星系里有恒星才运作：无恒星则不抑制环境条件、不给+2食品。
        if (!hasStar()) return;
        // The union is rebuilt on each apply, so the compat list is read again every time.
        for (String id : suppressedUnion()) market.suppressCondition(id);
        Industry farm = farmOrAquaculture();
        // Keyed by uid so that unapply removes exactly this entry; the label is the condition name
        // lower-cased with its first letter capitalised.
        if (farm != null) farm.getSupplyBonusFromOther().modifyFlat(uid, FARMING_BONUS,
                Misc.ucFirst(condition.getName().toLowerCase()));
    }

    public void unapply(String uid) {
        // There is no star check here: every id in the union is unsuppressed and the uid bonus is
        // removed whether or not apply acted.
        for (String id : suppressedUnion()) market.unsuppressCondition(id);
        Industry farm = farmOrAquaculture();
        if (farm != null) farm.getSupplyBonusFromOther().unmodifyFlat(uid);
    }

    /** 所在市场的星系里是否有恒星。无恒星的地方反射阵不运作。 */
    private boolean hasStar() {
        if (market == null) return false;
        // Resolves the market's system through the checker and passes it to the siphon station
        // helper; a null market counts as having no star.
        return asihn_SiphonStation.systemHasStar(TerraformAvailabilityChecker.systemOf(market));
    }

    /** 找农业（{@code farming}）或水产养殖（{@code aquaculture}）。两者都没有则返回 null。 */
    private Industry farmOrAquaculture() {
        if (market == null) return null;
        // Farming is chosen when both exist; aquaculture is tried only when farming is absent.
        Industry ag = market.getIndustry("farming");
        if (ag == null) ag = market.getIndustry("aquaculture");
        return ag;
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        float opad = 10f;
        Color h = Misc.getHighlightColor();
        List<String> names = new ArrayList<String>();
        // Only the fixed local ids are named here; ids that have no condition spec are left out
        // without notice.
        for (String id : SUPPRESSED) {
            MarketConditionSpecAPI s = Global.getSettings().getMarketConditionSpec(id);
            if (s != null) names.add(s.getName());
        }
        // 有水面条件时显示为水产养殖，否则为农业。
        String farmName = "农业";
        // The label depends on the water_surface condition, not on which industry
        // farmOrAquaculture actually finds.
        if (market != null && market.hasCondition("water_surface")) farmName = "水产养殖";
        tooltip.addPara(
                "抵消以下条件的影响：%s。\n\n食品产出 +%s（%s）。",
                opad, h, new String[]{Misc.getAndJoined(names), String.valueOf(FARMING_BONUS), farmName});
        // This line appears whenever the other mod is detected, even if its list later comes back
        // empty.
        if (asihn_TascSolarArrayCompat.enabled()) {
            tooltip.addPara("已并入 TASC 的压制清单与【反射阵列】自动放置（检测到 TASC 时生效）。",
                    3f, h);
        }
        // 无恒星的星系里反射阵不运作 → 一个都不抑制、也不给+2食品。
        if (!hasStar()) {
            tooltip.addPara("该星系里没有恒星：轨道镜/遮阳板无从生效——这里既不抵消条件也拿不到农业加成；寒冷请改用 %s。",
                    3f, Misc.getNegativeHighlightColor(), "地热场（地核加热钻）");
        }
    }
}
