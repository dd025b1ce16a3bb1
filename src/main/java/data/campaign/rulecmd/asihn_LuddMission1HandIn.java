/*
 * Rule command that settles the first Luddic delivery against the player fleet's cargo and then
 * moves the chain forward. Cargo is checked and removed first. Payment, reputation and completion
 * follow, and each later step runs in its own try block. Because of that, a failure in starting
 * mission two, opening the cathedral chain or posting the message never undoes the materials or
 * payment already handled. execute always returns true, even when cargo is short or an error is
 * logged.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.mission.asihn_LuddChurchChain;
import data.scripts.mission.asihn_LuddMission2;

import java.util.List;
import java.util.Map;

/**
 * 卢德任务一交付：上交 2000 金属 + 1000 稀有金属。
 *
 * 流程：
 *  1. 货不够时提示差额并结束；够了就从玩家货柜扣除。
 *  2. 发放星币（基础价估值 ×1.5，再乘赞助者奖励乘数）与好感。
 *  3. 标记任务一完成并缓和威胁。
 *  4. 开始任务二（asihn_LuddMission2.begin），并确保大教堂链已开。
 *  5. 发一条完成主题消息。
 */
public class asihn_LuddMission1HandIn extends BaseCommandPlugin {

    /**
     * These amounts drive the cargo check, the removal, payoutCredits and the message text, so
     * changing them also changes the reward.
     */
    public static final int REQ_METALS = 2000;
    public static final int REQ_RARE = 1000;

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                           Map<String, MemoryAPI> memoryMap) {
        try {
            addPara(dialog, "（任务一：交付建材）");

            CargoAPI cargo = playerCargo();
            // With no player fleet there is nothing to check, so only the header line is shown and
            // the rule still counts as handled.
            if (cargo == null) return true;
            // Quantities are truncated to int before comparison, so 1999.9 metals counts as 1999
            // and fails the check.
            int metals = (int) cargo.getCommodityQuantity(Commodities.METALS);
            int rare = (int) cargo.getCommodityQuantity(Commodities.RARE_METALS);
            // Both amounts must be met. For example, 2500 metals with 900 rare metals fails here,
            // and nothing is removed.
            if (metals < REQ_METALS || rare < REQ_RARE) {
                addPara(dialog, "你手上的货不够。金属 " + metals + "/" + REQ_METALS
                        + "，稀有金属 " + rare + "/" + REQ_RARE + "。补齐了再来找施工队。");
                return true;
            }

            // Removal happens only after both checks pass, so a short hand-in never loses cargo;
            // any surplus above the required amounts stays.
            cargo.removeCommodity(Commodities.METALS, REQ_METALS);
            cargo.removeCommodity(Commodities.RARE_METALS, REQ_RARE);

            // Rounding is applied once, after multiplying. If payoutCredits returns 30000 and the
            // multiplier is 1.2, the player receives 36000.
            long credits = Math.round(payoutCredits() * asihn_MegaSkills.patronCreditsRewardMult());
            // A failure here is only logged; the materials are already gone, and the rest of the
            // completion still runs.
            try {
                cargo.getCredits().add(credits);
            } catch (Throwable t) {
                Global.getLogger(asihn_LuddMission1HandIn.class).warn("发放任务一星币失败", t);
            }
            // The base is 10 points before the multiplier; a multiplier of 1.25 gives round(12.5)
            // = 13.
            int rep = Math.round(10f * asihn_MegaSkills.patronRelationRewardMult());
            asihn_LuddChurchChain.addReputation(rep);

            // Completion is recorded before mission two is attempted, so a failure there still
            // leaves mission one done.
            asihn_LuddChurchChain.markMission1Done();
            asihn_LuddChurchChain.easeThreat("象征（一）完成");

            // 晋升任务二：以施工队记下的工地为起点
            try {
                // home stays null when the target is not a fleet (fleetOf gives null and the inner
                // catch absorbs the throw) or the site key is unset; begin is still called with
                // it.
                String home = null;
                try {
                    home = fleetOf(dialog).getMemoryWithoutUpdate().getString("$asihn_builder_site");
                } catch (Throwable ignore) {
                }
                asihn_LuddMission2.begin(home, fleetOf(dialog));
            } catch (Throwable ignore) {
            }
            // 确保大教堂链已开
            try {
                // The check keeps the cathedral chain from being started a second time if it was
                // already opened.
                if (!asihn_LuddChurchChain.cathedralStarted()) {
                    asihn_LuddChurchChain.startCathedralAtGilead();
                }
            } catch (Throwable ignore) {
            }

            try {
                // The message reports the computed credits even if adding them to the cargo failed
                // above.
                asihn_MegaConstruction.notifyTitled(
                        "象征（一）已完成",
                        "建材已交付。施工队开始动工。",
                        "金属 " + REQ_METALS + " 与稀有金属 " + REQ_RARE
                                + " 已清点入库。作为交换，卢德教会支付了 "
                                + Misc.getDGSCredits(credits)
                                + "。你与卢德教会的关系改善了 " + rep + " 点。\n\n"
                                + "但事情没完。",
                        "asihn_msg_mega");
            } catch (Throwable ignore) {
            }
            addPara(dialog, "货已卸下。施工队的人没有多话，只是通过通讯频道对你做了个表示尊敬的手势。");
        } catch (Throwable t) {
            // Errors are logged and swallowed, so a fault partway through can leave earlier steps
            // applied and later ones skipped.
            Global.getLogger(asihn_LuddMission1HandIn.class).warn("卢德任务一交付失败", t);
        }
        return true;
    }

    /**
     * Returns null instead of throwing; execute treats that as nothing to hand in.
     */
    private static CargoAPI playerCargo() {
        try {
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            return pf == null ? null : pf.getCargo();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only a fleet as the interaction target yields a value; any other entity gives null.
     */
    private static CampaignFleetAPI fleetOf(InteractionDialogAPI dialog) {
        try {
            SectorEntityToken target = dialog == null ? null : dialog.getInteractionTarget();
            return target instanceof CampaignFleetAPI ? (CampaignFleetAPI) target : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 任务一奖励：两种建材按基础价估值后 ×1.5。 */
    public static long payoutCredits() {
        // Each commodity is valued separately and truncated to long, so a missing spec for one
        // still counts the other; if both fail, the reward is 0.
        long base = 0L;
        try {
            base += (long) (Global.getSettings().getCommoditySpec(Commodities.METALS).getBasePrice() * REQ_METALS);
        } catch (Throwable ignore) {
        }
        try {
            base += (long) (Global.getSettings().getCommoditySpec(Commodities.RARE_METALS).getBasePrice() * REQ_RARE);
        } catch (Throwable ignore) {
        }
        // If the base prices were 30 and 200, this gives (60000 + 200000) × 1.5 = 390000.
        return Math.round(base * 1.5f);
    }

    /**
     * Ignores a missing dialog or text panel, so execute can call it at any point.
     */
    private static void addPara(InteractionDialogAPI dialog, String s) {
        try {
            if (dialog != null && dialog.getTextPanel() != null) dialog.getTextPanel().addPara(s);
        } catch (Throwable ignore) {
        }
    }
}
