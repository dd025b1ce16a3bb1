/* Stand-in for Second In Command's executive officer. */
package second_in_command.specs;

import com.fs.starfarer.api.characters.PersonAPI;
import java.util.ArrayList;
import java.util.List;

public class SCOfficer {
    private final PersonAPI person;
    private final String aptitudeId;
    private final List<String> activeSkills = new ArrayList<>();

    public SCOfficer(PersonAPI person, String aptitudeId) {
        this.person = person;
        this.aptitudeId = aptitudeId;
    }

    public PersonAPI getPerson() { return person; }
    public String getAptitudeId() { return aptitudeId; }
    public List<String> getActiveSkills() { return activeSkills; }
}
