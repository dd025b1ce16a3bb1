/*
 * Registers the aptitude for the Second In Command mod: it names "asihn_mega_start" as the origin
 * skill, which asihn_ScQuery reports as level 2. It builds two skill sections from skill ids that
 * asihn_ScText also maps to effect descriptions. It gives NPC fleets a spawn weight of zero and
 * writes the codex blurb.
 */
package data.scripts.secondincommand;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import second_in_command.SCData;
import second_in_command.specs.SCAptitudeSection;
import second_in_command.specs.SCBaseAptitudePlugin;

/**
 * 【巨构建造】第二副官的专长（Aptitude）。
 *
 * 把主 mod 技能树里的巨构相关技能搬到副官面板上。
 * getNPCFleetSpawnWeight 固定返回 0：NPC 舰队不会带这类副官。
 */
public class asihn_ScAptitudePlugin extends SCBaseAptitudePlugin {

    @Override
    public String getOriginSkillId() {
        return "asihn_mega_start";
    }

    @Override
    public void createSections() {
        // The six ids here, and the two in the second section, must match the ids handled in
        // asihn_ScText.effect, or their tooltips come out empty.
        SCAptitudeSection first = new SCAptitudeSection(true, 0, "combat1");
        first.addSkill("asihn_mega_silence");
        first.addSkill("asihn_mega_shown");
        first.addSkill("asihn_mega_fleet");
        first.addSkill("asihn_mega_credits");
        first.addSkill("asihn_mega_relation");
        first.addSkill("asihn_mega_ship");
        addSection(first);

        SCAptitudeSection second = new SCAptitudeSection(false, 4, "combat2");
        second.addSkill("asihn_mega_aicore");
        second.addSkill("asihn_mega_intelraction");
        addSection(second);
    }

    @Override
    public Float getNPCFleetSpawnWeight(SCData data, CampaignFleetAPI aptitude) {
        // 不在 NPC 舰队中生成此专长的副官
        return 0f;
    }

    @Override
    public void addCodexDescription(TooltipMakerAPI tt) {
        String text = "巨构建造 是一条围绕你自己的巨构与星域地位展开的专长。"
                + "它把原本写在主 mod 技能树里的效果搬到了副官面板："
                + "解锁巨构与地貌改造、调整暴露度、以及在与各势力打交道时占便宜。";
        // The overload with highlight colors and highlight words is tried first; if it throws
        // anything, the same text is added once more without highlighting.
        try {
            tt.addPara(text, 0f, Misc.getTextColor(), Misc.getHighlightColor(),
                    "巨构建造", "巨构", "暴露度");
        } catch (Throwable t) {
            tt.addPara(text, 0f);
        }
    }
}
