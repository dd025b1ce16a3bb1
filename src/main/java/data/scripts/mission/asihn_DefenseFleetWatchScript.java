/*
 * An endless every-frame campaign script that pauses with the game and advances every
 * asihn_DefenseFleetIntel in the intel manager by elapsed game days. Each frame it gathers the
 * matching intels and works out the days since the last recorded day. Only when that value is
 * positive does it tick each intel, and intels whose tick reports completion are then ended after
 * a delay. The last processed day is kept in sector memory under K_LAST_DAY, which is the only
 * state carried between frames.
 */
package data.scripts.mission;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;

import data.scripts.megastructure.asihn_DefenseFleetIntel;

import java.util.ArrayList;
import java.util.List;

/**
 * 防御舰队联动守护脚本。
 */
public class asihn_DefenseFleetWatchScript implements EveryFrameScript {
    private static final String K_LAST_DAY = "$asihn_defwatch_lastday";

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public void advance(float amount) {
        // 整体用 try/catch 包裹，避免单个意图异常导致本脚本整体失效
        try {
            // 遍历活跃 intel
            List<asihn_DefenseFleetIntelHolder> intels = collect();
            // With no matching intel the stored day is cleared, so the next intel starts counting
            // from its own first day.
            if (intels.isEmpty()) {
                Global.getSector().getMemoryWithoutUpdate().unset(K_LAST_DAY);
                return;
            }

            // 距上次推进经过的天数（用于按天推进生命周期）
            float dayDelta = dayDelta();
            if (dayDelta <= 0f) return;

            // Ending is deferred to a second loop so every intel is ticked before any is ended.
            // Each end call has its own try, so one failure does not skip the rest.
            List<asihn_DefenseFleetIntel> finished = new ArrayList<>();
            for (asihn_DefenseFleetIntelHolder h : intels) {
                boolean end = h.intel.tickAndCleanup(dayDelta);
                if (end) finished.add(h.intel);
            }

            for (BaseIntelPlugin p : finished) {
                try {
                    p.endAfterDelay();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private List<asihn_DefenseFleetIntelHolder> collect() {
        // 崩溃防护：巡检时遇到异常返回已收集部分
        List<asihn_DefenseFleetIntelHolder> out = new ArrayList<>();
        try {
            for (Object o : Global.getSector().getIntelManager().getIntel()) {
                // Only intels of this exact plugin type are wrapped. If iteration throws, whatever
                // was gathered so far is still returned.
                if (o instanceof asihn_DefenseFleetIntel) {
                    out.add(new asihn_DefenseFleetIntelHolder((asihn_DefenseFleetIntel) o));
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * 计算自上次推进以来经过的游戏天数。
     *
     * @return 天数差，首次调用返回 0
     */
    private float dayDelta() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            if (mem == null) return 0f;

            float now = Global.getSector().getClock().getDay();
            float last = mem.getFloat(K_LAST_DAY);

            // 首次初始化：只记录当天，不推进生命周期
            if (last <= 0f) {
                mem.set(K_LAST_DAY, now);
                return 0f;
            }

            float d = now - last;
            // Example: last 30, now 2 gives d = -28, then 31 + (-28) = 3 days.
            if (d < 0f) d = 31f + d; // 月份回绕容错
            // When no time has passed, the stored day is left as it is and nothing advances.
            if (d <= 0f) return 0f;

            mem.set(K_LAST_DAY, now);
            return d;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * intel holder。
     */
    private static final class asihn_DefenseFleetIntelHolder {
        final asihn_DefenseFleetIntel intel;

        asihn_DefenseFleetIntelHolder(asihn_DefenseFleetIntel intel) {
            this.intel = intel;
        }
    }
}
