/* Stand-in for Second In Command's skill plugin base: the skill's id and its tooltip. */
package second_in_command.specs;

import com.fs.starfarer.api.ui.TooltipMakerAPI;
import second_in_command.SCData;

public abstract class SCBaseSkillPlugin {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public abstract String getAffectsString();
    public abstract void addTooltip(SCData data, TooltipMakerAPI tooltip);
}
