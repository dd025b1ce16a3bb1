/*
 * Shared tooltip plugin for every skill in this aptitude. It looks up the skill id, asks
 * asihn_ScText for base and elite descriptions, and prints whichever ones are non-empty. When the
 * bridge reports Second In Command present, it adds a gray note.
 */
package data.scripts.secondincommand;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import second_in_command.SCData;
import second_in_command.specs.SCBaseSkillPlugin;

/**
 * 本专长下各副官技能的共用插件。
 *
 * 提示文本由 asihn_ScText 按技能 id 取自主 mod 对应的 LevelBasedEffect 描述。
 */
public class asihn_ScSkillPlugin extends SCBaseSkillPlugin {

    @Override
    public String getAffectsString() {
        return "你的殖民者";
    }

    @Override
    public void addTooltip(SCData data, TooltipMakerAPI tooltip) {
        // If the id is null or unknown, asihn_ScText throws internally and returns null, so both
        // paragraphs are skipped.
        String id = safeId(this);
        String base = asihn_ScText.baseFor(id);
        String elite = asihn_ScText.eliteFor(id);

        // The base text is taken from effect level 1 and the elite text from level 2; either may
        // be null when that lookup failed.
        if (base != null && !base.isEmpty()) {
            tooltip.addPara(escapePercent(base), 3f, Misc.getHighlightColor(), Misc.getHighlightColor());
        }
        if (elite != null && !elite.isEmpty()) {
            tooltip.addSpacer(6f);
            tooltip.addPara("精英：" + escapePercent(elite), 0f, Misc.getHighlightColor(), Misc.getHighlightColor());
        }

        if (asihn_ScText.isBridgeActive()) {
            tooltip.addSpacer(8f);
            tooltip.addPara("（舰队副官在场：本技能与主 mod 的巨构技能树共用同一份进度）",
                    0f, Misc.getGrayColor());
        }
    }

    /** addPara 把 % 当作格式符，描述文本里的 % 需要转义成 %%。 */
    private static String escapePercent(String s) {
        if (s == null) return null;
        // The text is only scanned and copied when a '%' is present. For example, "10% more"
        // becomes "10%% more", which addPara renders as "10% more".
        return s.indexOf('%') < 0 ? s : s.replace("%", "%%");
    }

    /**
     * Returns the plugin's own id, or null if getId throws.
     */
    static String safeId(SCBaseSkillPlugin p) {
        try { return p.getId(); } catch (Throwable t) {}
        try { return Global.getSettings() == null ? null : null; } catch (Throwable t2) {}
        return null;
    }
}
