/* Stand-in for Second In Command's aptitude section: its skills and how many must be picked before it. */
package second_in_command.specs;

import java.util.ArrayList;
import java.util.List;

public class SCAptitudeSection {
    private final boolean canChooseMultiple;
    private final int requiredPreviousSkills;
    private final String soundId;
    private final List<String> skills = new ArrayList<>();

    public SCAptitudeSection(boolean canChooseMultiple, int requiredPreviousSkills, String soundId) {
        this.canChooseMultiple = canChooseMultiple;
        this.requiredPreviousSkills = requiredPreviousSkills;
        this.soundId = soundId;
    }

    public void addSkill(String skillId) { skills.add(skillId); }
    public List<String> getSkills() { return skills; }
    public boolean getCanChooseMultiple() { return canChooseMultiple; }
    public int getRequiredPreviousSkills() { return requiredPreviousSkills; }
}
