/*
 * Stand-in for Second In Command's player data (another mod, not served by any registry): the
 * executive officers in the player's fleet, each with one aptitude and the skills picked in it.
 */
package second_in_command;

import java.util.ArrayList;
import java.util.List;
import second_in_command.specs.SCOfficer;

public class SCData {
    private final List<SCOfficer> officers = new ArrayList<>();

    public List<SCOfficer> getOfficersInFleet() { return officers; }

    public boolean isAptitudeActive(String aptitudeId) {
        for (SCOfficer o : officers) if (aptitudeId.equals(o.getAptitudeId())) return true;
        return false;
    }

    public boolean isSkillActive(String skillId) {
        for (SCOfficer o : officers) if (o.getActiveSkills().contains(skillId)) return true;
        return false;
    }
}
