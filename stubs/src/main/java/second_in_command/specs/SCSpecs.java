/*
 * Stand-in for Second In Command's loading of aptitudes and skills (another mod): the rows of
 * data/config/secondInCommand/SCAptitudes.csv and SCSkills.csv over the enabled mods. Each row's
 * plugin class is made; a skill plugin gets its row's id, an aptitude plugin builds its sections.
 */
package second_in_command.specs;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.loading.Settings;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class SCSpecs {
    public record Aptitude(String id, String name, SCBaseAptitudePlugin plugin) { }
    public record Skill(String id, String name, SCBaseSkillPlugin plugin) { }

    public final Map<String, Aptitude> aptitudes = new LinkedHashMap<>();
    public final Map<String, Skill> skills = new LinkedHashMap<>();

    public static SCSpecs load() {
        SCSpecs s = new SCSpecs();
        JSONArray rows = rows("SCSkills.csv");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            SCBaseSkillPlugin p = Settings.instantiate(r.optString("plugin"), SCBaseSkillPlugin.class);
            if (p == null) continue;
            p.setId(r.getString("id"));
            s.skills.put(p.getId(), new Skill(p.getId(), r.optString("name"), p));
        }
        rows = rows("SCAptitudes.csv");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            SCBaseAptitudePlugin p = Settings.instantiate(r.optString("plugin"), SCBaseAptitudePlugin.class);
            if (p == null) continue;
            p.createSections();
            s.aptitudes.put(r.getString("id"), new Aptitude(r.getString("id"), r.optString("name"), p));
        }
        return s;
    }

    private static JSONArray rows(String file) {
        try {
            return Global.getSettings().getMergedSpreadsheetDataForMod("id", "data/config/secondInCommand/" + file, "secondincommand");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
