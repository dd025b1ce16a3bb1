/* Stand-in for Second In Command's access point: the player's data, kept in the sector's custom data. */
package second_in_command;

import com.fs.starfarer.api.Global;
import java.util.Map;

public class SCUtils {
    public static SCData getPlayerData() {
        if (Global.getSector() == null || !Global.getSettings().getModManager().isModEnabled("secondincommand")) return null;
        Map<String, Object> data = Global.getSector().getPlayerFleet().getCustomData();
        return (SCData) data.computeIfAbsent("sc_player_data", k -> new SCData());
    }
}
