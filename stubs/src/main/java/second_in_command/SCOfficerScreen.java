/*
 * Stand-in for Second In Command's officer screens (another mod): the aptitudes it offers, each
 * with its origin skill, its sections and its skills' tooltips, and the hiring of an executive
 * officer into the player's fleet with one aptitude and the skills picked in it, under the
 * sections' rules. The console's `aptitudes` and `officer` commands print what these return.
 */
package second_in_command;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.campaign.ui.Tooltip;
import java.util.ArrayList;
import java.util.List;
import second_in_command.specs.SCAptitudeSection;
import second_in_command.specs.SCOfficer;
import second_in_command.specs.SCSpecs;

public class SCOfficerScreen {
    private static final String OFF = "第二副官（secondincommand）未启用。\n";

    public static String aptitudes() {
        SCData data = SCUtils.getPlayerData();
        if (data == null) return OFF;
        SCSpecs specs = SCSpecs.load();
        StringBuilder sb = new StringBuilder();
        for (SCSpecs.Aptitude a : specs.aptitudes.values()) {
            sb.append("专长 ").append(a.id()).append("  ").append(a.name()).append('\n');
            Tooltip codex = new Tooltip(400f);
            a.plugin().addCodexDescription(codex);
            codex.render(sb, "  ", new ArrayList<>());
            sb.append("  起源技能\n");
            skill(sb, specs, a.plugin().getOriginSkillId(), data);
            int n = 0;
            for (SCAptitudeSection s : a.plugin().getSections()) {
                sb.append("  第 ").append(++n).append(" 节（").append(s.getCanChooseMultiple() ? "可多选" : "单选")
                        .append("，需先选 ").append(s.getRequiredPreviousSkills()).append(" 项）\n");
                for (String id : s.getSkills()) skill(sb, specs, id, data);
            }
        }
        return sb.length() == 0 ? "没有专长。\n" : sb.toString();
    }

    private static void skill(StringBuilder sb, SCSpecs specs, String id, SCData data) {
        SCSpecs.Skill k = specs.skills.get(id);
        if (k == null) { sb.append("    ").append(id).append("（没有这个技能）\n"); return; }
        sb.append("    ").append(id).append("  ").append(k.name()).append("  影响：").append(k.plugin().getAffectsString()).append('\n');
        Tooltip t = new Tooltip(400f);
        k.plugin().addTooltip(data, t);
        t.render(sb, "      ", new ArrayList<>());
    }

    /** A new executive officer with the aptitude's origin skill and the picked ones. */
    public static String hire(String aptitudeId, List<String> picked) {
        SCData data = SCUtils.getPlayerData();
        if (data == null) return OFF;
        SCSpecs.Aptitude a = SCSpecs.load().aptitudes.get(aptitudeId);
        if (a == null) return "没有这个专长：" + aptitudeId + "\n";
        int before = 0;
        List<String> known = new ArrayList<>();
        for (SCAptitudeSection s : a.plugin().getSections()) {
            int here = 0;
            for (String id : s.getSkills()) if (picked.contains(id)) here++;
            if (here > 0 && before < s.getRequiredPreviousSkills()) return "需先选 " + s.getRequiredPreviousSkills() + " 项前面的技能：" + s.getSkills() + "\n";
            if (here > 1 && !s.getCanChooseMultiple()) return "只能选一项：" + s.getSkills() + "\n";
            before += here;
            known.addAll(s.getSkills());
        }
        for (String id : picked) if (!known.contains(id)) return "专长 " + aptitudeId + " 没有技能 " + id + "\n";
        PersonAPI p = Global.getFactory().createPerson();
        p.setName(new FullName("副官", String.valueOf(data.getOfficersInFleet().size() + 1), FullName.Gender.ANY));
        p.setFaction("player");
        SCOfficer o = new SCOfficer(p, aptitudeId);
        o.getActiveSkills().add(a.plugin().getOriginSkillId());
        for (String id : picked) if (!o.getActiveSkills().contains(id)) o.getActiveSkills().add(id);
        data.getOfficersInFleet().add(o);
        return p.getNameString() + " 加入舰队：" + aptitudeId + " " + o.getActiveSkills() + "\n";
    }

    public static String officers() {
        SCData data = SCUtils.getPlayerData();
        if (data == null) return OFF;
        StringBuilder sb = new StringBuilder();
        for (SCOfficer o : data.getOfficersInFleet()) {
            sb.append(o.getPerson().getNameString()).append("  ").append(o.getAptitudeId()).append("  ").append(o.getActiveSkills())
                    .append("  头像 ").append(o.getPerson().getPortraitSprite() == null ? "（默认）" : o.getPerson().getPortraitSprite()).append('\n');
        }
        return sb.length() == 0 ? "舰队里没有副官。\n" : sb.toString();
    }
}
