/*
 * Holds the domain numbers in sector memory and computes threat and tiers from them. Exposure is
 * stored and clamped to 0 to 200, and each call recomputes threat from a neutral base, the count
 * of player megastructures, scaled exposure and a free event modifier, then maps it to tiers 0 to
 * 4. Tunables are read from asihn_Settings on every call with defaults and ranges. tickDays
 * detects the day-of-month wrapping to settle a month, and two day accumulators gate the spawner's
 * raids and invasions. A short exposure ledger is kept as one newline-separated string, newest
 * first.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import data.scripts.asihn_Settings;
import data.scripts.megastructure.skills.asihn_MegaSkills;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 【数值层 / 中枢】星域叙事系统的核心数值，全部集中在此，调一处全局生效。
 *
 * 两个主值：
 *  - 大地图暴露度 exposure（0~200）：你自己做了多少、被谁看到多少。
 *  - 威胁性 threat（0~200）：星域对你们采取行动的综合危险值。
 *        威胁性 = 基础中立值（设置项 threat_neutral） + 巨构加成(每座×threatPerMega)
 *               + 暴露加成(exposure×exposureToThreat) + 特殊事件额度($asihn_domain_threat_mod)
 *
 * 档位：
 *    0~59 亲善 · 60~99 低威胁 · 100~139 中威胁 · 140~174 高威胁 · 175~200 最高威胁
 *
 * 反应触发另有周期计时器（刷怪间隔、Nexerelin 入侵间隔）。
 */
public class asihn_DomainState {

    // ---------- 数值上限 / 基准 ----------
    public static final float EXPOSURE_MAX = 200f;
    /**
     * Upper bound applied by threat(); tier 4 begins at 175, so the top tier covers 175 to this
     * value.
     */
    public static final float THREAT_MAX = 200f;
    public static final float THREAT_NEUTRAL = 100f;      // 基础威胁 = 中立线
    public static final float THREAT_PER_MEGA = 8f;
    public static final float EXPOSURE_TO_THREAT = 0.25f;

    // ---------- 记忆键 ----------
    private static final String MEM_EXPOSURE = "$asihn_domain_exposure";
    /**
     * The event modifier is stored unclamped and may be negative; only the summed threat is
     * clamped.
     */
    private static final String MEM_THREAT_MOD = "$asihn_domain_threat_mod";
    private static final String MEM_ACC = "$asihn_domain_acc";
    /**
     * Both accumulators hold leftover days toward their next interval.
     */
    private static final String MEM_SPAWN_ACC = "$asihn_domain_spawn_acc";
    private static final String MEM_NEX_ACC = "$asihn_domain_nex_acc";
  // 短期暴露账本（近3个月级别日志，供暴露度 Intel 展开）
    private static final String MEM_SHORT = "$asihn_domain_short";
    /**
     * Day of month seen on the previous tick, used to detect a month wrap.
     */
    private static final String MEM_LAST_DAY = "$asihn_domain_last_day";

    // ---------- 可调数值（读设置，缺省用默认值，并限制在范围内） ----------
    public static float exposureMega() { return asihn_Settings.domainInt("exp_mega", 10, 0, 100); }
    public static float exposureStablePoint() { return asihn_Settings.domainInt("exp_stable", 8, 0, 100); }
    public static float exposureFacility() { return asihn_Settings.domainInt("exp_facility", 4, 0, 100); }
    public static float exposureTerraform() { return asihn_Settings.domainInt("exp_terraform", 6, 0, 100); }
    public static float exposureStation() { return asihn_Settings.domainInt("exp_station", 6, 0, 100); }
    public static float exposureSeenPerMonth() { return asihn_Settings.domainInt("exp_seen", 2, 0, 100); }
    /**
     * Monthly drift may be negative (range -20 to 20); settleMonth picks the with-megastructure
     * value whenever at least one marked, player-owned market exists.
     */
    public static float exposureMonthlyWithMega() { return asihn_Settings.domainInt("exp_month_mega", 1, -20, 20); }
    public static float exposureMonthlyNoMega() { return asihn_Settings.domainInt("exp_month_none", -2, -20, 20); }
    /**
     * With the default 100 and no megastructures, exposure or modifier, threat is exactly 100,
     * which tier() already places in tier 2.
     */
    public static float threatNeutral() { return asihn_Settings.domainInt("threat_neutral", 100, 0, 200); }
    public static float threatPerMega() { return asihn_Settings.domainInt("threat_mega", 8, 0, 50); }
    // "每点暴露→威胁性"用 0~100 表达，内部换算成 0~1（默认 25 → 0.25）
    public static float exposureToThreat() { return asihn_Settings.domainInt("threat_exp_pct", 25, 0, 100) / 100f; }
    /** 单次袭击出现概率（按档位：低威胁期不主动袭击，见 Spawner） */
    public static float spawnChance(int tier) {
        int v;
        // Tiers 0 to 2 share the low chance, but the spawner only asks for tier 2 or above, so in
        // practice this covers tier 2 alone.
        if (tier <= 2) v = asihn_Settings.domainInt("spawn_low", 35, 0, 100);
        else if (tier == 3) v = asihn_Settings.domainInt("spawn_mid", 55, 0, 100);
        else v = asihn_Settings.domainInt("spawn_high", 75, 0, 100);
        return v / 100f;
    }
    /**
     * The minimum of 1 day keeps an interval from being zero, which would fire on every tick.
     */
    public static float spawnIntervalDays() { return asihn_Settings.domainInt("spawn_days", 30, 1, 365); }
    public static float nexIntervalDays() { return asihn_Settings.domainInt("nex_days", 60, 1, 365); }

    // =====================================================================
    // 暴露度账本（近3个月级别）：每项操作写一条，展开可看；限长，超期/超条自动丢弃
    // =====================================================================
    /** 短期账本保留天数（约 3 个月） */
    public static int shortKeepDays() {
        return asihn_Settings.domainInt("short_keep_days", 90, 7, 365);
    }
    /** 短期账本最多条数（防爆；超出丢最旧） */
    public static int shortMaxRows() {
        return asihn_Settings.domainInt("short_max_rows", 8, 3, 30);
    }

    /** 当前年内天序（按每月 30 天近似）；供账本时标与淘汰用 */
    public static int absDay() {
        // Month and day are mapped to a 30-day-month day of the year, e.g. month 3, day 15 gives
        // 75; it returns 0 when the clock cannot be read.
        try {
            CampaignClockAPI c = Global.getSector().getClock();
            return (c.getMonth() - 1) * 30 + c.getDay();
        } catch (Throwable t) { return 0; }
    }

    /** 记一条短期账本：时标|增加暴露|说明（最新在前；自动淘汰超期/超条） */
    public static void recordShort(String what, float add) {
        try {
            int day = absDay();
            // '|' separates fields and newline separates rows, so both are replaced to keep the
            // stored format parseable.
            String safe = (what == null) ? "" : what.replace("|", "/").replace("\n", " ");
            // A row looks like "75|10|text"; the amount is stored rounded.
            String line = day + "|" + Math.round(add) + "|" + safe;
            int keepDays = shortKeepDays(), maxRows = shortMaxRows();
            StringBuilder sb = new StringBuilder(line);
            // The new row counts as the first kept row, so the stored ledger never holds more than
            // maxRows rows in total.
            int kept = 1;
            String old = Global.getSector().getMemoryWithoutUpdate().getString("$asihn_domain_short");
            if (old != null && !old.isEmpty()) {
                for (String l : old.split("\n")) {
                    // Older rows follow newer ones, so stopping here drops the oldest.
                    if (kept >= maxRows) break;
                    if (l == null || l.isEmpty()) continue;
                    try {
                        int d = Integer.parseInt(l.split("\\|", 2)[0]);
                        // Example: today 75 and an entry from day 10 differ by 65, which is within
                        // the default 90 and kept; the day counter restarts each year, so a
                        // previous-year entry gives a negative difference and is also kept.
                        if (day - d > keepDays) continue; // 超期丢弃
                    } catch (Throwable t) { continue; } // 解析失败丢弃（坏条目自愈）
                    sb.append('\n').append(l); kept++;
                }
            }
            Global.getSector().getMemoryWithoutUpdate().set("$asihn_domain_short", sb.toString());
        } catch (Throwable ignored) {}
    }

    /** 自动暴露 + 记账本 */
    public static void addExposureShort(String what, float amount) {
        // The ledger records the requested amount, not the clamped change, e.g. at exposure 198
        // adding 10 stores 200 while the row shows 10.
        addExposure(amount);
        recordShort(what, amount);
    }

    /** 供短期账本 Intel 读取：每项 { 时标, 增加暴露, 说明 }（读取时再按天数/条数筛一次） */
    public static List<String[]> shortRows() {
        // Rows are filtered again at read time because days may have passed since the last write;
        // rows with fewer than three fields are skipped.
        List<String[]> out = new ArrayList<String[]>();
        try {
            String s = Global.getSector().getMemoryWithoutUpdate().getString("$asihn_domain_short");
            if (s == null || s.isEmpty()) return out;
            int keepDays = shortKeepDays(), maxRows = shortMaxRows(), today = absDay();
            for (String l : s.split("\n")) {
                if (l == null || l.isEmpty()) continue;
                String[] p = l.split("\\|", 3);
                if (p.length < 3) continue;
                try {
                    int d = Integer.parseInt(p[0]);
                    if (today - d > keepDays) continue; // 展示时再筛一层（写入时已筛）
                } catch (Throwable t) { continue; }
                out.add(new String[]{ p[0], p[1], p[2] });
                if (out.size() >= maxRows) break;
            }
        } catch (Throwable ignored) {}
        return out;
    }

    // =====================================================================
    // 暴露度
    // =====================================================================
    public static float exposure() {
        try {
            // Clamped on read as well as on write, so a value set directly in memory still stays
            // within 0 to 200.
            return clamp(Global.getSector().getMemoryWithoutUpdate().getFloat(MEM_EXPOSURE), 0f, EXPOSURE_MAX);
        } catch (Throwable t) { return 0f; }
    }

    public static void addExposure(float d) {
        try {
            float cur = exposure();
            // Example: 195 + 10 is stored as 200, and 5 - 10 is stored as 0.
            cur = clamp(cur + d, 0f, EXPOSURE_MAX);
            Global.getSector().getMemoryWithoutUpdate().set(MEM_EXPOSURE, cur);
        } catch (Throwable ignored) {}
    }

    // =====================================================================
    // 威胁性额度（特殊事件叠加）
    // =====================================================================
    public static float threatMod() {
        try { return Global.getSector().getMemoryWithoutUpdate().getFloat(MEM_THREAT_MOD); }
        catch (Throwable t) { return 0f; }
    }

    public static void addThreatMod(float d) {
        try {
            float cur = threatMod();
            // No bound is applied here, so the modifier can push threatRaw outside 0 to 200.
            Global.getSector().getMemoryWithoutUpdate().set(MEM_THREAT_MOD, cur + d);
        } catch (Throwable ignored) {}
    }

    // =====================================================================
    // 巨构（带 $asihn_mega_market 标记且归玩家所有的市场）
    // =====================================================================
    public static List<MarketAPI> playerMegastructures() {
        List<MarketAPI> out = new ArrayList<MarketAPI>();
        try {
            for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
                if (m == null || m.getMemoryWithoutUpdate() == null) continue;
                // A market counts only if it carries the flag and is currently player-owned; a
                // captured marked market drops out.
                if (m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market") && m.isPlayerOwned()) {
                    out.add(m);
                }
            }
        } catch (Throwable t) {}
        return out;
    }

    // =====================================================================
    // 威胁性（核心）
    // =====================================================================
    /** 未裁剪的威胁性原始值（可超出 0~200） */
    public static float threatRaw() {
        // Example with defaults, 2 megastructures, exposure 80 and modifier 0: 100 + 16 + 20 + 0 =
        // 136, which is tier 2; each call rescans all markets.
        return threatNeutral()
                + playerMegastructures().size() * threatPerMega()
                + exposure() * exposureToThreat()
                + threatMod();
    }

    /** 裁剪到 0~200 的威胁性 */
    public static float threat() {
        return clamp(threatRaw(), 0f, THREAT_MAX);
    }

    public static int tier() {
        // Thresholds are exclusive upper bounds, e.g. 139.9 is tier 2 and 140 is tier 3.
        float t = threat();
        if (t < 60f) return 0;
        if (t < 100f) return 1;
        if (t < 140f) return 2;
        if (t < 175f) return 3;
        return 4;
    }

    public static String tierName() {
        switch (tier()) {
            case 0: return "亲善";
            case 1: return "低威胁";
            case 2: return "中威胁";
            case 3: return "高威胁";
            default: return "最高威胁";
        }
    }

    // =====================================================================
    // 周期记账（月度暴露回落/增长）——由 asihn_DomainSpawner.advance 驱动
    // =====================================================================
    /** 每帧调用；月内天序回绕时做一次月度结算 */
    public static void tickDays(float days) {
        try {
            // Day of month, compared against the previous tick.
            int day = Global.getSector().getClock().getDay();
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            long last = mem.getLong(MEM_LAST_DAY);
            mem.set(MEM_LAST_DAY, Long.valueOf(day));
            // A drop such as day 30 to day 1 counts as one month. The stored value is 0 before the
            // first tick, so that tick never settles, and a jump spanning several months still
            // settles only once.
            if (last > 0 && day < last) {
                // 月内天序回绕视作一个月过去 → 结算一次月度
                settleMonth();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Each entry goes through addExposureShort, so exposure is clamped after every step and each
     * step gets its own ledger row.
     */
    private static void settleMonth() {
        boolean hasMega = !playerMegastructures().isEmpty();
        float monthly = hasMega ? exposureMonthlyWithMega() : exposureMonthlyNoMega();
  // Defaults: +1 per month while any megastructure is held, -2 without one.
  addExposureShort(hasMega ? "月底结算（有巨构）" : "月底结算（无巨构）", monthly);

  // 被敌对舰队看见：玩家所在的巨构星系有敌对舰队 → 额外暴露
  if (playerSeenByHostiles()) { float add = exposureSeenPerMonth(); addExposureShort("月底结算（被敌对舰队看见）", add); }

  // 精英技能：每月自动调整暴露
  if (asihn_MegaSkills.elite("asihn_mega_silence")) addExposureShort("沉默（精英）：每月自动降低", -10f);
  // The two elite skills are checked independently, so holding both nets zero change but writes
  // two ledger rows.
  if (asihn_MegaSkills.elite("asihn_mega_shown")) addExposureShort("喧嚣（精英）：每月自动增加", 10f);

  // 月底交给暴露度 Intel 自动执行
  try { asihn_ExposureIntel.autoExecuteAtMonthEnd(); } catch (Throwable ignored) {}
}

    /** 周期计时：威胁性触发反应刷怪 */
    public static boolean spawnIntervalElapsed(float days) {
        try {
            float interval = spawnIntervalDays();
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            float acc = mem.getFloat(MEM_SPAWN_ACC) + days;
            // The remainder is kept, e.g. interval 30 with 29.5 stored plus 1 day fires and leaves
            // 0.5; a single call fires at most once even if days span several intervals.
            if (acc >= interval) {
                acc -= interval;
                mem.set(MEM_SPAWN_ACC, acc);
                return true;
            }
            mem.set(MEM_SPAWN_ACC, acc);
        } catch (Throwable ignored) {}
        return false;
    }

    /** 周期计时：最高威胁时 Nexerelin 入侵 */
    public static boolean nexIntervalElapsed(float days) {
        // Same scheme on its own key; the spawner only calls it while at the top tier with
        // Nexerelin enabled.
        try {
            float interval = nexIntervalDays();
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            float acc = mem.getFloat(MEM_NEX_ACC) + days;
            if (acc >= interval) {
                acc -= interval;
                mem.set(MEM_NEX_ACC, acc);
                return true;
            }
            mem.set(MEM_NEX_ACC, acc);
        } catch (Throwable ignored) {}
        return false;
    }

    /** 玩家舰队所在星系有玩家巨构且有敌对舰队 */
    public static boolean seenByHostilesNow() {
        return playerSeenByHostiles();
    }

    private static boolean playerSeenByHostiles() {
        try {
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            if (pf == null || pf.getStarSystem() == null) return false;
            StarSystemAPI sys = pf.getStarSystem();
            boolean has = false;
            // Requires the player fleet to be in a system that holds at least one of their
            // megastructures.
            for (MarketAPI m : playerMegastructures()) {
                if (m.getStarSystem() == sys) { has = true; break; }
            }
            if (!has) return false;
            Iterator<CampaignFleetAPI> it = sys.getFleets().iterator();
            while (it.hasNext()) {
                CampaignFleetAPI f = it.next();
                if (f == null || f.getFaction() == null) continue;
                // Any hostile fleet present in the system counts, regardless of distance or
                // whether it has detected the player.
                if (f.getFaction().isHostileTo(Global.getSector().getPlayerFaction())) return true;
            }
        } catch (Throwable t) {}
        return false;
    }

    // =====================================================================
    // Mod 兼容（Nexerelin）
    // =====================================================================
    public static boolean isModEnabled(String modId) {
        try {
            // Returns false when the mod manager cannot be queried.
            return Global.getSettings().getModManager().isModEnabled(modId);
        } catch (Throwable t) { return false; }
    }

    // =====================================================================
    // 工具
    // =====================================================================
    public static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
