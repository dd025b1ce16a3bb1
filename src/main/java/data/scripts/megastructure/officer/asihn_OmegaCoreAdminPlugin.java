/*
 * Builds the administrator person for the Omega sub-core commodity. It creates a fresh person with
 * the given faction and core id, a fixed name, the mod portrait when one resolves, the
 * administrator post and two skills at level 1. The seed argument is never read, so every call
 * yields the same setup.
 */
package data.scripts.megastructure.officer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreAdminPlugin;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;

/**
 * Omega 子核心的 AI 管理员插件。
 * 当殖民地使用 Omega 子核心作为管理员时，由这个插件“生产”管理员 PersonAPI。
 */
public class asihn_OmegaCoreAdminPlugin implements AICoreAdminPlugin {

    private static final String SKILL_1 = "industrial_planning"; // 工业规划
    private static final String SKILL_2 = "hypercognition";

    @Override
    public PersonAPI createPerson(String aiCoreId, String factionId, long seed) {
        PersonAPI p = Global.getFactory().createPerson();
        p.setFaction(factionId);
        p.setAICoreId(aiCoreId);
        p.setName(new FullName("Omega 子核心", "", FullName.Gender.ANY));

        // 优先用自带的肖像图；取不到时保持默认
        try {
            // Any failure while looking up the sprite is swallowed, and the factory's default
            // portrait stays in place.
            String portrait = Global.getSettings().getSpriteName(
                    "characters", "asihn_omega_core");
            if (portrait != null && !portrait.isEmpty()) {
                p.setPortraitSprite(portrait);
            }
        } catch (Throwable ignored) {
            // 找不到贴图就用默认 AI 核心头像，不影响功能
        }

        // 核心不是舰长：清空等级，职位设为管理员
        p.setRankId(null);
        p.setPostId(Ranks.POST_ADMINISTRATOR);

        // Each skill is set to level 1, whatever the faction or seed.
        p.getStats().setSkillLevel(SKILL_1, 1f);
        p.getStats().setSkillLevel(SKILL_2, 1f);
        return p;
    }
}
