/*
 * Polls the player's Second In Command officers every two seconds of unpaused time. Any officer
 * with the "asihn_mega" aptitude whose portrait is not one of the three listed sprites gets one of
 * them. The choice depends only on the officer's name, so the result is deterministic. Once set,
 * that portrait is recognised on later scans and left unchanged.
 */
package data.scripts.secondincommand;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;

import java.util.ArrayList;

import second_in_command.SCData;
import second_in_command.SCUtils;
import second_in_command.specs.SCOfficer;

/**
 * 【巨构建造副官】专属立绘替换器。
 *
 * 每隔 SCAN_INTERVAL 秒扫描一次玩家舰队中的副官：属于本专长且立绘不是我们的，
 * 就按名字哈希换成其中一张专属立绘；已经是我们的就跳过。
 */
public class asihn_ScPortraitScript implements EveryFrameScript {

    private static final String[] PORTRAITS = {
            "graphics/terraforming/portraits/asihn_omega_core.png",
            "graphics/terraforming/portraits/asihn_omega_core_dweller.png",
            "graphics/terraforming/portraits/asihn_omega_core_threat.png",
    };

    /**
     * Accumulates frame time between scans and is reset to zero after each scan, so any time
     * beyond two seconds is dropped.
     */
    private float sinceScan = 0f;
    private static final float SCAN_INTERVAL = 2f;

    @Override public boolean isDone() { return false; }
    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        sinceScan += amount;
        if (sinceScan < SCAN_INTERVAL) return;
        sinceScan = 0f;
        try {
            SCData data = SCUtils.getPlayerData();
            if (data == null) return;
            for (SCOfficer o : data.getOfficersInFleet()) {
                if (o == null || o.getPerson() == null) continue;
                if (!"asihn_mega".equals(o.getAptitudeId())) continue;
                // Skipping officers that already use one of our sprites stops every scan from
                // reassigning portraits.
                if (isOurs(o.getPerson().getPortraitSprite())) continue;
                String name = o.getPerson().getNameString();
                // floorMod keeps the index in 0..2 even for negative hash codes. For example, a
                // hash of -7 gives floorMod(-7, 3) = 2. A null name always maps to index 0.
                int idx = (name == null) ? 0 : Math.floorMod(name.hashCode(), PORTRAITS.length);
                o.getPerson().setPortraitSprite(PORTRAITS[idx]);
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_ScPortraitScript.class).warn("【巨构建造副官】头像替换失败", t);
        }
    }

    private static boolean isOurs(String s) {
        if (s == null) return false;
        for (String p : PORTRAITS) if (p.equals(s)) return true;
        return false;
    }
}
