/*
 * Shared base for chained hub missions tied to one megastructure. create() checks three gates in
 * order: the mission's global reference, the previous mission's done flag in sector memory, and a
 * registered megastructure spec. It then sets up the stages so that the mission jumps to COMPLETED
 * when its own done flag is set, and adds an optional time limit and an optional pirate
 * complication from subclass hooks. Subclasses supply the chain id, the index in the chain, the
 * mission id, the megastructure id and the objective text, and move from GO_TO_SITE to
 * DO_OBJECTIVE with advanceToObjective. Static helpers read the construction records to find
 * builder fleets by site and to test whether a chain's first missions are all done.
 */
package data.scripts.mission;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.missions.hub.HubMissionWithSearch;
import com.fs.starfarer.api.impl.campaign.missions.hub.HubMissionWithTriggers;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.megastructure.asihn_MegaConstruction;
import data.scripts.megastructure.asihn_MegastructureRegistry;
import data.scripts.megastructure.asihn_MegastructureSpec;

import java.awt.Color;
import java.util.List;

public abstract class asihn_MissionChainBase extends HubMissionWithSearch {

    /**
     * GO_TO_SITE is the starting stage and COMPLETED the success stage; FAILED is set as the
     * failure stage only when a time limit applies.
     */
    public enum Stage { GO_TO_SITE, DO_OBJECTIVE, COMPLETED, FAILED }

    /** 任务性质：围绕巨构、替势力建造巨构，或保护建造队。 */
    public enum MissionKind { AROUND_MEGA, BUILD_FOR_FACTION, PROTECT_BUILDERS }

    /**
     * Defaults to AROUND_MEGA; subclasses override it to declare another kind.
     */
    protected MissionKind kind() { return MissionKind.AROUND_MEGA; }

    protected abstract String chainId();
    protected abstract int indexInChain();
    /** 序列内的唯一 id，用于任务本身的 $*_ref 键。*/
    protected abstract String missionId();
    /** 本任务关联的巨构 id。 */
    protected abstract String megastructureId();
    /** 目标文案。 */
    protected abstract String objectiveText();

    /** 替势力开工一座巨构（登记进 asihn_MegaConstruction）；找不到规格或出错时返回 false。 */
    protected boolean buildForFaction(StarSystemAPI sys, SectorEntityToken site, MarketAPI holder) {
        try {
            // Uses the same registry lookup, keyed by megastructureId(), as the spec check in
            // create().
            asihn_MegastructureSpec spec = asihn_MegastructureSpecById();
            if (spec == null) return false;
            asihn_MegaConstruction.start(spec, sys, site, holder);
            return true;
        } catch (Throwable t) {
            Global.getLogger(asihn_MissionChainBase.class).warn("任务替势力建巨构失败：" + missionId(), t);
            return false;
        }
    }

    /** 本任务关联巨构的规格。*/
    protected asihn_MegastructureSpec asihn_MegastructureSpecById() {
        // Any exception from the registry becomes null, which buildForFaction reports as false.
        try { return asihn_MegastructureRegistry.get(megastructureId()); } catch (Throwable t) { return null; }
    }

    /** 建造队舰队仍在，或该地点没有建造记录时为真。 */
    public static boolean buildersAlive(String site) {
        // False only when a record for the site exists but its fleet can no longer be resolved; a
        // null site gives no fleet and no record, hence true.
        return builderFleetAt(site) != null || !buildRecordExists(site);
    }
    private static boolean buildRecordExists(String site) {
        try {
            if (site == null || site.isEmpty()) return false;
            List<String> rows = asihn_MegaConstruction.recordsCopy();
            if (rows == null) return false;
            for (String row : rows) {
                String[] f = asihn_MegaConstruction.split(row);
                // Only the site field at index 2 is needed here, so three fields are enough,
                // unlike the seven that builderFleetAt requires.
                if (f != null && f.length >= 3 && site.equals(f[2])) return true;
            }
        } catch (Throwable ign) {}
        return false;
    }

    /** 按地点查找建造队舰队；找不到返回 null。 */
    public static CampaignFleetAPI builderFleetAt(String site) {
        try {
            if (site == null || site.isEmpty()) return null;
            List<String> rows = asihn_MegaConstruction.recordsCopy();
            if (rows == null) return null;
            for (String row : rows) {
                String[] f = asihn_MegaConstruction.split(row);
                // Field 2 is the site and field 6 the fleet id, and the first row matching the
                // site decides the result.
                if (f == null || f.length < 7) continue;
                if (!site.equals(f[2])) continue;
                String fid = f[6] == null ? "" : f[6].trim();
                if (fid.isEmpty()) return null;                    // 记录里没有舰队 id
                try {
                    SectorEntityToken tok = Global.getSector().getEntityById(fid);
                    return tok instanceof CampaignFleetAPI ? (CampaignFleetAPI) tok : null;
                } catch (Throwable t) { return null; }
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** 本任务完成标记：$asihn_mission_<chain>_<n>_done。*/
    public String doneFlagKey() {
        // Example: chain "ludd" at index 2 gives $asihn_mission_ludd_2_done, the key that create()
        // watches for completion.
        return "$asihn_mission_" + chainId() + "_" + indexInChain() + "_done";
    }
    public String prevDoneFlagKey() {
        int i = indexInChain();
        // Index 1 or lower has no prerequisite; index 3 points at the index-2 done key.
        return i <= 1 ? null : "$asihn_mission_" + chainId() + "_" + (i - 1) + "_done";
    }

    /** 序列前 count 个任务是否都已完成。*/
    public static boolean chainDone(String chainId, int count) {
        try {
            // Flags 1 up to count are checked, and the first unset flag returns false; a count of
            // 0 or less is false, not vacuously true.
            if (chainId == null || count <= 0) return false;
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            if (m == null) return false;
            for (int i = 1; i <= count; i++) {
                if (!m.getBoolean("$asihn_mission_" + chainId + "_" + i + "_done")) return false;
            }
            return true;
        } catch (Throwable t) { return false; }
    }

    protected boolean create(MarketAPI createdAt, boolean createQuest) {
        // The global reference is claimed first, and a false result stops creation before any
        // other setup.
        if (!setGlobalReference("$" + missionId() + "_ref")) return false;

        // 前置任务
        String prev = prevDoneFlagKey();
        if (prev != null) {
            try {
                MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
                // Missing memory or an unset previous done flag both block the offer.
                if (m == null || !m.getBoolean(prev)) return false;
            } catch (Throwable t) { return false; }
        }
        // Without a registered spec for megastructureId() the mission is not offered.
        if (!megastructureSpecExists()) return false;

        setStartingStage(Stage.GO_TO_SITE);
        addSuccessStages(Stage.COMPLETED);

        // 故事 flag
        setStoryMission();
        // The mission jumps to COMPLETED as soon as doneFlagKey() is set in sector memory, so
        // setting that flag elsewhere finishes it.
        setStageOnMemoryFlag(Stage.COMPLETED, Global.getSector().getMemoryWithoutUpdate(), doneFlagKey());

        // 时限
        float limDays = timeLimitDays();
        // A failure stage and a time limit are registered only when the subclass returns a
        // positive number of days.
        if (limDays > 0f) {
            try {
                setFailureStage(Stage.FAILED);
                setTimeLimit(Stage.FAILED, limDays, null);
            } catch (Throwable t) {
                Global.getLogger(asihn_MissionChainBase.class).warn("设置任务时限失败：" + missionId(), t);
            }
        }

        // 施工中途战斗
        float chance = complicationChance();
        if (chance > 0f) {
            try {
                // Rolled once at creation, e.g. a chance of 0.25 adds the complication to about a
                // quarter of created missions.
                if (rollProbability(chance)) spawnComplication();
            } catch (Throwable t) {
                Global.getLogger(asihn_MissionChainBase.class).warn("安排中途战斗失败：" + missionId(), t);
            }
        }

        // Completing or failing the mission through these stages changes no faction or person
        // reputation.
        setRepFactionChangesNone();
        setRepPersonChangesNone();

        // The subclass hook runs last, after all the stage setup.
        onCreated(createdAt, createQuest);
        return true;
    }

    /** 任务时限（天），不大于 0 表示不限时。 */
    protected float timeLimitDays() { return -1f; }

    /** 中途战斗的概率，不大于 0 表示没有。*/
    protected float complicationChance() { return -1f; }

    /** 来一次中途战斗。*/
    protected void spawnComplication() {
        try {
            // Uses the player's system at the time of creation, so nothing spawns if the player is
            // in hyperspace then.
            StarSystemAPI sys = currentTargetSystem();
            if (sys == null) return;
            // The pirate complication is tied to DO_OBJECTIVE and spawns as the player approaches
            // or enters the system, with no reputation impact.
            triggerComplicationBegin(Stage.DO_OBJECTIVE,
                    HubMissionWithTriggers.ComplicationSpawn.APPROACHING_OR_ENTERING,
                    sys, "pirates", "巨构的关键组件", "it", "那份组件的运送者", 0,
                    false, HubMissionWithTriggers.ComplicationRepImpact.NONE, null);
            triggerComplicationEnd(true);
        } catch (Throwable t) {
            Global.getLogger(asihn_MissionChainBase.class).warn("中途战斗生成失败：" + missionId(), t);
        }
    }

    /** 玩家当前所在的星系（可能为空）。*/
    protected StarSystemAPI currentTargetSystem() {
        try {
            // Returns null when there is no player fleet or when it is outside a star system.
            if (Global.getSector().getPlayerFleet() == null) return null;
            if (Global.getSector().getPlayerFleet().getContainingLocation() instanceof StarSystemAPI)
                return (StarSystemAPI) Global.getSector().getPlayerFleet().getContainingLocation();
        } catch (Throwable ign) {}
        return null;
    }

    /** 子类可在创建完成后追加设置。*/
    protected void onCreated(MarketAPI createdAt, boolean createQuest) {}

    private boolean megastructureSpecExists() {
        try { return asihn_MegastructureRegistry.get(megastructureId()) != null; }
        catch (Throwable t) { return false; }
    }

    public void addDescriptionForNonEndStage(TooltipMakerAPI info, float width, float height) {
        try {
            // Only the two working stages get a description, and end stages write nothing.
            if (currentStage == Stage.GO_TO_SITE) {
                info.addPara("前往与 " + chainId() + " 相关的专属巨构。", 10f);
            } else if (currentStage == Stage.DO_OBJECTIVE) {
                info.addPara(objectiveText(), 10f);
            }
        } catch (Throwable ignored) {}
    }

    public boolean addNextStepText(TooltipMakerAPI info, Color tc, float pad) {
        try {
            if (currentStage == Stage.GO_TO_SITE) {
                info.addPara("前往专属巨构所在位置", tc, pad);
                return true;
            }
            if (currentStage == Stage.DO_OBJECTIVE) {
                info.addPara(objectiveText(), tc, pad);
                return true;
            }
        } catch (Throwable ignored) {}
        // Reached for COMPLETED, for FAILED or after an exception, so no next-step line is shown.
        return false;
    }

    public String getBaseName() { return "任务：" + missionId(); }
    public String getMissionId() { return missionId(); }

    /** 子类用来从 GO_TO_SITE 直接进入 DO_OBJECTIVE 阶段。*/
    protected void advanceToObjective() {
        // Changes currentStage directly and only from GO_TO_SITE; any other stage is left as it
        // is.
        try { if (currentStage == Stage.GO_TO_SITE) currentStage = Stage.DO_OBJECTIVE; } catch (Throwable ign) {}
    }
}
