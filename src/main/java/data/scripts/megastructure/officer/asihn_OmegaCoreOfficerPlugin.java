/*
 * Creates the Omega sub-core officer and fills in the personality section of the officer detail
 * page. createPerson builds a level 7 reckless space captain with the asihn_omega_core core id, a
 * fixed name, the mod portrait if one is found, and the hijack skill at level 2. Each step sits in
 * its own try, so one failure leaves the others applied. The personality text comes from the
 * plugin registered for omega_core when there is one, and otherwise from a fixed local paragraph.
 */
package data.scripts.megastructure.officer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.Random;

/**
 * Omega 子核心的 AI 核心军官插件——“生产”它的军官 PersonAPI，
 * 并提供军官详情页的个性说明栏。
 *
 * SKILL_ID 是该核心唯一的特殊技能（劫持），效果由 asihn_OmegaHijackPlugin 实现。
 */
public class asihn_OmegaCoreOfficerPlugin implements AICoreOfficerPlugin {

    /**
     * asihn_OmegaCoreCampaignPlugin compares request ids against this value to decide which
     * commodity this mod answers for.
     */
    public static final String CORE_ID   = "asihn_omega_core";
    public static final String SKILL_ID  = "asihn_omega_hijack";

    /**
     * 创建 Omega 子核心军官。
     */
    @Override
    public PersonAPI createPerson(String aiCoreId, String factionId, Random random) {
        PersonAPI person = Global.getFactory().createPerson();
        // A null factionId falls back to player.
        person.setFaction(factionId != null ? factionId : "player");

        // Uses CORE_ID rather than the aiCoreId argument, so the person always carries this core's
        // id.
        person.setAICoreId(CORE_ID);

        try {
            person.getStats().setSkipRefresh(true);
            person.getStats().setLevel(7);
            person.setPersonality("reckless");
            person.setRankId(Ranks.SPACE_CAPTAIN);
            person.setPostId(null);
            // $autoPointsMult 置 0
            person.getMemoryWithoutUpdate().set("$autoPointsMult", 0f);
            person.getStats().setSkipRefresh(false);
        } catch (Throwable t) {
            // The failure is only logged; the person is still named, given a portrait and the
            // skill, and returned.
            Global.getLogger(asihn_OmegaCoreOfficerPlugin.class).warn("初始化核心军官属性失败（不影响使用）", t);
        }
        try {
            person.setName(new FullName("Omega 猫娘（随行）", "", FullName.Gender.ANY));
        } catch (Throwable ignored) {}
        try {
            String portrait = Global.getSettings().getSpriteName("characters", "asihn_omega_core");
            if (portrait != null && !portrait.isEmpty()) {
                person.setPortraitSprite(portrait);
            }
        } catch (Throwable ignored) {}

        // 劫持技能直接给到 2 级（精英）
        try {
            // Level 2 is the threshold asihn_OmegaHijackPlugin treats as elite, so ships it
            // converts also receive an Omega captain.
            person.getStats().setSkillLevel(SKILL_ID, 2f);
        } catch (Throwable ignored) {}

        try {
            Global.getLogger(asihn_OmegaCoreOfficerPlugin.class)
                    .info("已生成 Omega 子核心军官：" + person.getNameString()
                            + "（技能 " + SKILL_ID + "=" +
                            person.getStats().getSkillLevel(SKILL_ID) + "）");
        } catch (Throwable ignored) {}
        return person;
    }

    /**
     * 军官详情页的“个性”说明栏：先交给原版 omega_core 的插件；
     * 找不到或出错就用本地描述。
     */
    @Override
    public void createPersonalitySection(PersonAPI person, TooltipMakerAPI tooltip) {
        AICoreOfficerPlugin delegate = null;
        try { delegate = Misc.getAICoreOfficerPlugin("omega_core"); } catch (Throwable ignored) {}
        // The delegate != this check keeps the call from reentering this same instance. A
        // successful delegate returns early, so the local paragraph is not added as well.
        if (delegate != null && delegate != this) {
            try {
                delegate.createPersonalitySection(person, tooltip);
                return;
            } catch (Throwable ignored) {
                // 出错时退回本地描述
            }
        }
        tooltip.addPara("这台核心只带一项特殊技能：战斗中每 10 秒，把敌方装有"
                + "【自动化】船插的舰船转为我方；敌方剩余少于 6 艘时停止。", 10f);
    }
}
