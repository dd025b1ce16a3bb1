/*
 * Counts the stable-point facility works down day by day. When a record's days run out, the
 * finished facility replaces the site, the builder fleet goes home and a message is shown; a
 * record whose site is gone is dropped.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import java.util.List;

/** 稳定点设施施工倒计时 */
public class asihn_ObjectiveWorkScript implements EveryFrameScript {

    @Override public boolean isDone() { return false; }

    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        if (Global.getSector() == null || Global.getSector().isPaused()) return;
        float days = Global.getSector().getClock().convertToDays(amount);
        // A frame in which no game time passed gives zero days; returning here skips rewriting
        // every record with an unchanged count.
        if (days <= 0f) return;
        try {
            // store() hands back the live list kept in sector memory, so the remove and set calls
            // below change the saved records directly.
            List<String> store = asihn_ObjectiveWorks.store();
            // Walks from the end so that removing entry i leaves the indices still to be visited
            // unchanged.
            for (int i = store.size() - 1; i >= 0; i--) {
                // The -1 limit keeps trailing empty fields, so a record saved without a fleet id
                // still splits into seven fields, with r[6] being "".
                String[] r = store.get(i).split("\\|", -1);
                // A count that fails to parse reads as 0, so that record finishes this frame.
                // Example: 3.5 days left and 0.5 days passed leaves 3.0, which is written back
                // below.
                float left = parse(r[3]) - days;
                SectorEntityToken target = Global.getSector().getEntityById(r[4]);
                // The site entity no longer exists, so the record is dropped and the builder fleet
                // is sent off with no colony to return to.
                if (target == null) {
                    store.remove(i);
                    asihn_MegaConstruction.sendHome(r[6], null);
                    continue;
                }
                if (left > 0f) {
                    r[3] = Float.toString(left);
                    store.set(i, String.join("|", r));
                    continue;
                }
                // The home colony is looked up only now, when the work finishes, and may be null
                // if the system has no player colony by then.
                store.remove(i);
                asihn_ObjectiveWorks.finish(target, r[1], Integer.parseInt(r[2]));
                MarketAPI home = asihn_ObjectiveWorks.playerColonyIn(Global.getSector().getStarSystem(r[5]));
                asihn_MegaConstruction.sendHome(r[6], home == null ? null : home.getId());
                // Mode "1" is an upgrade; any other mode is reported as a newly built makeshift
                // facility.
                asihn_MegaConstruction.notify((("1".equals(r[2])) ? "设施升级完成：" : "临时设施建成：")
                        + asihn_ObjectiveWorks.typeName(r[1]), false, "asihn_msg_facility");
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_ObjectiveWorkScript.class).warn("设施施工推进失败（不影响游戏）", t);
        }
    }

    private static float parse(String s) {
        try { return Float.parseFloat(s); } catch (Throwable t) { return 0f; }
    }
}
