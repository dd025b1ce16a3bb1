/*
 * Runs on every unpaused campaign frame and drives the recurring megastructure effects. On a short
 * frame-time cadence it pins the size of every market flagged as a megastructure market and adds
 * any missing storage and local resources submarkets to it. On calendar triggers it rolls AI-core
 * output for the main and right training industries on megastructure markets, and for the
 * universal training industry on any market. Each roll places its cores in the storage of the
 * player's gathering point and adds them to static per-market maps, which flushTrainingReport
 * turns into intel and one message later in the same advance. Upkeep is taken from player credits
 * every 30 game days, and sweepArtBenefit is a separate static entry that adds or removes the art
 * condition on player colonies.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.MessageDisplayAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_ConditionUtil;
import data.scripts.asihn_Settings;
import data.scripts.megastructure.industry.asihn_AiTrainingUniversal;
import data.scripts.megastructure.industry.asihn_MegaIndustry;
import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.terraforming.ui.asihn_IntelBackground;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 全局效果脚本：
 *   1. pin 每个巨构所在市场的规模（pinSize），并补挂巨构市场的子市场；
 *   2. 「艺术的效益」状态：同星系有艺术巨构的玩家殖民地挂上，否则撤下；
 *   3. AI 核心（α / β / γ）掷骰产出——主站 / 右站 / 通用训练各自掷骰，
 *      掷骰用 Math.random；
 *   4. 巨构月度维护费。
 */
public class asihn_MegaEffectsScript implements EveryFrameScript {

    /**
     * Both cadences count the raw amount passed to advance, not game days, so they fire at the
     * same pace whatever the day length is; the roll and upkeep periods below use converted days
     * instead.
     */
    private static final float SIZE_PIN_INTERVAL = 5f;          // 规模 pin / 子市场补挂的节拍（按 advance 传入的时间量累计）
    private static final float CLEANUP_INTERVAL  = 5f;          // 链路产业清理节拍

    /** AI 训练掷骰的默认周期（游戏日） */
    private static final float ROLL_PERIOD_DAYS   = 30f;
    /** 巨构维护费间隔（游戏日）——30 ≈ 一个游戏月 */
    private static final float UPKEEP_PERIOD_DAYS = 30f;

    private static final String MEGA_KIND_ART        = "art";
    private static final String ART_CONDITION        = "asihn_benefits_of_art";

    // AI 核心掷骰：产出阈值与核心加成
    private static final int    THRESHOLD_ALPHA    = 100;
    /**
     * awardFor uses a strict greater-than, so a score of exactly 100 yields beta, exactly 75
     * yields gamma and exactly 50 yields nothing.
     */
    private static final int    THRESHOLD_BETA     = 75;
    private static final int    THRESHOLD_GAMMA    = 50;
    /**
     * Core bonuses are added to the raw 1..100 roll before the strategy multiplier is applied; an
     * improved industry adds 10 more, so an improved industry with an alpha core starts from roll
     * + 25.
     */
    private static final int    BONUS_ALPHA        = 15;
    private static final int    BONUS_BETA         = 10;
    private static final int    BONUS_GAMMA        = 5;
    private static final String AI_CORE_ALPHA = "alpha_core";
    private static final String AI_CORE_BETA  = "beta_core";
    private static final String AI_CORE_GAMMA = "gamma_core";

    private static final String SUBMARKET_STORAGE        = "storage";
    private static final String SUBMARKET_LOCAL_RESOURCES = "local_resources";

    private static final String ROLL_TIMER_KEY = "$asihn_core_roll_timer";

    /**
     * Each timer is reset to zero, not reduced by its interval, when it fires, so any overshoot
     * past the interval is discarded.
     */
    private float sizeTimer;
    private float cleanupTimer;
    private float upkeepTimer;

    /**
     * Returning false keeps the script registered for the whole campaign.
     */
    @Override
    public boolean isDone() { return false; }

    /**
     * The script never advances while the game is paused, so the clock-based roll checks only run
     * while game time is moving.
     */
    @Override
    public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        // A single try covers every step, so an exception in an early step skips all later steps
        // for that frame, including the training report and upkeep; the next frame starts over
        // from the first step.
        try {
            // 规模 pin / 清理节拍按 amount 累计；掷骰、维护费等按游戏日 daysDelta 计。
            float daysDelta = Global.getSector().getClock().convertToDays(amount);

            sizeTimer += amount;
            if (sizeTimer >= SIZE_PIN_INTERVAL) {
                sizeTimer = 0f;
                // Sizes are pinned before submarkets are added, and both steps touch only markets
                // that carry the mega-market memory flag.
                pinMegaSizes();
                // 确保每个巨构市场都带「玩家仓库」（storage）+「本地资源」（local_resources）子市场。
                ensureMegaSubmarkets();
            }
            cleanupTimer += amount;
            if (cleanupTimer >= CLEANUP_INTERVAL) {
                cleanupTimer = 0f;
                cleanupLegacySystemLinks();
            }

            // These calls pass daysDelta, but the timing of a roll actually comes from the clock
            // checks in isRollDay and firstTimeToday. Both roll passes must run before
            // flushTrainingReport in the same advance so that their awards come out as one report.
            advanceAiRolls(daysDelta);
            // 通用 AI 训练：独立掷骰，与主站 / 右站并行。
            advanceUniversalRolls(daysDelta);

            asihn_IntelBackground.tickMusicWatchdog();

            asihn_ArtVisitors.advance(daysDelta);

            asihn_DomainSpawner.advance(daysDelta);

            // ── 删掉「一个 Omega 核心被移入 ...」的消息 ──
            suppressOmegaCoreReturnMessage();

            // ── 巨构解锁后创建巨构 intel ──
            if (asihn_MegaSkills.megaUnlocked()) {
                // Intel creation is gated on the unlock check; createIfNeeded is called on every
                // frame after unlock.
                asihn_MegaIntel.createIfNeeded();
            }

            // Called on every frame, so each ensure method has to be safe to repeat.
            asihn_MegaSkills.ensureStartGranted();
            asihn_MegaSkills.ensureOmegaCoreGranted();

            // ── AI 训练产出回执：本 advance 内若有产出，刷出 intel ──
            flushTrainingReport();
            asihn_TrainingIntel.migrateOnce();

            // ── 巨构维护费：到期后结算 ──
            upkeepTimer += daysDelta;
            // upkeepTimer counts game days, so upkeep is charged on the first frame after 30 days
            // have gone by, and then the count starts again from zero.
            if (upkeepTimer >= UPKEEP_PERIOD_DAYS) {
                upkeepTimer = 0f;
                chargeMegaUpkeep();
            }
        } catch (Throwable t) {
            // 脚本异常吞掉并 log，不影响游戏正常推进。
            Global.getLogger(asihn_MegaEffectsScript.class).warn("巨构效果脚本异常（不影响游戏）", t);
        }
    }

    // ── 1. pin 全体巨构市场规模 ────────────────────────

    private void pinMegaSizes() {
        SectorAPI sector = Global.getSector();
        for (MarketAPI m : sector.getEconomy().getMarketsCopy()) {
            if (m == null || m.getMemoryWithoutUpdate() == null) continue;
            // Only markets whose memory holds a true $asihn_mega_market flag are pinned; a missing
            // key reads as false.
            if (!m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market")) continue;
            asihn_Megastructure.pinSize(m);
        }
    }

    // ── 2. 「艺术的效益」状态 ─

    /**
     * 静态入口。
     * 思路：
     *   1. 收集所有艺术巨构所在星系（systemId 集合）；
     *   2. 扫一遍所有玩家殖民地，集合命中的 → 加 ART_CONDITION，未命中的 → 拔 ART_CONDITION；
     *   3. addCondition 后立刻 markSurveyed，玩家直接看到「艺术的效益」。
     */
    public static void sweepArtBenefit() {
        // Works in two passes over a single market list, so every art system is known before any
        // colony is changed.
        try {
            SectorAPI sector = Global.getSector();
            List<MarketAPI> markets = sector.getEconomy().getMarketsCopy();

            // 1. 收集艺术星系 ID
            Set<String> artSystemIds = new HashSet<>();
            for (MarketAPI m : markets) {
                if (m == null || m.getMemoryWithoutUpdate() == null) continue;
                if (!m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market")) continue;
                // equals is called on the constant, so a market with no $asihn_mega_kind value is
                // skipped and never throws.
                if (!MEGA_KIND_ART.equals(m.getMemoryWithoutUpdate().get("$asihn_mega_kind"))) continue;
                StarSystemAPI sys = m.getStarSystem();
                if (sys != null) artSystemIds.add(sys.getId());
            }

            // 2. 挂 / 拔
            for (MarketAPI m : markets) {
                // Markets the player does not own are never touched, even if they already carry
                // the condition.
                if (m == null || !m.isPlayerOwned()) continue;
                StarSystemAPI sys = m.getStarSystem();
                // A market with no star system always gets shouldHave = false, so it loses the
                // condition if it has one.
                boolean shouldHave = sys != null && artSystemIds.contains(sys.getId());
                boolean hasCond = m.hasCondition(ART_CONDITION);
                // The condition is added only when it is missing and removed only when it is
                // present, so repeated sweeps change nothing and log nothing.
                if (shouldHave && !hasCond) {
                    m.addCondition(ART_CONDITION);
                    // 「已知状态」直接跳过探索
                    asihn_ConditionUtil.markSurveyed(m, ART_CONDITION);
                    Global.getLogger(asihn_MegaEffectsScript.class)
                            .info("艺术的效益：已挂到 " + m.getName() + "（同星系有巨型艺术设施）");
                } else if (!shouldHave && hasCond) {
                    m.removeCondition(ART_CONDITION);
                    Global.getLogger(asihn_MegaEffectsScript.class)
                            .info("艺术的效益：已从 " + m.getName() + " 撤下（本星系不再有该设施）");
                }
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaEffectsScript.class)
                    .warn("艺术效益巡检失败（不影响游戏）", t);
        }
    }

    // ── 2.5 子市场补挂：玩家仓库 + 本地资源 ────────────

    /**
     * 确保每个巨构市场都有 storage（玩家仓库）、local_resources（本地资源）两个子市场，
     * 只在缺失时补。
     */
    private void ensureMegaSubmarkets() {
        SectorAPI sector = Global.getSector();
        for (MarketAPI m : sector.getEconomy().getMarketsCopy()) {
            if (m == null || m.getMemoryWithoutUpdate() == null) continue;
            if (!m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market")) continue;
            // try 隔离：单个市场失败不影响其它市场
            try {
                // unlockStorage is called only when storage is added here, never for a market that
                // already had storage.
                if (m.getSubmarket(SUBMARKET_STORAGE) == null) {
                    m.addSubmarket(SUBMARKET_STORAGE);
                    // 顺手把 storage 子市场开放给玩家
                    asihn_Megastructure.unlockStorage(m);
                    Global.getLogger(asihn_MegaEffectsScript.class)
                            .info("已为巨构市场补挂玩家仓库：" + m.getName());
                }
                if (m.getSubmarket(SUBMARKET_LOCAL_RESOURCES) == null) {
                    m.addSubmarket(SUBMARKET_LOCAL_RESOURCES);
                    Global.getLogger(asihn_MegaEffectsScript.class)
                            .info("已为巨构市场补挂本地资源：" + m.getName());
                }
            } catch (Throwable t) {
                Global.getLogger(asihn_MegaEffectsScript.class)
                        .warn("补挂巨构子市场失败（不影响游戏）：" + m.getName(), t);
            }
        }
    }

    // ── 3. 退役链路产业清理 ──────────────
    /**
     * 从非巨构的玩家殖民地移除 {@link #LEGACY_LINK_INDUSTRIES} 中列出的退役产业；
     * 列表为空时直接返回。
     */
    private static final String[] LEGACY_LINK_INDUSTRIES = new String[0];

    private void cleanupLegacySystemLinks() {
        if (LEGACY_LINK_INDUSTRIES.length == 0) return;

        SectorAPI sector = Global.getSector();
        for (MarketAPI m : sector.getEconomy().getMarketsCopy()) {
            if (m == null) continue;
            if (!m.isPlayerOwned()) continue;
            // Megastructure markets are excluded, so the listed industries are removed only from
            // ordinary player colonies.
            if (m.getMemoryWithoutUpdate() != null
                    && m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market")) continue;

            for (String id : LEGACY_LINK_INDUSTRIES) {
                if (m.hasIndustry(id)) {
                    try {
                        m.removeIndustry(id, MarketAPI.MarketInteractionMode.REMOTE, true);
                        Global.getLogger(asihn_MegaEffectsScript.class)
                                .info("已移除退役的链路产业 " + id + "：" + m.getName());
                    } catch (Throwable t) {
                        Global.getLogger(asihn_MegaEffectsScript.class)
                                .warn("移除退役链路产业失败：" + m.getName() + " / " + id, t);
                    }
                }
            }
        }
    }

    // ── 4. AI 核心（α / β / γ）掷骰产出 ─────────────────────────────

    /** 训练产业 id — 主站 / 右站 */
    private static final String[] AI_IDS = {
            "asihn_ai_training",
            "asihn_ai_training_right",
    };

    /** 每次掷骰后「再抽一次」的最多次数。 */
    private static final int MAX_EXTRA_ROLLS = 5;

    // ── 4b. 通用 AI 训练（独立系统） ──────────
    private static final String UNIVERSAL_TIMER_KEY = "$asihn_ai_universal_roll_timer";

    /** 删掉「一个 Omega 核心被移入 货舱 / 仓库 / 本地资源」的消息；任何异常静默吞掉。 */
    private static void suppressOmegaCoreReturnMessage() {
        try {
            // With no message display the method returns before it reads the commodity spec or any
            // market.
            MessageDisplayAPI display = Global.getSector().getCampaignUI().getMessageDisplay();
            if (display == null) return;
            // The prefix is built from the commodity's display name, so only messages whose whole
            // text is the prefix plus a destination name are removed.
            String prefix = "一个 " + Global.getSettings().getCommoditySpec("asihn_omega_core").getName()
                    + " 被移入 ";
            // The cargo and storage destinations are fixed words; local resources use each player
            // market's own submarket name, so those are removed per market.
            display.removeMessage(prefix + "货舱");
            display.removeMessage(prefix + "仓库");
            SectorAPI sector = Global.getSector();
            for (MarketAPI m : sector.getEconomy().getMarketsCopy()) {
                if (m == null || !m.isPlayerOwned()) continue;
                try {
                    SubmarketPlugin local = Misc.getLocalResources(m);
                    if (local != null && local.getSubmarket() != null) {
                        display.removeMessage(prefix + local.getSubmarket().getNameOneLine());
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    // ── 5. 巨构月度维护费 ──────────────────────

    /**
     * 结算维护费总额 = 单座维护费 × 当前建成的座数；账户不足时只扣到 0。
     */
    private void chargeMegaUpkeep() {
        // The method returns early if upkeep is turned off, the cost is zero or negative, or
        // nothing is built, so no log line is written in those cases.
        if (!asihn_Settings.megaUpkeepEnabled()) return;
        int maintain = asihn_Settings.megaUpkeepCredits();
        if (maintain <= 0) return;
        int built = asihn_Megastructure.builtCount();
        if (built <= 0) return;
        try {
            CampaignFleetAPI player = Global.getSector().getPlayerFleet();
            if (player == null || player.getCargo() == null) return;
            // The product is taken as a long so that large values cannot overflow an int; for
            // example 50,000 × 50,000 = 2,500,000,000, which is above the int maximum.
            long due = (long) maintain * built;
            // Negative balances are treated as zero, so the charge can never push credits further
            // below zero.
            float credits = Math.max(0f, player.getCargo().getCredits().get());
            // The amount is capped at the floored balance: if 30,000 is due and the player holds
            // 12,000.7, then 12,000 is taken and the log marks the shortfall.
            long actual = Math.min(due, (long) credits);
            // When nothing can be taken, subtract is skipped, but the log line is still written.
            if (actual > 0) {
                player.getCargo().getCredits().subtract(actual);
            }
            Global.getLogger(asihn_MegaEffectsScript.class)
                    .info("巨构每月扣费：" + built + " 座 × " + maintain
                            + " = " + due + " 信用点，实扣 " + actual
                            + (actual < due ? "（账户不足，未扣满）" : ""));
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaEffectsScript.class).warn("巨构每月扣费失败", t);
        }
    }

    // ── 6. AI 训练产出回执 ───────────────────────────────────
    //
    // 每次掷骰的产出按市场 id 聚合到 tickAwards / tickMeta，advance 末尾由
    // flushTrainingReport 一次性写入 asihn_TrainingIntel，再推一条短消息。

    /** 本 tick 各市场聚合产出：市场 id → (核心 id → 个数)。 */
    private static final LinkedHashMap<String, LinkedHashMap<String, Integer>> tickAwards
            = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
    /** 本 tick 各市场展示信息：市场 id → [星系名, 殖民地名, 仓库所在市场名]。 */
    private static final LinkedHashMap<String, String[]> tickMeta
            = new LinkedHashMap<String, String[]>();
    /** 本 tick 是否有任一掷骰发生。 */
    private static boolean trainingHappened = false;

    /** 刷回执：有掷骰才记录 + 推消息；结束后清空标记与聚合。 */
    private static void flushTrainingReport() {
        try {
            // The flag is cleared first, so if recording fails partway it is not retried on the
            // next frame; the catch block also clears the maps.
            if (!trainingHappened) return;
            trainingHappened = false;

            // If the clock fails, the records are stamped with 0.
            long now = 0L;
            try { now = Global.getSector().getClock().getTimestamp(); }
            catch (Throwable ignored) {}

            // 先按市场写入记录
            for (Map.Entry<String, LinkedHashMap<String, Integer>> e : tickAwards.entrySet()) {
                String mid = e.getKey();
                // Meta is written together with the first award entry in notifyAwards, so these
                // defaults only apply if the two maps have drifted apart.
                String[] meta = tickMeta.get(mid);
                String sysName    = meta == null ? "未知星系" : meta[0];
                String locName    = meta == null ? "未知殖民地" : meta[1];
                String megastruct = meta == null ? "巨构仓库" : meta[2];
                StringBuilder desc = new StringBuilder(48);
                LinkedHashMap<String, Integer> awards = e.getValue();
                if (awards != null) {
                    for (Map.Entry<String, Integer> a : awards.entrySet()) {
                        // Award counts are joined in insertion order, for example "α 核心 ×1、γ 核心
                        // ×2".
                        if (desc.length() > 0) desc.append("、");
                        desc.append(coreName(a.getKey())).append(" ×").append(a.getValue());
                    }
                }
                // A market whose rolls all missed still gets a record, because notifyAwards
                // creates its entry even when the award list is empty.
                if (desc.length() == 0) desc.append("未产出核心");
                asihn_TrainingIntel.record(mid, sysName, locName, desc.toString(), megastruct, now);
            }
            // The maps are cleared only after every market has been recorded, so no entry from
            // this advance is lost between markets.
            tickAwards.clear();
            tickMeta.clear();

            // 再推一条消息，点击跳到训练记录
            String text = "本次 AI 训练完成。";
            // One message is posted per advance no matter how many markets rolled; clicking it
            // opens the training intel.
            asihn_MessageIntel msg = new asihn_MessageIntel(text, "asihn_msg_omega", null);
            Global.getSector().getCampaignUI().addMessage(
                    msg, CommMessageAPI.MessageClickAction.INTEL_TAB,
                    asihn_TrainingIntel.getInstance());
        } catch (Throwable t) {
            // 回执失败不影响游戏；清掉防堆积
            trainingHappened = false;
            // Both maps are cleared on failure so that awards do not pile up into the next frame's
            // report.
            tickAwards.clear();
            tickMeta.clear();
        }
    }

    private void advanceAiRolls(float daysDelta) {
        SectorAPI sector = Global.getSector();
        for (MarketAPI m : sector.getEconomy().getMarketsCopy()) {
            if (m == null) continue;
            if (m.getMemoryWithoutUpdate() == null) continue;
            // Only markets with the mega flag whose kind resolves to a loaded spec with the
            // monthlyCoreRoll effect take part.
            if (!m.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market")) continue;
            Object kindObj = m.getMemoryWithoutUpdate().get("$asihn_mega_kind");
            asihn_MegastructureSpec spec = kindObj == null
                    ? null : asihn_MegastructureLoader.get(String.valueOf(kindObj));
            if (spec == null) continue;
            if (!spec.hasEffect("monthlyCoreRoll")) continue;

            // effect 自带 rollDays；未配置时用 ROLL_PERIOD_DAYS。
            float rollDays = ROLL_PERIOD_DAYS;
            asihn_MegastructureSpec.Effect eff = spec.effect("monthlyCoreRoll");
            if (eff != null && eff.rollDays > 0) rollDays = eff.rollDays;

            for (String aiId : AI_IDS) {
                Industry ai = m.getIndustry(aiId);
                // A skip is logged on every call for each missing or non-functional training
                // industry.
                if (ai == null || !ai.isFunctional()) {
                    // 记录跳过原因，便于诊断
                    Global.getLogger(asihn_MegaEffectsScript.class)
                            .info("AI 掷骰跳过：" + m.getName() + " / " + aiId
                                    + "（" + (ai == null ? "市场里没有这个产业" : "未运转或建造中") + "）");
                    continue;
                }
                // 改策略停产的这个月不掷。
                if (asihn_AiStrategy.stoppedThisMonth(m, aiId)) {
                    Global.getLogger(asihn_MegaEffectsScript.class)
                            .info(spec.name + "·" + aiId + "本月因改策略停产：" + m.getName());
                    continue;
                }
                // isRollDay must run on every eligible frame to keep the stored day current.
                // firstTimeToday is reached only on a roll day, and it writes the slot that blocks
                // repeats.
                if (!isRollDay(m, aiId)) continue;
                // 同一结算槽位只掷一次。
                if (!firstTimeToday(m, aiId)) continue;

                // The strategy multiplier is passed as powerRate, which scales the whole score.
                rollIndustry(m, spec, ai, asihn_AiStrategy.multiplierFor(m, aiId));
            }
        }
    }

    /**
     * The universal industry is checked on every market, not only on megastructure markets, and
     * goes through the same stop, roll-day and slot gates under its own id.
     */
    private void advanceUniversalRolls(float daysDelta) {
        SectorAPI sector = Global.getSector();
        for (MarketAPI m : sector.getEconomy().getMarketsCopy()) {
            if (m == null || m.getMemoryWithoutUpdate() == null) continue;
            Industry universal = m.getIndustry("asihn_ai_training_universal");
            if (universal == null || !universal.isFunctional()) continue;
            if (asihn_AiStrategy.stoppedThisMonth(m, "asihn_ai_training_universal")) continue;
            if (!isRollDay(m, "asihn_ai_training_universal")) continue;
            if (!firstTimeToday(m, "asihn_ai_training_universal")) continue;
            rollUniversal(m, universal);
        }
    }

    /** 通用 AI 训练掷骰：核心加成 + 改进加成，乘策略倍率后按阈值产出。 */
    private void rollUniversal(MarketAPI m, Industry ai) {
        try {
            String coreId = ai.getAICoreId();
            // Any core other than alpha, beta or gamma, including none, gives a bonus of 0.
            int bonus = AI_CORE_ALPHA.equals(coreId) ? BONUS_ALPHA
                    : AI_CORE_BETA.equals(coreId) ? BONUS_BETA
                    : AI_CORE_GAMMA.equals(coreId) ? BONUS_GAMMA : 0;
            boolean improved = ai.isImproved();
            if (improved) bonus += 10;
            float strategyRate = asihn_AiStrategy.multiplierFor(m, "asihn_ai_training_universal");
            // Improvement pulls the multiplier toward 1: a rate of 0.5 becomes 0.9 × 0.5 + 0.1 =
            // 0.55.
            float weight = improved ? 0.9f * strategyRate + 0.1f : strategyRate;
            // Math.random is in [0, 1), so the roll is a whole number from 1 to 100.
            int roll = 1 + (int) (Math.random() * 100);
            // Example: roll 60, alpha 15 and improved 10 gives 85; at weight 1.0 the score is 85,
            // which yields beta.
            int score = Math.round((roll + bonus) * weight);
            String award = awardFor(score);
            addCore(m, award);

            java.util.List<String> allAwards = new java.util.ArrayList<String>();
            if (award != null) allAwards.add(award);
            float extraChance = 0f;
            if (ai instanceof asihn_AiTrainingUniversal) {
                extraChance = ((asihn_AiTrainingUniversal) ai).extraRollChance();
            }
            int used = 0;
            // Each extra roll needs a fresh random draw below extraChance, and the first failed
            // draw ends the loop; with a chance of 0.5 the odds of at least one extra are 0.5 and
            // of two are 0.25, up to five extras.
            while (used < MAX_EXTRA_ROLLS && extraChance > 0f && Math.random() < extraChance) {
                used++;
                // Extra rolls reuse the same bonus and weight and differ only in the random part.
                String extra = awardFor(Math.round((1 + (int) (Math.random() * 100) + bonus) * weight));
                addCore(m, extra);
                if (extra != null) allAwards.add(extra);
            }

            // The awards are passed along even when the list is empty, so a complete miss still
            // marks the training as done and produces a report.
            notifyAwards(m, "asihn_ai_training_universal", ai.getCurrentName(), allAwards);

            Global.getLogger(asihn_MegaEffectsScript.class).info(
                    "通用 AI 训练掷骰（" + m.getName() + "）：原始 " + roll
                            + " + 核心 " + bonus
                            + " × 策略倍率 " + weight
                            + " = " + score
                            + (award == null ? " => 未产出核心" : " => 产出 " + award)
                            + (used > 0 ? "；再抽 " + used + " 次" : ""));
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaEffectsScript.class).warn("通用 AI 训练掷骰失败", t);
        }
    }

    // ── 掷骰日判定 ──
    //
    // 记录上一次调用时的游戏日（`$asihn_ai_prevday_{aiId}`）；日子比上次小
    // （即跨进新月）时掷骰。进取策略(agg)另在 15 日掷骰；保守策略(con)只在偶数月掷骰。

    private static final String ROLL_DAY_KEY_FMT = "$asihn_ai_prevday_%s";
    private static boolean isRollDay(MarketAPI m, String aiId) {
        try {
            CampaignClockAPI clock = Global.getSector().getClock();
            int today = clock.getDay();
            String strategy = asihn_AiStrategy.get(m, aiId);
            // On day 15 under the agg strategy the method returns before the stored day is
            // written, so every call that day returns true; firstTimeToday cuts this down to one
            // roll.
            if ("agg".equals(strategy) && today == 15) {
                return true;
            }
            String key = String.format(ROLL_DAY_KEY_FMT, aiId);

            String stored = m.getMemoryWithoutUpdate().getString(key);
            // Today is stored before the comparison, so a month rollover is detected only on the
            // first call of the new month.
            m.getMemoryWithoutUpdate().set(key, Integer.toString(today));

            // 首次记录（无历史）：不掷
            if (stored == null) return false;

            int lastDay;
            try { lastDay = Integer.parseInt(stored); }
            catch (Throwable bad) { return false; }

            // 日子没有回绕 → 仍在同一个月
            if (today >= lastDay) return false;
            if ("con".equals(strategy)) {
                int month = clock.getMonth();
                // Under con the roll is allowed only on a wrap into an even month; a wrap into
                // month 3 returns false and leaves no retry for that month.
                return Math.abs(month) % 2 == 0;
            }
            return true;
        } catch (Throwable t) { return false; }
    }

    // ── 每结算槽位最多掷一次 ──
    //
    // 槽位 = cycle×10000 + month×100 + (15 日为 15，否则 99)，同槽位重复进入只放行一次。
    private static final String ROLL_SLOT_KEY_FMT = "$asihn_ai_rolled_slot_%s";
    private static boolean firstTimeToday(MarketAPI m, String aiId) {
        try {
            CampaignClockAPI clock = Global.getSector().getClock();
            // Each month has two slots: day 15, and a shared 99 for every other day.
            int day = clock.getDay() == 15 ? 15 : 99;
            // Example: cycle 12, month 4 and day 15 give 120000 + 400 + 15 = 120415; any other day
            // of that month gives 120499.
            int slot = clock.getCycle() * 10000 + clock.getMonth() * 100 + day;
            String key = String.format(ROLL_SLOT_KEY_FMT, aiId);
            String stored = m.getMemoryWithoutUpdate().getString(key);
            // Only the most recently used slot is kept, so a repeat is blocked only while the
            // clock stays in that same slot.
            if (stored != null && stored.equals(Integer.toString(slot))) {
                return false; // 本槽位已掷过
            }
            // The slot is written before the roll runs, so a roll that throws is not retried in
            // that slot.
            m.getMemoryWithoutUpdate().set(key, Integer.toString(slot));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 掷骰：score = (1..100 均匀整数 + 核心加成 [+ 改进 10]) × 策略倍率（改进时为 0.9×倍率+0.1），
     * 四舍五入后按阈值产出核心；之后按产业的「再抽一次」概率追加掷骰，最多 MAX_EXTRA_ROLLS 次。
     */
    private void rollIndustry(MarketAPI m, asihn_MegastructureSpec spec, Industry ai, float powerRate) {
        try {
            int roll = 1 + (int) (Math.random() * 100);
            int bonus = coreBonusFor(ai);
            boolean improved = ai.isImproved();
            if (improved) bonus += 10;
            float weightBonus = improved ? 0.9f * powerRate + 0.1f : powerRate;

            // Example: powerRate 1.2 with roll 70 and a beta core gives (70 + 10) × 1.2 = 96,
            // which yields beta.
            int score = Math.round((roll + bonus) * weightBonus);
            String award = awardFor(score);

            addCore(m, award);

            java.util.List<String> allAwards = new java.util.ArrayList<String>();
            if (award != null) allAwards.add(award);
            float extraRollChance = extraRollChanceFor(ai);
            float cumChance = extraRollChance;
            int used = 0;
            java.lang.StringBuilder extraAward = new java.lang.StringBuilder();
            // cumChance stays the same across iterations, so every extra draw has the same odds;
            // the loop ends at the first failed draw or after MAX_EXTRA_ROLLS extras.
            while (used < MAX_EXTRA_ROLLS && cumChance > 0f) {
                if (Math.random() < cumChance) {
                    used++;
                    int extraScore = Math.round((1 + (int) (Math.random() * 100) + bonus) * weightBonus);
                    String extra = awardFor(extraScore);
                    addCore(m, extra);
                    if (extra != null) allAwards.add(extra);
                    // Missed extra rolls show as "无" in the log text but are left out of
                    // allAwards.
                    extraAward.append(extra == null ? "无" : extra).append(' ');
                } else {
                    break;
                }
            }

            // The industry's own id is used as the aiId, which matches the ids in AI_IDS.
            notifyAwards(m, ai.getId(), ai.getCurrentName(), allAwards);

            Global.getLogger(asihn_MegaEffectsScript.class).info(
                    spec.name + "·" + ai.getId() + "掷骰（" + m.getName()
                            + "）：原始 " + roll + " + 核心加成 " + bonus
                            + " × 策略倍率 " + weightBonus
                            + " = " + score
                            + (award == null ? " => 未产出核心"
                               : " => 产出 " + award)
                            + (used > 0 ? "；再抽 " + used + " 次 => " + extraAward : ""));
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaEffectsScript.class).warn("AI 核心掷骰失败", t);
        }
    }

    /** 产业所装 AI 核心带来的掷骰加成。 */
    private static int coreBonusFor(Industry ai) {
        try {
            String coreId = ai.getAICoreId();
            // equals is called on the constants, so a null core id falls through to 0.
            if (AI_CORE_ALPHA.equals(coreId)) return BONUS_ALPHA;
            if (AI_CORE_BETA.equals(coreId)) return BONUS_BETA;
            if (AI_CORE_GAMMA.equals(coreId)) return BONUS_GAMMA;
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 本产业的「产出后再抽一次」概率；非巨构 / 通用训练产业 → 0。 */
    private static float extraRollChanceFor(Industry ai) {
        try {
            // Only the two training industry types expose a chance; any other industry, and any
            // exception, gives 0.
            if (ai instanceof asihn_MegaIndustry)
                return ((asihn_MegaIndustry) ai).extraRollChance();
            if (ai instanceof asihn_AiTrainingUniversal)
                return ((asihn_AiTrainingUniversal) ai).extraRollChance();
            return 0f;
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** score 超过阈值才产出：>100 α，>75 β，>50 γ，否则无。 */
    private static String awardFor(int score) {
        if (score > THRESHOLD_ALPHA) return AI_CORE_ALPHA;
        if (score > THRESHOLD_BETA) return AI_CORE_BETA;
        if (score > THRESHOLD_GAMMA) return AI_CORE_GAMMA;
        return null;
    }

    /** 产物落点：玩家势力的生产集结点，未设置时用传入市场。 */
    private static MarketAPI gatheringPointOr(MarketAPI fallback) {
        try {
            // The destination is the player faction's production gathering point, so cores can
            // land far from the market that rolled them.
            MarketAPI gather = Global.getSector().getPlayerFaction().getProduction().getGatheringPoint();
            return gather != null ? gather : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** 把一枚核心放进产物落点市场的 storage 子市场。 */
    private static void addCore(MarketAPI market, String coreType) {
        // A null coreType means the roll missed, so nothing is added.
        if (coreType == null) return;
        try {
            MarketAPI dest = gatheringPointOr(market);
            // If the destination has no storage submarket or no cargo, the core is not placed
            // anywhere.
            if (dest == null || dest.getSubmarket(SUBMARKET_STORAGE) == null
                    || dest.getSubmarket(SUBMARKET_STORAGE).getCargo() == null)
                return;
            dest.getSubmarket(SUBMARKET_STORAGE).getCargo().addCommodity(coreType, 1f);
        } catch (Throwable ignored) {
            // 静默吞——产物丢失不影响游戏
        }
    }

    /** 市场上各训练产业「再抽一次」概率之和，上限 1。 */
    private static float extraRollChance(MarketAPI m) {
        float total = 0f;
        try {
            for (String id : asihn_AiStrategy.IDS) {
                Industry ind = m.getIndustry(id);
                if (ind instanceof asihn_MegaIndustry) {
                    total += ((asihn_MegaIndustry) ind).extraRollChance();
                } else if (ind instanceof asihn_AiTrainingUniversal) {
                    total += ((asihn_AiTrainingUniversal) ind).extraRollChance();
                }
            }
        } catch (Throwable ignored) {}
        return Math.min(1f, total);
    }

    /** 把本次产出聚合进 tickAwards，并记下展示信息。 */
    private static void notifyAwards(MarketAPI market, String aiId, String aiName, List<String> awards) {
        // 本次产出：核心 id → 个数
        LinkedHashMap<String, Integer> awardMap = new LinkedHashMap<String, Integer>();
        if (awards != null) {
            for (String coreId : awards) {
                // Null entries are skipped, so missed rolls never show up as awards.
                if (coreId == null) continue;
                awardMap.put(coreId, awardMap.containsKey(coreId) ? awardMap.get(coreId) + 1 : 1);
            }
        }

        // 展示信息：星系名 / 殖民地名 / 仓库所在市场名，取不到时用默认文字
        String sysName = "未知星系";
        try {
            if (market != null && market.getStarSystem() != null
                    && market.getStarSystem().getName() != null)
                sysName = market.getStarSystem().getName();
        } catch (Throwable ignored) {}
        // String.valueOf turns a null market name into text instead of throwing.
        String marketName = market == null ? "未知殖民地" : String.valueOf(market.getName());
        String megastructure;
        try {
            // The storage shown in the report is the gathering point's name, which matches where
            // addCore placed the cores.
            MarketAPI station = gatheringPointOr(market);
            megastructure = (station != null && station.getName() != null)
                    ? station.getName() : "巨构仓库";
        } catch (Throwable ignored) {
            megastructure = "巨构仓库";
        }
        // 按市场 id 聚合；展示信息以首次记录为准
        String mid = "";
        // If a market's id cannot be read, its awards are grouped under an empty-string key.
        try { mid = market == null ? "" : market.getId(); } catch (Throwable ignored) {}
        LinkedHashMap<String, Integer> agg = tickAwards.get(mid);
        // Meta is written only when the market first shows up in this advance, so later rolls keep
        // the first names that were recorded.
        if (agg == null) {
            agg = new LinkedHashMap<String, Integer>();
            tickAwards.put(mid, agg);
            tickMeta.put(mid, new String[] { sysName, marketName, megastructure });
        }
        // Counts are merged across rolls: if the main station and the universal industry on one
        // market both yield gamma, the report shows gamma ×2.
        for (Map.Entry<String, Integer> e : awardMap.entrySet()) {
            agg.put(e.getKey(), agg.containsKey(e.getKey())
                    ? agg.get(e.getKey()) + e.getValue() : e.getValue());
        }
        // The flag is set even when this roll produced nothing, so flushTrainingReport still
        // records the market.
        trainingHappened = true;
    }

    /** 核心 id → 玩家可读名称。 */
    private static String coreName(String coreId) {
        if (AI_CORE_ALPHA.equals(coreId)) return "α 核心";
        if (AI_CORE_BETA.equals(coreId)) return "β 核心";
        if (AI_CORE_GAMMA.equals(coreId)) return "γ 核心";
        // Any other id is shown to the player as the raw id.
        return coreId;
    }

    /** 巨构各产业中第一个装有 AI 核心的产业给出的加成。 */
    private static int coreBonus(MarketAPI m, asihn_MegastructureSpec spec) {
        try {
            for (String id : spec.industries) {
                Industry ind = m.getIndustry(id);
                if (ind == null) continue;
                String coreId = ind.getAICoreId();
                if (AI_CORE_ALPHA.equals(coreId)) return BONUS_ALPHA;
                if (AI_CORE_BETA.equals(coreId)) return BONUS_BETA;
                if (AI_CORE_GAMMA.equals(coreId)) return BONUS_GAMMA;
            }
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 解析 float，空串或格式错误时返回 fallback。 */
    private static float parseFloat(String s, float fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try { return Float.parseFloat(s); }
        catch (NumberFormatException ignored) { return fallback; }
    }
}
