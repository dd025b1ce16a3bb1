/*
 * Moves every megastructure construction record on by the days that pass, through
 * asihn_MegaConstruction.advance. It is transient: the mod plugin adds a fresh one on every load,
 * and the records themselves live in sector memory.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;

/** 巨构施工推进脚本（transient，每次读档重挂） */
public class asihn_MegaConstructionScript implements EveryFrameScript {

    @Override public boolean isDone() { return false; }

    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        if (Global.getSector() == null || Global.getSector().isPaused()) return;
        float days = Global.getSector().getClock().convertToDays(amount);
        try {
            asihn_MegaConstruction.advance(days);
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstructionScript.class).warn("巨构施工推进失败（不影响游戏）", t);
        }
    }
}
