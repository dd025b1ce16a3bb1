/* Stand-in for Second In Command's aptitude plugin base: the origin skill and the sections. */
package second_in_command.specs;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.util.ArrayList;
import java.util.List;
import second_in_command.SCData;

public abstract class SCBaseAptitudePlugin {
    private final List<SCAptitudeSection> sections = new ArrayList<>();

    public abstract String getOriginSkillId();
    public abstract void createSections();
    public Float getNPCFleetSpawnWeight(SCData data, CampaignFleetAPI fleet) { return 1f; }
    public void addCodexDescription(TooltipMakerAPI tooltip) { }

    protected void addSection(SCAptitudeSection section) { sections.add(section); }
    public List<SCAptitudeSection> getSections() { return sections; }
}
