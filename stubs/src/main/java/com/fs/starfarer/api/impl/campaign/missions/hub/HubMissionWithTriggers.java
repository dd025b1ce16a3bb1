/* Stand-in: a mission's stages, time limit and complication, kept as state. */
package com.fs.starfarer.api.impl.campaign.missions.hub;

import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HubMissionWithTriggers extends BaseIntelPlugin {
    public enum ComplicationSpawn { APPROACHING_OR_ENTERING, EXITING_SYSTEM }
    public enum ComplicationRepImpact { NONE, LOW, FULL }

    protected Object currentStage;
    protected Object failureStage;
    protected final List<Object> successStages = new ArrayList<>();
    protected String globalReference;
    protected boolean storyMission;
    protected MemoryAPI stageFlagMemory;
    protected String stageFlag;
    protected Object stageOnFlag;
    protected float timeLimitDays;
    protected Object complicationStage;
    protected StarSystemAPI complicationSystem;
    protected final Random genRandom = new Random();

    protected boolean setGlobalReference(String ref) {
        if (globalReference != null) return false;
        globalReference = ref;
        return true;
    }

    protected void setStartingStage(Object stage) { currentStage = stage; }
    protected void addSuccessStages(Object... stages) { for (Object s : stages) successStages.add(s); }
    protected void setFailureStage(Object stage) { failureStage = stage; }
    protected void setStoryMission() { storyMission = true; }
    protected void setStageOnMemoryFlag(Object stage, MemoryAPI memory, String flag) {
        stageOnFlag = stage;
        stageFlagMemory = memory;
        stageFlag = flag;
    }
    /**
     * Ignores noLimitWhileInSystem; in the game the time limit pauses while the player is in that
     * system.
     */
    protected void setTimeLimit(Object failStage, float days, StarSystemAPI noLimitWhileInSystem) {
        failureStage = failStage;
        timeLimitDays = days;
    }
    protected boolean rollProbability(float p) { return genRandom.nextFloat() < p; }
    /**
     * Does nothing here; in the game it keeps the mission from changing standing with the faction.
     */
    protected void setRepFactionChangesNone() { }
    protected void setRepPersonChangesNone() { }
    protected void triggerComplicationBegin(Object stage, ComplicationSpawn spawn, StarSystemAPI system, String factionId,
                                            String thing, String thingItOrThey, String thingDesc, int paymentOffered,
                                            boolean aggressiveIfDeclined, ComplicationRepImpact repImpact, String failTrigger) {
        complicationStage = stage;
        complicationSystem = system;
    }
    /**
     * Empty here; in the game it closes the complication's trigger setup.
     */
    protected void triggerComplicationEnd(boolean randomizeAndSetTimeout) { }

    /** The stage moves to the flagged stage once the flag is set, and fails when time runs out. */
    @Override
    public void advance(float amount) {
        super.advance(amount);
        if (stageFlagMemory != null && stageFlag != null && stageFlagMemory.getBoolean(stageFlag)) currentStage = stageOnFlag;
    }
}
