/*
 * Runs the escort-then-build mission every unpaused frame, using the flags on asihn_HegemonyChain2
 * to pick a phase. Before arrival it spawns interception waves on a timer. When the builder
 * reaches the target system, its remaining strength decides whether construction starts or the
 * mission fails. During construction it keeps the builder at the site until asihn_HegemonyRewards
 * reports completion. It then marks the chain built, removes the guard and builder fleets, and
 * posts a titled notice.
 */
package data.scripts.mission;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import data.scripts.megastructure.asihn_MegaConstruction;

/**
 * 霸主链 2（建造型）：护航与施工推进脚本。
 *
 * <p>每帧调用，所有逻辑包 try/catch(Throwable)，出错时静默跳过。
 *
 * <p>流程：
 * <ol>
 *   <li>已接、未到达：每 {@value #WAVE_INTERVAL_DAYS} 天刷一波敌人拦截建造队（先余辉，后敌对势力）。</li>
 *   <li>建造队进入目标星系：舰队点比例不低于 0.6 则开工建造，否则任务失败。</li>
 *   <li>建造阶段：保持建造队停在建造点。</li>
 *   <li>建造完成：撤走护卫舰队与建造队并发出通知。</li>
 * </ol>
 */
public class asihn_HegemonyEscortScript implements EveryFrameScript {

    /** 拦截波次间隔（天）。 */
    public static final float WAVE_INTERVAL_DAYS = 6f;
    /**
     * Sector-memory key holding the clock day value read when the last wave was spawned.
     */
    private static final String K_LAST_WAVE_DAY = "$asihn_heg2_lastwave";

    @Override
    public boolean isDone() {
        // The script never finishes; each frame instead returns early unless the chain is accepted
        // and neither built nor failed.
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public void advance(float amount) {
        try {
            if (!asihn_HegemonyChain2.accepted()) {
                return;
            }
            if (asihn_HegemonyChain2.built()) {
                return;
            }
            // 失败只判一次
            if (Global.getSector().getMemoryWithoutUpdate().getBoolean("$asihn_heg2_failed")) {
                return;
            }

            // 尚未开工建造 → 护航阶段。
            if (!asihn_HegemonyChain2.arrived()) {
                maybeSpawnWaves();
                // Checked in the same frame as the wave timer, so arrival is handled as soon as
                // the builder's containing location is the target system; a builder that is gone
                // is judged the same way (ratio 0, so the mission fails).
                if (asihn_HegemonyMission.builderArrived() || asihn_HegemonyMission.builderFleet() == null) {
                    onArrived();
                }
                return;
            }

            // 建造阶段：保持建造队原地建造，等待完成。
            asihn_HegemonyMission.keepBuilderAtSite();
            // Completion is polled after the builder is re-pinned, and only while the chain is
            // accepted, arrived and not yet built.
            if (asihn_HegemonyRewards.constructionDone()) {
                onBuilt();
            }
        } catch (Throwable ignored) {
        }
    }

    // ===== 护航阶段 =====

    private void maybeSpawnWaves() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            if (mem == null) {
                return;
            }
            float today = Global.getSector().getClock().getDay();
            float last = mem.getFloat(K_LAST_WAVE_DAY);
            float elapsed = today - last;
            // 首次（last=0）一律立即刷一波。
            if (last > 0f) {
                if (elapsed < 0f) {
                    // The day value wraps back at a new month, so a negative gap gets 31 added:
                    // last wave on day 28 and today day 3 give -25 + 31 = 6, which meets the 6-day
                    // interval and spawns a wave.
                    elapsed = 31f + elapsed; // 跨月粗略修正
                }
                if (elapsed < WAVE_INTERVAL_DAYS) {
                    return;
                }
            }
            // The day is recorded before spawning, so a spawn that fails still waits a full
            // interval before the next attempt.
            mem.set(K_LAST_WAVE_DAY, today);

            // The single remnant wave always comes first; every later tick goes to
            // spawnHostileWave, which stops on its own after three waves.
            if (!asihn_HegemonyMission.remnantWaveDone()) {
                asihn_HegemonyMission.spawnRemnantWave();
            } else {
                asihn_HegemonyMission.spawnHostileWave();
            }
        } catch (Throwable ignored) {
        }
    }

    private void onArrived() {
        try {
            float ratio = asihn_HegemonyMission.builderRatio();
            // Example: a baseline of 900 points down to 500 gives about 0.56, which is below 0.6,
            // so the mission fails; the arrived flag is never set, and the failed flag stops the
            // script from judging again.
            if (ratio < 0.6f) {
                asihn_HegemonyMission.failMission("建筑队损失过半，护航失败");
                return;
            }
            // Arrival is marked before construction starts, so later frames go to the build phase
            // even if startConstruction returns false.
            asihn_HegemonyChain2.markArrived();
            asihn_HegemonyMission.startConstruction();
        } catch (Throwable ignored) {
        }
    }

    // ===== 完成阶段 =====

    private void onBuilt() {
        try {
            // The chain is marked built first, so the next frame returns early even if removing
            // the fleets or the notice throws.
            asihn_HegemonyChain2.markBuilt();
            asihn_HegemonyRewards.despawnGuardAndBuilder();
            try {
                asihn_MegaConstruction.notifyTitled(
                        "巨型船坞已落成",
                        "霸主的巨型船坞建成了，官方说这是霸主为了维护人之领秩序的坚实一步。",
                        "巨型船坞在 Yama 落成。护卫舰队与建筑队受到了至高霸主的亲自表彰。\n\n"
                                + "作为协助者和技术支援的你，从此以后，每个月你都可以向"
                                + "霸主索取一次支援：一支归你指挥的防御舰队，或是一份造船份额。",
                        "asihn_msg_mega");
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }
}
