/*
 * Checks how asihn_ScSkillPlugin presents the asihn_mega aptitude. The first test reads the
 * "aptitudes" console listing for the name and description, the origin skill ahead of section 1,
 * and the six FIRST skills between section 1 and section 2. It also checks aicore and intelraction
 * after section 2, and a level-1 text followed by an elite text for each skill. The second test
 * shows that an id with no effect gets only the shared-progress note in its tooltip.
 */
package data.scripts.secondincommand;

import static org.junit.Assert.*;

import com.fs.starfarer.campaign.ui.Tooltip;
import data.scripts.TestGame;
import org.junit.Test;

public class asihn_ScSkillPluginTest {
    /**
     * Suffixes of the skills expected inside section 1, each searched as asihn_mega_ followed by
     * the suffix.
     */
    private static final String[] FIRST = {"silence", "shown", "fleet", "credits", "relation", "ship"};

    @Test
    public void theAptitudeIsOfferedWithItsOriginSkillSectionsAndBothTooltipTexts() {
        String out = TestGame.newGame("secondincommand").run("aptitudes");
        assertTrue(out, out.contains("专长 asihn_mega  巨构建造"));
        assertTrue(out.contains("巨构建造 是一条围绕你自己的巨构与星域地位展开的专长。"));
        int origin = out.indexOf("起源技能\n    asihn_mega_start");
        int first = out.indexOf("第 1 节（可多选，需先选 0 项）");
        int second = out.indexOf("第 2 节（单选，需先选 4 项）");
        assertTrue(out, origin > 0 && first > origin && second > first);
        for (String s : FIRST) {
            // The two trailing spaces match the listing's entry for the skill, and its index must
            // lie between the two section headings.
            int at = out.indexOf("asihn_mega_" + s + "  ");
            assertTrue(s, at > first && at < second);
        }
        assertTrue(out.indexOf("asihn_mega_aicore  ") > second && out.indexOf("asihn_mega_intelraction  ") > second);
        // each of the nine skills: its level-1 text, then the elite one at level 2
        assertEquals(9, out.split("精英：", -1).length - 1);
        assertTrue(out.contains("解锁空间站建设与稳定点设施建造。\n      精英：解锁巨构建设、地貌改造与巨构的暴露度。"));
        assertTrue(out.contains("主动降低暴露度的手段效果 +50%。\n"));
        assertTrue(out.contains("获得一颗欧米伽核心。\n      精英：货舱中的欧米伽子核心"));
    }

    @Test
    public void aSkillWithoutAnEffectShowsNeitherText() {
        TestGame.newGame("secondincommand");
        asihn_ScSkillPlugin p = new asihn_ScSkillPlugin();
        p.setId("asihn_mega_unknown");
        Tooltip t = new Tooltip(400f);
        // After trimming, only the shared-progress note is left, with no level text.
        p.addTooltip(null, t);
        assertEquals("（舰队副官在场：本技能与主 mod 的巨构技能树共用同一份进度）", t.text().trim());
    }
}
