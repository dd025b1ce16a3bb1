/*
 * Ends a colony-crisis meeting by recording that the crisis from the meeting person's faction is
 * settled and by removing that faction's factor from the hostile-activity event. settle writes a
 * per-faction flag under KEY_SETTLED, calls asihn_CrisisMeetingOption.markDone, then removes the
 * factor and resets the event. restore does the reverse: it creates a fresh factor when none is
 * present and clears the flag. Factions map to factors through a fixed table of five faction ids
 * and the simple class names of the matching factor classes, which findFactor compares against the
 * event's factor list.
 */
package data.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.events.EventFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.HegemonyHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.api.impl.campaign.intel.events.LuddicChurchHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.PerseanLeagueHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.SindrianDiktatHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.TriTachyonHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

/** 殖民地危机面谈结束：标记当前对话人物所属派系的危机已解除，并移除对应的 factor。 */
public class asihn_CrisisMeetingDone extends BaseCommandPlugin {

    /** MemoryAPI 键前缀：记录哪个派系的危机已被解除。 */
    public static final String KEY_SETTLED = "$asihn_crisisSettled_";

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        try {
            SectorEntityToken t = dialog == null ? null : dialog.getInteractionTarget();
            // A null dialog or target passes null to meetingFactionOf, and if no faction id comes
            // back the command changes nothing.
            String fid = asihn_CrisisMeetingOption.meetingFactionOf(t == null ? null : t.getActivePerson());
            if (fid == null) return true;
            settle(fid);
        } catch (Throwable ig) {
            Global.getLogger(asihn_CrisisMeetingDone.class).warn("殖民地危机面谈收尾失败", ig);
        }
        return true;
    }
    /** 把某派系的危机标记为已解除：
     *  - memory：$asihn_crisisSettled_<fid> = true
     *  - markDone：记录面谈已完成
     *  - 从活跃 intel 的 factors 列表找对应 factor 移除，然后 resetHA_EVENT
     */
    public static void settle(String fid) {
        // Null or empty ids are ignored before anything is written.
        if (fid == null || fid.isEmpty()) return;
        try {
            MemoryAPI sm = Global.getSector().getMemoryWithoutUpdate();
            // The flag is written in its own try block, so it persists even if the factor removal
            // below fails.
            if (sm != null) sm.set(KEY_SETTLED + fid, true);
        } catch (Throwable ig) {}
        // markDone runs even when writing the flag failed.
        asihn_CrisisMeetingOption.markDone();
        // 找 HA intel 里这个派系的 factor，移除 + resetHA_EVENT
        try {
            HostileActivityEventIntel intel = HostileActivityEventIntel.get();
            if (intel != null) {
                EventFactor f = findFactor(intel, fid);
                if (f != null) {
                    intel.removeFactor(f);
                }
                // resetHA_EVENT runs whenever the intel exists, even when no matching factor was
                // found.
                intel.resetHA_EVENT();
            }
        } catch (Throwable t) {
            // A failure here is only logged, and the settled flag stays set.
            Global.getLogger(asihn_CrisisMeetingDone.class).warn("移除危机 factor 失败（标记已写入，重进游戏后生效）", t);
        }
    }

    /** 查询某派系的殖民地危机是否已被解除 */
    public static boolean isSettled(String fid) {
        // Null or empty ids count as not settled, as does a missing sector memory or any error.
        if (fid == null || fid.isEmpty()) return false;
        try {
            MemoryAPI sm = Global.getSector().getMemoryWithoutUpdate();
            return sm != null && sm.getBoolean(KEY_SETTLED + fid);
        } catch (Throwable t) { return false; }
    }

    /** 清除"已解除"标记 */
    public static void clearSettled(String fid) {
        if (fid == null || fid.isEmpty()) return;
        try {
            MemoryAPI sm = Global.getSector().getMemoryWithoutUpdate();
            if (sm != null) sm.unset(KEY_SETTLED + fid);
        } catch (Throwable ig) {}
    }

    /** 重新恢复某派系的殖民地危机：若 factors 列表里没有对应 factor，就新建一个加回去并清除"已解除"标记。 */
    public static void restore(String fid) {
        try {
            HostileActivityEventIntel intel = HostileActivityEventIntel.get();
            // Does nothing without an active intel or with a null id.
            if (intel == null || fid == null) return;
            // 已有对应 factor 就不重复添加
            if (findFactor(intel, fid) != null) return;
            // Only the five known ids create a factor. Any other id leaves newF null, so nothing
            // is added and the settled flag is kept.
            EventFactor newF = null;
            if ("hegemony".equals(fid)) newF = new HegemonyHostileActivityFactor(intel);
            else if ("persean".equals(fid)) newF = new PerseanLeagueHostileActivityFactor(intel);
            else if ("sindrian_diktat".equals(fid)) newF = new SindrianDiktatHostileActivityFactor(intel);
            else if ("luddic_church".equals(fid)) newF = new LuddicChurchHostileActivityFactor(intel);
            else if ("tritachyon".equals(fid)) newF = new TriTachyonHostileActivityFactor(intel);
            if (newF != null) {
                intel.addFactor(newF);
                // The flag is cleared only after a factor has actually been added.
                clearSettled(fid);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_CrisisMeetingDone.class).warn("恢复危机 factor 失败", t);
        }
    }

    /** 在 intel.factors 里按简单类名找到对应 factor */
    private static EventFactor findFactor(HostileActivityEventIntel intel, String fid) {
        // Returns the first factor whose simple class name equals the name mapped from fid; for
        // example, "persean" looks for PerseanLeagueHostileActivityFactor. An unknown id, a null
        // list or any error gives null.
        try {
            List<EventFactor> factors = intel.getFactors();
            if (factors == null) return null;
            String wanted = classNameOf(fid);
            if (wanted == null) return null;
            for (EventFactor f : factors) {
                if (f == null) continue;
                if (f.getClass().getSimpleName().equals(wanted)) return f;
            }
        } catch (Throwable ig) {}
        return null;
    }
    /**
     * This table must stay in step with the constructors chosen in restore, otherwise restore
     * could add a factor that findFactor never recognises and so add it again on the next call.
     */
    private static String classNameOf(String fid) {
        if ("hegemony".equals(fid)) return "HegemonyHostileActivityFactor";
        if ("persean".equals(fid)) return "PerseanLeagueHostileActivityFactor";
        if ("sindrian_diktat".equals(fid)) return "SindrianDiktatHostileActivityFactor";
        if ("luddic_church".equals(fid)) return "LuddicChurchHostileActivityFactor";
        if ("tritachyon".equals(fid)) return "TriTachyonHostileActivityFactor";
        return null;
    }
}
