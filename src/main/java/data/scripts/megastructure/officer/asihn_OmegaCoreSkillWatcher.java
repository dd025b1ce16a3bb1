/*
 * Keeps the hijack skill on the Omega sub-core officers in the player's fleet: once a day, any
 * captain whose AI core is asihn_omega_core and who lacks the skill at its level (2, as the officer
 * plugin gives it) gets it back. It is a saved script, so the check goes on across loads.
 */
package data.scripts.megastructure.officer;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

/** Omega 子核心技能监视 */
public class asihn_OmegaCoreSkillWatcher implements EveryFrameScript {

    private static final float SKILL_LEVEL = 2f;
    private float days = 1f;

    @Override public boolean isDone() { return false; }

    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        if (Global.getSector() == null) return;
        days += Global.getSector().getClock().convertToDays(amount);
        if (days < 1f) return;
        days = 0f;
        try {
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            if (pf == null) return;
            for (FleetMemberAPI m : pf.getFleetData().getMembersListCopy()) {
                PersonAPI p = m.getCaptain();
                if (p == null || !asihn_OmegaCoreOfficerPlugin.CORE_ID.equals(p.getAICoreId())) continue;
                if (p.getStats().getSkillLevel(asihn_OmegaCoreOfficerPlugin.SKILL_ID) < SKILL_LEVEL) {
                    p.getStats().setSkillLevel(asihn_OmegaCoreOfficerPlugin.SKILL_ID, SKILL_LEVEL);
                }
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_OmegaCoreSkillWatcher.class).warn("Omega 子核心技能检查失败", t);
        }
    }
}
