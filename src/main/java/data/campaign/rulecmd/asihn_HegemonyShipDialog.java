/*
 * Runs the rule command behind a shipbuilding menu. With no parameter it shows a summary of the
 * quota and cost multiplier with three options, and the two blueprint choices open the built-in
 * custom production picker, capped at the quota and scaled by the multiplier. The
 * faction-blueprint choice limits the picker to hulls known to the "hegemony" faction. On
 * confirmation the order becomes cargo at once: weapons and fighters are added directly, while
 * ships are built in a throwaway fleet, fitted by an inflater and moved into mothballed storage,
 * and then a production report intel is posted. Every stage logs and swallows its own errors, so
 * the command always returns true.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCustomProductionPickerDelegateImpl;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FactionProductionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.ShipQuality;
import com.fs.starfarer.api.impl.campaign.fleets.DefaultFleetInflaterParams;
import com.fs.starfarer.api.impl.campaign.intel.misc.ProductionReportIntel;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.mission.asihn_HegemonyChain2;
import data.scripts.mission.asihn_HegemonyRewards;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 霸主造船对话。
 * {@value #OPT_SHIP}：选择用自己的蓝图还是霸主的蓝图。
 *   - {@value #OPT_OWN_BP}：用自己的蓝图造船（弹出原版 showCustomProductionPicker, 不限舰壳）；
 *   - {@value #OPT_HEG_BP}：用霸主蓝图造船（showCustomProductionPicker 仅显示霸主已知舰壳）；
 *   - {@value #OPT_BACK}：返回上一级。
 * 生产配额来自 asihn_HegemonyRewards.shipQuota()；成本倍率来自 asihn_HegemonyRewards.buildCostMult()。
 * 成品作为封存船（mothballed）发放到舰队货舱。
 */
public class asihn_HegemonyShipDialog extends BaseCommandPlugin {

    public static final String OPT_SHIP = "asihn_hegship_open";
    public static final String OPT_OWN_BP = "asihn_hegship_own";
    public static final String OPT_HEG_BP = "asihn_hegship_heg";
    public static final String OPT_BACK = "asihn_hegship_back";

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            // The first token picks the action, and no parameters means the menu. Any other id,
            // including the back option, also falls through to redrawing the menu.
            String choice = params != null && !params.isEmpty() ? params.get(0).toString() : OPT_SHIP;
            if (dialog == null) return true;
            TextPanelAPI text = dialog.getTextPanel();
            OptionPanelAPI opts = dialog.getOptionPanel();
            if (opts == null) return true;

            if (OPT_OWN_BP.equals(choice)) {
                showPicker(dialog, false);
            } else if (OPT_HEG_BP.equals(choice)) {
                showPicker(dialog, true);
            } else {
                menu(dialog, text, opts);
            }
        } catch (Throwable e) {
            Global.getLogger(asihn_HegemonyShipDialog.class).warn("造船菜单失败", e);
        }
        return true;
    }

    private void menu(InteractionDialogAPI dialog, TextPanelAPI text, OptionPanelAPI opts) {
        // Clearing first means reopening the menu replaces the earlier options instead of
        // appending to them.
        opts.clearOptions();
        // Both values are read fresh each time the menu opens. For example, a multiplier of 0.85
        // is shown as 85 through Math.round(mult * 100f).
        long quota = asihn_HegemonyRewards.shipQuota();
        float mult = asihn_HegemonyRewards.buildCostMult();

        if (text != null) {
            text.addPara("生产配额单上是空的，只有一行字：本月可用 " + Misc.getDGSCredits(quota)
                    + "，成本按 " + Math.round(mult * 100f) + "% 计。");
            text.addPara("值班军官问：“用你自己的图纸，还是用海军部的？”");
        }

        // Only the two blueprint options get the faction colour; the back option keeps the
        // default.
        Color hc = asihn_HegemonyMeetOption.factionColor();
        opts.addOption("用你自己的蓝图", OPT_OWN_BP);
        opts.addOption("用霸主提供的蓝图", OPT_HEG_BP);
        opts.addOption("返回上级", OPT_BACK);
        dialog.setOptionColor(OPT_OWN_BP, hc);
        dialog.setOptionColor(OPT_HEG_BP, hc);
    }

    private void showPicker(InteractionDialogAPI dialog, boolean filterHullToHegemony) {
        try {
            // These are captured as finals when the picker opens, so the picker keeps the quota
            // and multiplier from that moment even if they change before the player confirms.
            final long quota = asihn_HegemonyRewards.shipQuota();
            final float costMult = asihn_HegemonyRewards.buildCostMult();
            final boolean hegBlueprints = filterHullToHegemony;
            dialog.showCustomProductionPicker(new BaseCustomProductionPickerDelegateImpl() {
                @Override
                public float getCostMult() {
                    return costMult;
                }

                @Override
                public float getMaximumValue() {
                    // The long quota is converted to float to become the picker's value ceiling.
                    return quota;
                }

                @Override
                public Set<String> getAvailableShipHulls() {
                    if (!hegBlueprints) return null; // null = 不限舰壳
                    return hegemonyHulls();
                }

                @Override
                public void notifyProductionSelected(FactionProductionAPI production) {
                    try {
                        // Delivery runs before the monthly use is recorded. If marking fails, the
                        // goods are already in cargo and only the log entry follows.
                        convertToCargo(production);
                        asihn_HegemonyChain2.markMonthlyUsed();

                        if (dialog != null && dialog.getTextPanel() != null) {
                            dialog.getTextPanel().addPara("他审视了你的需求，然后上报。再过了一段时间后，他开口了：" +
                                    "“生产指令已下达。舰船会在几周内抵达您的港口，放心，我们不会解密您的蓝图。”");
                        }
                    } catch (Throwable e) {
                        Global.getLogger(asihn_HegemonyShipDialog.class).warn("造船下单失败", e);
                    }
                }
            });
        } catch (Throwable e) {
            Global.getLogger(asihn_HegemonyShipDialog.class).warn("弹出造船界面失败", e);
        }
    }

    /**
     * 把生产结果转成货物 + 挂原版情报。成品作为封存船（mothballed）发放。
     */
    private void convertToCargo(FactionProductionAPI production) {
        try {
            if (production == null) return;
            CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
            if (fleet == null || fleet.getCargo() == null) return;
            CargoAPI cargo = fleet.getCargo();

            ProductionReportIntel.ProductionData prod = new ProductionReportIntel.ProductionData();
            // Everything added to the player's cargo is mirrored into this manifest cargo, so the
            // report lists exactly what was delivered.
            CargoAPI manifestCargo = prod.getCargo("Order manifest");

            // Quality stays 1 when no capital market is found or the lookup throws. Otherwise it
            // is the "hegemony" faction's ship quality at that market.
            float quality = 1f;
            MarketAPI cap = null;
            try {
                cap = asihn_HegemonyChain2.capital();
                if (cap != null) quality = ShipQuality.getShipQuality(cap, "hegemony");
            } catch (Throwable ignored) {
            }

            // The temporary fleet only lets the inflater fit the ordered hulls; its members are
            // copied out afterwards.
            CampaignFleetAPI temp = Global.getFactory().createEmptyFleet("hegemony", "temp", true);
            temp.setCommander(Global.getSector().getPlayerPerson());

            DefaultFleetInflaterParams p = new DefaultFleetInflaterParams();
            p.quality = quality;
            p.mode = FactionAPI.ShipPickMode.PRIORITY_THEN_ALL;
            p.persistent = false;
            // A fresh random seed per order gives varied loadouts. blockHullmodsWithItemReqs keeps
            // the inflater from adding hull mods that need items.
            p.seed = new Random().nextLong();
            p.timestamp = null;
            p.blockHullmodsWithItemReqs = true;

            temp.setInflater(Misc.getInflater(temp, p));

            for (FactionProductionAPI.ItemInProductionAPI item : production.getCurrent()) {
                if (item == null) continue;
                int num = item.getQuantity();
                // Only ship, fighter and weapon items are handled; any other type is skipped.
                if (item.getType() == FactionProductionAPI.ProductionItemType.SHIP) {
                    for (int i = 0; i < num; i++) {
                        // Appending "_Hull" turns the spec id into a bare hull variant id, so spec
                        // X becomes X_Hull. One member is added per unit, so a quantity of 3 adds
                        // three members.
                        temp.getFleetData().addFleetMember(item.getSpecId() + "_Hull");
                    }
                } else if (item.getType() == FactionProductionAPI.ProductionItemType.FIGHTER) {
                    cargo.addFighters(item.getSpecId(), num);
                    manifestCargo.addFighters(item.getSpecId(), num);
                } else if (item.getType() == FactionProductionAPI.ProductionItemType.WEAPON) {
                    cargo.addWeapons(item.getSpecId(), num);
                    manifestCargo.addWeapons(item.getSpecId(), num);
                }
            }

            // Inflation must run after all hulls are added and before the members are copied out,
            // or the delivered ships would keep empty fits.
            temp.inflateIfNeeded();
            for (FleetMemberAPI member : temp.getFleetData().getMembersListCopy()) {
                // Each fitted member goes both into the player's mothballed storage and into the
                // manifest.
                cargo.getMothballedShips().addFleetMember(member);
                manifestCargo.getMothballedShips().addFleetMember(member);
            }

            try {
                // cap can still be null here when no capital was found. The report has its own
                // try, so a failure there cannot undo the goods already added.
                ProductionReportIntel report = new ProductionReportIntel(cap, prod,
                        production.getTotalCurrentCost(), production.getAccruedProduction(), false);
                Global.getSector().getIntelManager().addIntel(report);
            } catch (Throwable e) {
                Global.getLogger(asihn_HegemonyShipDialog.class).warn("挂原版生产情报失败（货物已发放）", e);
            }
        } catch (Throwable e) {
            Global.getLogger(asihn_HegemonyShipDialog.class).warn("生产结果转货物失败", e);
        }
    }

    /** 霸主蓝图舰壳清单：取霸主派系的已知舰壳。 */
    private Set<String> hegemonyHulls() {
        // The LinkedHashSet keeps the faction's order. On failure or a missing faction the set
        // comes back empty rather than null, so the picker shows no hulls instead of dropping the
        // restriction.
        Set<String> out = new LinkedHashSet<>();
        try {
            FactionAPI heg = Global.getSector().getFaction("hegemony");
            if (heg == null) return out;
            Set<String> known = heg.getKnownShips();
            if (known != null) out.addAll(known);
        } catch (Throwable e) {
            Global.getLogger(asihn_HegemonyShipDialog.class).warn("取霸主蓝图失败", e);
        }
        return out;
    }
}
