/*
 * Runs two-stage megastructure construction as a list of pipe-separated record strings kept in
 * sector memory. start or startBase spawns or adopts a builder fleet and appends a base-stage
 * record. advance counts each record down; at the end of a stage it swaps the site entity for a
 * base entity or a finished structure. chooseMegastructure and payRebuild find the stored record
 * by its anchor id and rewrite it. The builder fleet's id and a lost flag live in the record,
 * while its reference fleet points live in the fleet's own memory and are checked on every
 * advance. Callers read records through split and small accessors, and every player message goes
 * through the notify family.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.util.Misc;

import data.scripts.asihn_Settings;
import data.scripts.mission.asihn_LuddChurchChain;
import data.scripts.mission.asihn_LuddMission2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 巨构建造管理器：「双阶段」施工。
 * <ol>
 *   <li>先在施工点建造基底，{@link #baseStageDays()} 天后施工点被原位替换为基底实体；</li>
 *   <li>再经 {@link #bodyDays} 天主体施工后，基底被<b>原位</b>替换为巨构成品实体。</li>
 * </ol>
 * 未选定巨构的基底建成后停在主体阶段，等待玩家经 {@link #chooseMegastructure} 选定。
 *
 * <p>整体存进 {@code Global.getSector().getMemoryWithoutUpdate()} 的 {@link #RECORD_KEY} 列表，
 * 每条记录一行字符串（字段用 | 分隔）：</p>
 * <pre>specId|systemId|anchorId|marketId|phase|phaseRemaining|fleetId|fleetLostFlag|baseKind|problem</pre>
 *
 * <h3>施工队</h3>
 * 施工期间施工舰队以 {@link FleetAssignment#ORBIT_PASSIVE} 驻守施工点；完工时返回来源市场并离场。
 * 它的战力参考值存在自己 memory 里；战力跌破参考值的 {@value #WEAK_POINT_RATIO} 或舰队消失，
 * 记录即标为 lost，需要付费重建施工队。
 */
public class asihn_MegaConstruction {

    /** memory 列表 key。 */
    public static final String RECORD_KEY = "$asihn_mega_sites";

    /** 施工队舰队的 memory 标记。 */
    public static final String FLEET_FLAG = "$asihn_builder_fleet";
    /**
     * Memory key on the builder fleet holding the anchor id of the site it was sent to; written
     * together with the flag and the reference points in both spawnBuilderFleet and
     * adoptBuilderFleet.
     */
    public static final String FLEET_SITE_KEY = "$asihn_builder_site";
    /** 施工队生成时的战力参考值（用来判断它是不是被打残了）。 */
    public static final String FLEET_POINTS_KEY = "$asihn_builder_pts";

    /** 基底实体 memory：记录它是哪种基底（{@link #KIND_STABLE} / {@link #KIND_STAR}），与规格无关。 */
    public static final String BASE_KIND_KEY = "$asihn_base_kind";
    /** 稳定点基底——只能承接需求稳定点的巨构。 */
    public static final String KIND_STABLE = "稳定点基底";
    /** 恒星基底。 */
    public static final String KIND_STAR = "恒星基底";

    /**
     * Stored as the record's field 4. A record in PHASE_BODY with an empty spec id (field 0) is a
     * finished base waiting for the player's choice.
     */
    public static final int PHASE_BASE = 0;  // 正在建造基底
    public static final int PHASE_BODY = 1;  // 基底已建成，转入巨构主体施工

    /** 基底施工周期（天）的默认值。 */
    public static final float BASE_STAGE_DAYS = 30f;

    /** 施工舰队驻守轨道任务的时长（天），实际等同于永久。 */
    public static final float ORBIT_FOREVER = 99999f;

    /** 重建施工队的信用点费用。 */
    public static final int REBUILD_COST = 300000;

    /** 施工队战力低于参考值的这个比例，即视作已失去。 */
    public static final float WEAK_POINT_RATIO = 0.7f;

    /**
     * Passes 30 as the default to the settings lookup, so the base stage is 30 days unless
     * settings return another value; truncation to int matters only if the constant gets a
     * fraction.
     */
    public static float baseStageDays() {
        return asihn_Settings.megaBaseDays((int) BASE_STAGE_DAYS);
    }

    /** 巨构主体施工周期（天）。 */
    public static float bodyDays(asihn_MegastructureSpec spec) {
        // A null spec yields 0 days; the spec's own day count is passed as the default to the
        // per-id settings lookup.
        return spec == null ? 0f : (float) asihn_Settings.megaDays(spec.id, (int) spec.days);
    }

    private static final List<String> warnedLack = new ArrayList<String>();

    /** 记录里问题说明字段的下标。 */
    public static final int FIELD_PROBLEM = 9;

    // =====================================================================
    //  记录读写
    // =====================================================================

    /** 取全部施工记录的<b>活引用</b>；memory 里没有列表时新建一个并存入。 */
    public static List<String> records() {
        // Uses the sector-wide memory without update, so the list is saved with the campaign and
        // shared by every caller.
        MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
        Object raw = mem.get(RECORD_KEY);
        // Whatever list is stored is returned as-is; callers that add to or set entries in it
        // change the saved data directly.
        if (raw instanceof List) {
            try {
                return (List<String>) raw;
            } catch (Throwable ignored) {
                // 落入后备建空
            }
        }
        // Created only when nothing usable is stored. It is stored before being returned, so later
        // calls get the same instance.
        List<String> created = new ArrayList<String>();
        mem.set(RECORD_KEY, created);
        return created;
    }

    /** 记录的副本列表，只供遍历读取；要改记录走 {@link #records}。 */
    public static List<String> recordsCopy() {
        // A snapshot copy, so callers can iterate while advance or other writers replace entries
        // in the live list.
        return new ArrayList<String>(records());
    }

    // =====================================================================
    //  开工（两阶段起步）
    // =====================================================================

    /**
     * 新开一座巨构的建造项目：生成施工舰队，入账一条 {@link #PHASE_BASE} 阶段记录；
     * 基底建成后再转入巨构主体施工。
     */
    public static void start(asihn_MegastructureSpec spec,
                             StarSystemAPI system, SectorEntityToken site,
                             MarketAPI market) {
        // Passing null makes the five-argument overload spawn a fresh builder fleet.
        start(spec, system, site, market, null);
    }

    /**
     * 重载：若传入已由调用方生成好的施工舰队，就接管它作为施工队；
     * {@code fleet} 为 null 时随机生成。
     */
    public static void start(asihn_MegastructureSpec spec,
                             StarSystemAPI system, SectorEntityToken site,
                             MarketAPI market, CampaignFleetAPI fleet) {
        // Missing spec, system or site returns silently, with no record and no fleet.
        if (spec == null || system == null || site == null) return;
        try {
            // A supplied fleet is adopted as is, while a null one is spawned here. Either way
            // builder may still be null, and the record then stores an empty fleet id, which
            // fleetIsLostOrWeak treats as lost on the next advance.
            CampaignFleetAPI builder = fleet != null ? fleet : spawnBuilderFleet(system, site, market);
            if (fleet != null && builder != null) {
                adoptBuilderFleet(builder, system, site);
            }
            // The base kind is derived from the spec's stable-point need and kept only in the
            // record. Unlike startBase, nothing is written to the site entity's memory.
            records().add(join(spec.id, system.getId(),
                    site.getId(), market == null ? "" : market.getId(),
                    PHASE_BASE, baseStageDays(), builder == null ? "" : builder.getId(), "",
                    spec.needsStablePoint() ? KIND_STABLE : KIND_STAR));
            Global.getLogger(asihn_MegaConstruction.class).info("巨构开工：" + spec.name
                    + "；先建基底 30 天，随后主体 " + (int) spec.days + " 天"
                    + (builder == null ? "（施工舰队生成失败）" : "（施工舰队已就位）"));
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstruction.class).warn("巨构开工登记失败", t);
        }
    }

    /**
     * 把事先生成好的施工舰队就地<b>接管</b>：标上 {@link #FLEET_FLAG}、记录战力参考值，
     * 并派去施工点驻守。
     */
    private static void adoptBuilderFleet(CampaignFleetAPI fleet,
                                          StarSystemAPI system, SectorEntityToken site) {
        try {
            // Disables automatic despawning so the fleet stays through the long orbit assignment.
            fleet.setNoAutoDespawn(Boolean.TRUE);
            // 尚未入场才补入场
            if (fleet.getContainingLocation() == null) {
                // A failed addEntity is ignored, and the assignments below are still added.
                try { system.addEntity(fleet); } catch (Throwable ignored) { }
            }
            Misc.makeImportant(fleet, "$asihn_builder");
            fleet.getMemoryWithoutUpdate().set(FLEET_FLAG, true);
            fleet.getMemoryWithoutUpdate().set(FLEET_SITE_KEY, site.getId());
            // The reference for the weak-fleet check is taken at adoption time, so damage suffered
            // before adoption does not count.
            fleet.getMemoryWithoutUpdate().set(FLEET_POINTS_KEY, (float) fleet.getFleetPoints());
            // 已在本星系则直接驻守；否则先前往施工点再驻守
            if (fleet.getContainingLocation() == system) {
                fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, site, ORBIT_FOREVER, "施工中");
            } else {
                // A 200-day travel allowance is used for an adopted fleet coming from elsewhere,
                // compared with 30 days for a freshly spawned one.
                fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, site, 200f, "前往施工点");
                fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, site, ORBIT_FOREVER, "施工中");
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstruction.class).warn("接管施工舰队失败", t);
        }
    }

    /**
     * 开工一座尚未选定巨构的基底：生成施工舰队、入账一条 {@link #PHASE_BASE} 记录，并记下基底种类。
     */
    public static void startBase(String baseKind, StarSystemAPI system,
                                 SectorEntityToken site, MarketAPI market) {
        // No spec is needed here; field 0 is left empty, so the finished base waits for
        // chooseMegastructure.
        if (system == null || site == null) return;
        try {
            CampaignFleetAPI builder = spawnBuilderFleet(system, site, market);
            records().add(join("", system.getId(), site.getId(),
                    market == null ? "" : market.getId(),
                    PHASE_BASE, baseStageDays(), builder == null ? "" : builder.getId(), "", baseKind));
            // Also writes the kind into the site entity's memory so baseKindOf can recover it if
            // the record lacks field 8; a failure here does not stop the log line.
            try { site.getMemoryWithoutUpdate().set(BASE_KIND_KEY, baseKind); } catch (Throwable ignored) { }
            Global.getLogger(asihn_MegaConstruction.class)
                    .info("基底开工（" + baseKind + "）：" + system.getName() + "；30 天后建成");
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstruction.class).warn("基底开工登记失败", t);
        }
    }

    // =====================================================================
    //  逐日推进
    // =====================================================================

    /** 推进全部在建巨构/基底 {@code days} 天：递减进度，到阶段终点时换阶段或完工，再同步施工队存活/弱点状态。 */
    public static void advance(float days) {
        // Zero or negative elapsed time changes nothing, not even the lost flags.
        if (days <= 0f) return;
        List<String> list = records();
        if (list.isEmpty()) return;
        // Collects original line strings for removal after the loop, since removing during the
        // indexed loop would shift the positions still to be visited.
        List<String> completed = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            String line = list.get(i);
            String[] f = split(line);
            // Records that split into fewer than 7 fields are treated as corrupt and dropped at
            // the end of this pass.
            if (f == null) {
                completed.add(line);
                continue;
            }
            int phase = parseInt(f[4], 0);
            // 已选定巨构的基底阶段记录：清掉「等待材料」问题标记
            if (phase == PHASE_BASE && f.length > 9 && f[0] != null && !f[0].isEmpty()
                    && f[9] != null && f[9].startsWith("等待材料")) {
                f = withProblem(f, "");
                list.set(i, join(f));
            }
            // Example: field 5 "30.0" with days 1 becomes "29.0" and the record keeps waiting.
            // With 1.5 left and days 2 the result is -0.5, so the stage ends and the overshoot is
            // discarded. An unparsable field counts as 0, so the stage ends at once.
            float remaining = parseFloat(f[5], 0f) - days;
            if (remaining > 0f) {
                f[5] = Float.toString(remaining);
                list.set(i, join(f));
                continue;
            }
            // 短记录（无基底种类字段）就地补上该字段
            if (f.length <= 8) {
                String kind = baseKindOf(line);
                String[] upgraded = new String[f.length + 1];
                System.arraycopy(f, 0, upgraded, 0, f.length);
                upgraded[f.length] = kind;
                f = upgraded;
                list.set(i, join(f));
            }
            asihn_MegastructureSpec spec =
                    (f[0] == null || f[0].isEmpty()) ? null : asihn_Megastructure.spec(f[0]);
            StarSystemAPI system = Global.getSector().getStarSystem(f[1]);
            SectorEntityToken entity = Global.getSector().getEntityById(f[2]);
            // Missing system or entity keeps the record with a problem note. Field 5 is not
            // rewritten, so the same check repeats on every later advance.
            if (system == null || entity == null) {
                keepAndReport(list, i, f, "施工点或所在星系已不存在（记录保留）");
                continue;
            }
            if (spec != null) {
                // Reapplies the spec's orbit to the current anchor entity each time a stage ends
                // with a chosen spec.
                asihn_Megastructure.applySpecOrbit(entity, spec);
            }
            if (phase == PHASE_BASE) {
                // —— 第一阶段结束：在施工点原位生成基底实体 ——
                if (spec == null) {
                    // 未选定巨构：基底建成后停在主体阶段，等待玩家选择
                    SectorEntityToken baseless = asihn_Megastructure.replaceAt(system, entity,
                            "asihn_mega_base", false);
                    // If the swap fails, the record keeps its base phase and old anchor, so the
                    // swap is retried on the next advance.
                    if (baseless == null) {
                        keepAndReport(list, i, f, "施工点换成基底实体失败（记录保留）");
                        continue;
                    }
                    // The fleet must move to the new entity, because the anchor it orbited has
                    // been replaced.
                    repointFleet(f[6], baseless);
                    f[2] = baseless.getId();
                    f[4] = Integer.toString(PHASE_BODY);
                    // Zero days left means later passes fall straight to the end-of-stage path.
                    // With PHASE_BODY and no spec, no branch below acts, so the record just waits.
                    f[5] = "0";
                    list.set(i, join(withProblem(f, "")));
                    notify("巨构基底已建成（" + system.getName() + "），可以开始选择要建造的巨构了。");
                    Global.getLogger(asihn_MegaConstruction.class)
                            .info("基底已建成（未选巨构）：" + system.getName() + "；等待玩家选择");
                    try {
                        asihn_LuddMission2.onBaseComplete(system);
                    } catch (Throwable ignored) { }
                } else {
                    SectorEntityToken base = asihn_Megastructure.replaceAt(system, entity,
                            "asihn_mega_base", false);
                    if (base == null) {
                        keepAndReport(list, i, f, "基底实体生成失败（第二笔款已收，记录保留）");
                        continue;
                    }
                    // 施工队改驻新生成的基底实体，继续主体施工
                    repointFleet(f[6], base);
                    f[2] = base.getId();
                    f[4] = Integer.toString(PHASE_BODY);
                    // The body countdown starts fresh from bodyDays; time left over from the base
                    // stage is not carried into it.
                    f[5] = Float.toString(bodyDays(spec));
                    // withProblem clears any earlier problem note, so a retry that now succeeds
                    // removes the stored warning text.
                    list.set(i, join(withProblem(f, "")));
                    notify("巨构基底已建成：" + spec.name + "（" + system.getName()
                            + "） —— 施工队转入主体作业，预计还需 " + (int) spec.days + " 天。");
                    Global.getLogger(asihn_MegaConstruction.class)
                            .info("巨构基底已建成：" + spec.name + "；主体施工 " + (int) spec.days + " 天");
                    try {
                        asihn_LuddMission2.onBaseComplete(system);
                    } catch (Throwable ignored) { }
                }
            } else if (spec != null) {
                // —— 第二阶段结束：巨构成品原位生成并撤施工队 ——
                SectorEntityToken result = asihn_Megastructure.completeSite(spec, system, entity);
                if (result == null) {
                    keepAndReport(list, i, f, "完工时生成成品实体失败（记录保留）");
                    continue;
                }
                // The fleet returns to the market stored in field 3, or despawns if that field is
                // empty or the market is gone.
                sendHome(f[6], f[3]);
                notify("巨构完工：" + spec.name + "（" + system.getName()
                        + "） —— 施工队已撤离，设施交付使用。");
                try {
                    asihn_LuddChurchChain.onMegastructureBuilt(spec.id, system);
                } catch (Throwable ignored) { }
                asihn_DomainState.addExposureShort("巨构完工", asihn_DomainState.exposureMega());
                // Adds the entry as currently stored at this index; removeAll matches by string
                // equality.
                completed.add(list.get(i));
            }
        }
        // 完工项与无法解析的记录移出
        if (!completed.isEmpty()) {
            // Removes every entry equal to a collected line, including duplicate copies of it.
            list.removeAll(completed);
        }
        // 同步施工队存活状态（lost 标记）
        for (int i = 0; i < list.size(); i++) {
            String[] f = split(list.get(i));
            if (f == null) continue;
            // Example: reference 100 points and 69 now gives 69 < 70, so the record is marked
            // lost. An empty fleet id is always lost.
            String lost = fleetIsLostOrWeak(f[6]) ? "lost" : "";
            if (f.length > 7) {
                if (!lost.equals(f[7])) {
                    f[7] = lost;
                    list.set(i, join(f));
                }
            } else {
                // A record too short to hold field 7 gets the flag appended to the stored line
                // instead.
                list.set(i, list.get(i) + "|" + lost);
            }
        }
    }

    // =====================================================================
    //  选定巨构（基底建成后）
    // =====================================================================

    /**
     * 为已建成的空基底（{@code rec}）选定要建的巨构：收取余款、按规格重定基底轨道，
     * 并写入主体施工天数。
     *
     * @return null 表示选定成功；否则为给玩家看的原因。
     */
    public static String chooseMegastructure(String rec, asihn_MegastructureSpec spec) {
        // The failure strings are shown to the player; null means success.
        if (spec == null) return "未知巨构";
        String[] f = split(rec);
        if (f == null) return "施工记录已失效";
        // Only a base that has no spec yet can be assigned one.
        if (f[0] != null && !f[0].isEmpty()) return "这块基底已经定了要建的巨构";
        // Refuses while the base stage is still counting down.
        if (parseInt(f[4], 0) != PHASE_BODY) return "基底还没建成";
        List<String> list = records();
        // The caller's string may be stale, so the live list is searched by anchor id first and
        // then by a unique system-and-market match.
        int index = recordIndexByAnchor(list, f[2]);
        if (index < 0) {
            index = recordIndexBySignature(list, f);
        }
        // The stored record is located before payment, so a record that has vanished is never
        // charged.
        if (index < 0) return "施工记录已失效（未扣款）";
        StarSystemAPI system = Global.getSector().getStarSystem(f[1]);
        // Payment comes before any write, so a refused payment leaves the record untouched.
        String payError = asihn_Megastructure.payRemainder(spec, system);
        if (payError != null) return payError;
        try {
            // An orbit failure is logged but does not undo the payment or stop the choice.
            asihn_Megastructure.applySpecOrbit(system == null ? null : system.getEntityById(f[2]), spec);
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstruction.class).warn("按巨构重定基底轨道失败（保持原轨道）", t);
        }
        // Fields come from the caller's copy and are written over the stored entry at index. Phase
        // stays PHASE_BODY, and the new remaining days let advance count to completion.
        f[0] = spec.id;
        f[5] = Float.toString(bodyDays(spec));
        list.set(index, join(withProblem(f, "")));
        // 基底记下巨构 id：完工换实体时按它取 spec（kind、轨道）
        SectorEntityToken baseTok = Global.getSector().getEntityById(f[2]);
        if (baseTok != null) baseTok.getMemoryWithoutUpdate().set(asihn_Megastructure.MEM_MEGA_KIND, spec.id);
        notify("已选定巨构：" + spec.name + "；主体施工 " + (int) spec.days + " 天。");
        return null;
    }

    /** 按施工点 id 找记录下标，找不到返回 -1。 */
    private static int recordIndexByAnchor(List<String> list, String anchorId) {
        // Returns the first match; anchor ids are expected to be unique per site.
        if (list == null || anchorId == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            String[] f = split(list.get(i));
            if (f != null && f.length > 2 && anchorId.equals(f[2])) {
                return i;
            }
        }
        return -1;
    }

    /** 按星系与市场找唯一匹配的记录下标；无匹配或匹配不唯一时返回 -1。 */
    private static int recordIndexBySignature(List<String> list, String[] target) {
        // Falls back to system id (field 1) and market id (field 3).
        if (list == null || target == null || target.length < 4) return -1;
        int found = -1;
        for (int i = 0; i < list.size(); i++) {
            String[] f = split(list.get(i));
            if (f != null && f.length >= 4 && eq(f[1], target[1]) && eq(f[3], target[3])) {
                // A second match makes the result ambiguous, so -1 is returned rather than
                // guessing which record to change.
                if (found >= 0) return -1;
                found = i;
            }
        }
        return found;
    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null value.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // =====================================================================
    //  施工舰队
    // =====================================================================

    /**
     * 在 {@code site} 处生成一支玩家施工舰队（默认名字）。
     *
     * @return 舰队；生成失败返回 null
     */
    public static CampaignFleetAPI spawnBuilderFleet(
            StarSystemAPI system, SectorEntityToken site, MarketAPI market) {
        // Uses the default fleet name; see the four-argument overload.
        return spawnBuilderFleet(system, site, market, "巨构施工队");
    }

    /**
     * 在 {@code site} 处生成一支 1000 点的玩家施工舰队：有市场时以其为质量上下文，
     * 否则用玩家势力的舰船质量；生成为空时退用随机变体凑一支。
     * 挂到星系后驻守施工点，标上 memory 标记并记下战力参考值。
     *
     * @return 舰队；生成失败返回 null
     */
    public static CampaignFleetAPI spawnBuilderFleet(
            StarSystemAPI system, SectorEntityToken site, MarketAPI market, String name) {
        try {
            FleetParamsV3 params;
            // With a market, fleet quality comes from that market. Without one, it comes from the
            // player faction's doctrine through playerShipQuality. Both ask for 1000 combat points
            // of a "taskForce" fleet with all other point categories at zero.
            if (market != null) {
                params = new FleetParamsV3(market, system.getLocation(), "player",
                        null, "taskForce",
                        1000f, 0f, 0f, 0f, 0f, 0f, 0f);
            } else {
                params = new FleetParamsV3(system.getLocation(), "player",
                        playerShipQuality(), "taskForce",
                        1000f, 0f, 0f, 0f, 0f, 0f, 0f);
            }
            // Officers are turned off for the builder fleet.
            params.withOfficers = false;
            CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
            // Treats a null fleet, null fleet data or a fleet with no members as an empty
            // generation and falls back to random variants.
            if (fleet == null || fleet.getFleetData() == null
                    || fleet.getFleetData().getMembersListCopy().isEmpty()) {
                fleet = randomBuilderFleet(market);   // 生成为空时退用随机变体凑一支
            }
            if (fleet == null) return null;
            fleet.setName(name);
            fleet.setNoAutoDespawn(Boolean.TRUE);
            // Added to the system before its position and assignments are set.
            system.addEntity(fleet);
            SectorEntityToken marketToken = market == null ? null : market.getPrimaryEntity();
            // Only a market whose primary entity is in this system is used as the start point.
            // Otherwise the fleet appears directly at the site and starts orbiting.
            if (marketToken != null && marketToken.getContainingLocation() == system) {
                // 市场在同一星系：从市场出发前往施工点
                fleet.setLocation(marketToken.getLocation().x, marketToken.getLocation().y);
                fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, site, 30f, "前往施工点");
            } else {
                fleet.setLocation(site.getLocation().x, site.getLocation().y);
            }
            // Added after any travel leg, so the fleet orbits once it arrives.
            fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, site, ORBIT_FOREVER, "施工中");
            Misc.makeImportant(fleet, "$asihn_builder");
            fleet.getMemoryWithoutUpdate().set(FLEET_FLAG, true);
            fleet.getMemoryWithoutUpdate().set(FLEET_SITE_KEY, site.getId());
            // Read after the fleet is filled, so the reference reflects the fleet as spawned,
            // including a random fleet under 1000 points.
            fleet.getMemoryWithoutUpdate().set(FLEET_POINTS_KEY, (float) fleet.getFleetPoints());
            return fleet;
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstruction.class).warn("生成施工舰队失败", t);
            return null;
        }
    }

    private static float playerShipQuality() {
        try {
            // Any failure reading the doctrine falls back to the factory's no-market base quality.
            return Global.getSector().getPlayerFaction().getDoctrine().getShipQualityContribution();
        } catch (Throwable t) {
            return FleetFactoryV3.BASE_QUALITY_WHEN_NO_MARKET;
        }
    }

    /** 兜底：从全部变体里随机挑舰船凑到 1000 点（最多尝试 160 次）。 */
    private static CampaignFleetAPI randomBuilderFleet(MarketAPI market) {
        try {
            CampaignFleetAPI fleet = FleetFactoryV3.createEmptyFleet("player", "taskForce", market);
            if (fleet == null) return null;
            List<String> variantIds = Global.getSettings().getAllVariantIds();
            // With no variant ids, the empty fleet is returned as is.
            if (variantIds == null || variantIds.isEmpty()) return fleet;
            Random random = new Random();
            int attempts = 0;
            // attempts counts every draw, including skipped ones, so the loop ends after 160 draws
            // even if the fleet is still under 1000 points or empty.
            while (fleet.getFleetPoints() < 1000f && attempts++ < 160) {
                String variantId = variantIds.get(random.nextInt(variantIds.size()));
                if (variantId == null) continue;
                String lower = variantId.toLowerCase();
                // 跳过模块、空壳、D 改、空间站和战机变体
                if (lower.contains("module") || lower.contains("_hull") || lower.contains("d_")
                        || lower.contains("station") || lower.contains("fighter")) {
                    continue;
                }
                ShipVariantAPI variant = Global.getSettings().getVariant(variantId);
                // A second check on the hull spec catches fighters whose ids lack the word.
                if (variant == null || variant.getHullSpec() == null
                        || variant.getHullSpec().getHullSize() == ShipAPI.HullSize.FIGHTER) {
                    continue;
                }
                FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
                if (member != null) {
                    fleet.getFleetData().addFleetMember(member);
                }
            }
            return fleet;
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstruction.class).warn("兜底施工舰队生成失败", t);
            return null;
        }
    }

    /** 让施工队改驻新的施工实体。 */
    private static void repointFleet(String fleetId, SectorEntityToken target) {
        try {
            // If the id does not resolve to a fleet, for example when it is empty or the fleet is
            // gone, the call does nothing.
            if (!(Global.getSector().getEntityById(fleetId) instanceof CampaignFleetAPI fleet)) return;
            // Clearing first drops the orbit of the replaced entity, so the fleet does not keep
            // heading for an entity that was swapped out.
            fleet.clearAssignments();
            fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, target, ORBIT_FOREVER, "施工中");
        } catch (Throwable ignored) { }
    }

    /** 施工队返回来源市场后离场；没有市场时直接离场。 */
    public static void sendHome(String fleetId, String marketId) {
        try {
            // A missing fleet is ignored, so this is harmless for the lost fleets payRebuild
            // passes in.
            if (!(Global.getSector().getEntityById(fleetId) instanceof CampaignFleetAPI fleet)) return;
            SectorEntityToken home = null;
            if (marketId != null && !marketId.isEmpty()) {
                MarketAPI market = Global.getSector().getEconomy().getMarket(marketId);
                if (market != null) {
                    home = market.getPrimaryEntity();
                }
            }
            fleet.clearAssignments();
            if (home != null) {
                // Travels with 30 days allowed and despawns on arrival at the market's primary
                // entity.
                fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, home, 30f, "返航");
            } else {
                // Without a home market, the fleet is removed on the spot.
                fleet.despawn();
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_MegaConstruction.class).warn("施工舰队返航失败", t);
        }
    }

    /** 施工队已不存在，或战力跌破参考值的 {@link #WEAK_POINT_RATIO}。 */
    private static boolean fleetIsLostOrWeak(String fleetId) {
        try {
            if (fleetId == null || fleetId.isEmpty()) return true;
            // A missing or non-fleet entity counts as lost.
            if (!(Global.getSector().getEntityById(fleetId) instanceof CampaignFleetAPI fleet)) return true;
            if (fleet.getFleetData() == null) return true;
            Object raw = fleet.getMemoryWithoutUpdate().get(FLEET_POINTS_KEY);
            float reference = raw instanceof Number ? ((Number) raw).floatValue() : 0f;
            // A fleet with no stored reference is never judged weak, only lost when missing.
            if (reference <= 0f) return false;
            return fleet.getFleetPoints() < reference * WEAK_POINT_RATIO;
        } catch (Throwable t) {
            // Errors count as not lost, so a failing lookup never marks a record for rebuild.
            return false;
        }
    }

    /**
     * True only when the stored lost flag in field 7 is exactly "lost".
     */
    public static boolean needsRebuild(String rec) {
        String[] f = split(rec);
        return f != null && f.length > 7 && "lost".equals(f[7]);
    }

    /**
     * 花费 {@link #REBUILD_COST} 信用点重建施工队。
     *
     * @return null 表示成功；否则为给玩家看的原因。
     */
    public static String payRebuild(String rec) {
        String[] f = split(rec);
        if (f == null || !needsRebuild(rec)) return "这处施工不需要重建";
        StarSystemAPI system = Global.getSector().getStarSystem(f[1]);
        if (system == null) return "施工点已不存在";
        // Credits are pooled from local and fleet sources for this system; they are checked before
        // anything is spawned.
        List sources = asihn_MegaCostSources.localAndFleet(system);
        if (asihn_MegaCostSources.credits(sources) < REBUILD_COST) {
            return "信用点不足（需要 300000）";
        }
        SectorEntityToken site = Global.getSector().getEntityById(f[2]);
        if (site == null) return "施工点已不存在";
        List<String> list = records();
        int index = recordIndexByAnchor(list, f[2]);
        if (index < 0) {
            index = recordIndexBySignature(list, f);
        }
        // Like chooseMegastructure, the stored record must be found before any money is taken.
        if (index < 0) return "施工记录已失效（未扣款）";
        MarketAPI market = null;
        try {
            if (f[3] != null && !f[3].isEmpty()) {
                market = Global.getSector().getEconomy().getMarket(f[3]);
            }
        } catch (Throwable ignored) { }
        // The new fleet is spawned before deducting, so a failed spawn charges nothing.
        CampaignFleetAPI builder = spawnBuilderFleet(system, site, market);
        if (builder == null) return "施工队派出失败（未扣款，稍后再试）";
        asihn_MegaCostSources.deductCredits(sources, REBUILD_COST);
        // The old fleet, if it still exists, is sent home before its id is overwritten.
        sendHome(f[6], f[3]);
        f[6] = builder.getId();
        // Clearing the flag here lets the new fleet be judged on the next advance against its own
        // fresh reference points.
        f[7] = "";
        list.set(index, join(withProblem(f, "")));
        notify("施工队已重建（花费 300000 信用点）。");
        return null;
    }

    // =====================================================================
    //  问题记录与消息
    // =====================================================================

    /** 已提示过的「施工点|问题」，同一问题只提示一次。 */
    private static final Set<String> warnedProblem = new HashSet<String>();

    /** 保留记录并写入问题说明。 */
    private static void keepAndReport(List<String> list, int i, String[] f, String problem) {
        String[] updated = withProblem(f, problem);
        list.set(i, join(updated));
        // Keyed by anchor id plus problem text, so the same site can still report a different
        // problem.
        String key = (updated.length > 2 ? updated[2] : "?") + "|" + problem;
        if (warnedProblem.add(key)) {
            notify("巨构施工受阻：" + problem, true);
            Global.getLogger(asihn_MegaConstruction.class).warn("施工受阻（记录保留）：" + problem);
        }
    }

    /** 写入问题说明字段（下标 9），必要时把记录补足到 10 个字段。 */
    private static String[] withProblem(String[] f, String problem) {
        // Any '|' in the text is replaced by '/' so it cannot split the record into extra fields.
        String clean = problem == null ? "" : problem.replace('|', '/');
        // split drops trailing empty fields, so incoming arrays vary in length; padding to 10 with
        // empty strings makes index 9 always writable.
        if (f.length <= 9) {
            String[] grown = new String[10];
            System.arraycopy(f, 0, grown, 0, f.length);
            for (int k = f.length; k < grown.length; k++) {
                grown[k] = "";
            }
            f = grown;
        }
        f[9] = clean;
        return f;
    }

    public static String problemOf(String rec) {
        String[] f = split(rec);
        // Shorter records have no problem text, shown as empty.
        if (f == null || f.length <= 9) return "";
        return f[9] == null ? "" : f[9];
    }

    public static void notify(String text) {
        notify(text, false);
    }

    public static void notify(String text, boolean bad) {
        // A bad message with the default type is shown under "hostilities".
        notify(text, bad, bad ? "hostilities" : "asihn_msg_mega");
    }

    public static void notify(String text, boolean bad, String type) {
        String title;
        // The type picks the title; unknown types, including "hostilities", get the megastructure
        // titles.
        if ("asihn_msg_terraform".equals(type)) {
            title = "地貌改造";
        } else if ("asihn_msg_station".equals(type)) {
            title = "空间站";
        } else if ("asihn_msg_facility".equals(type)) {
            title = bad ? "稳定点设施受阻" : "稳定点设施";
        } else if ("asihn_msg_art".equals(type)) {
            title = bad ? "参观舰队受阻" : "参观舰队";
        } else {
            title = bad ? "巨构受阻" : "巨构施工";
        }
        notifyTitled(title, text, text, type);
    }

    /** 发一条情报详情并弹出消息；失败时退回纯文本消息。 */
    public static void notifyTitled(String title, String brief, String detail, String type) {
        try {
            // Both the detail intel and the brief message share this colour lookup; a failure
            // there skips both and goes to the plain-text fallback.
            Color color = asihn_MessageIntel.titleColor(title, type);
            try {
                asihn_MessageDetailIntel detailIntel = new asihn_MessageDetailIntel(title, detail, type, color);
                // A failed detail intel is ignored, so the brief message below is still posted.
                Global.getSector().getIntelManager().addIntel(detailIntel, true, null);
            } catch (Throwable ignored) { }
            asihn_MessageIntel intel = new asihn_MessageIntel(brief, type, null);
            Global.getSector().getCampaignUI().addMessage(intel, CommMessageAPI.MessageClickAction.INTEL_TAB, null);
        } catch (Throwable t) {
            try {
                // Last resort: plain text, with any further error swallowed.
                Global.getSector().getCampaignUI().addMessage(brief);
            } catch (Throwable ignored) { }
        }
    }

    public static void notifyPopup(String text, boolean bad, String type) {
        try {
            String shownType = type;
            // A bad popup is shown under "hostilities" with the negative highlight colour,
            // whatever type was passed.
            if (bad) {
                shownType = "hostilities";
            }
            asihn_MessageIntel intel = new asihn_MessageIntel(text, shownType,
                    bad ? Misc.getNegativeHighlightColor() : null);
            Global.getSector().getCampaignUI().addMessage(intel, CommMessageAPI.MessageClickAction.INTEL_TAB, null);
        } catch (Throwable t) {
            try {
                Global.getSector().getCampaignUI().addMessage(text);
            } catch (Throwable ignored) { }
        }
    }

    /** 只写情报详情、不弹消息。 */
    public static void notifyQuiet(String text, String type) {
        try {
            // The title is fixed regardless of type. Only detail intel is added; no message pops
            // up.
            String title = "AI 训练产出";
            Color color = asihn_MessageIntel.titleColor(title, type);
            asihn_MessageDetailIntel intel = new asihn_MessageDetailIntel(title, text, type, color);
            Global.getSector().getIntelManager().addIntel(intel, true, null);
        } catch (Throwable ignored) { }
    }

    // =====================================================================
    //  记录编解码与查询
    // =====================================================================

    public static String join(String[] f) {
        // Null fields are written as empty strings, and the count of separators always equals the
        // array length minus one.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            if (i > 0) sb.append('|');
            sb.append(f[i] == null ? "" : f[i]);
        }
        return sb.toString();
    }

    /**
     * Writes nine fields; the problem field is added later by withProblem.
     */
    private static String join(String specId, String systemId, String anchorId, String marketId,
                               int phase, float remaining, String fleetId, String lostFlag, String baseKind) {
        return join(new String[]{specId, systemId, anchorId, marketId, Integer.toString(phase),
                Float.toString(remaining), fleetId, lostFlag, baseKind == null ? "" : baseKind});
    }

    /** 拆分一条记录；字段少于 7 个视为损坏，返回 null。 */
    public static String[] split(String rec) {
        if (rec == null) return null;
        // String.split drops trailing empty strings, so a record whose last fields are empty comes
        // back shorter than it was written. This is why callers check f.length before reading
        // fields 7 to 9.
        String[] f = rec.split("\\|");
        // Seven fields cover spec, system, anchor, market, phase, remaining days and fleet id, the
        // minimum the other methods index into.
        return f.length >= 7 ? f : null;
    }

    private static int parseInt(String s, int fallback) {
        try {
            // Null input throws inside the try and returns the fallback, just like non-numeric
            // text.
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return fallback;
        }
    }

    private static float parseFloat(String s, float fallback) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** 记录的基底种类：优先取记录字段，其次取施工实体 memory，默认恒星基底。 */
    public static String baseKindOf(String rec) {
        String[] f = split(rec);
        if (f == null) return KIND_STAR;
        // Prefers the record's own field 8, then the anchor entity's memory; anything missing or
        // failing gives the star kind.
        if (f.length > 8 && f[8] != null && !f[8].isEmpty()) return f[8];
        try {
            SectorEntityToken entity = Global.getSector().getEntityById(f[2]);
            if (entity == null || entity.getMemoryWithoutUpdate() == null) return KIND_STAR;
            Object raw = entity.getMemoryWithoutUpdate().get(BASE_KIND_KEY);
            if (raw == null || String.valueOf(raw).isEmpty()) return KIND_STAR;
            return String.valueOf(raw);
        } catch (Throwable t) {
            return KIND_STAR;
        }
    }

    /** 这条记录的基底能否承接该巨构。 */
    public static boolean canHost(String rec, asihn_MegastructureSpec spec) {
        if (spec == null) return false;
        String kind = baseKindOf(rec);
        boolean needsStable = spec.needsStablePoint();
        // The "自由基底" kind accepts any spec that is not a star site, whatever its stable-point
        // need.
        if ("自由基底".equals(kind)) {
            return !spec.isStarSite();
        }
        // Otherwise the spec's stable-point need must match whether the kind is the stable one.
        // Example: a stable-point spec on a star base gives true == false, so it cannot be hosted.
        return needsStable == KIND_STABLE.equals(kind);
    }

    public static String anchorIdOf(String rec) {
        String[] f = split(rec);
        // split guarantees at least 7 fields, so f[2] is always present.
        return f == null ? "" : f[2];
    }

    public static asihn_MegastructureSpec specOf(String rec) {
        String[] f = split(rec);
        // An empty spec id means an unassigned base and returns null.
        if (f != null && f[0] != null && !f[0].isEmpty()) {
            return asihn_Megastructure.spec(f[0]);
        }
        return null;
    }

    public static String systemNameOf(String rec) {
        String[] f = split(rec);
        if (f == null) return "";
        try {
            StarSystemAPI system = Global.getSector().getStarSystem(f[1]);
            // Falls back to the raw system id when the system no longer exists or the lookup
            // fails.
            return system == null ? f[1] : system.getName();
        } catch (Throwable t) {
            return f[1];
        }
    }

    public static String recordByAnchor(String anchorId) {
        if (anchorId == null || anchorId.isEmpty()) return null;
        try {
            // Iterates a copy and returns the first record whose anchor matches.
            Iterator<String> it = recordsCopy().iterator();
            while (it.hasNext()) {
                String rec = it.next();
                if (anchorId.equals(anchorIdOf(rec))) return rec;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static String phaseName(String rec) {
        String[] f = split(rec);
        if (f == null) return "未知";
        // Checks in order: base stage first, then a chosen spec, otherwise a finished base waiting
        // for a choice.
        if (parseInt(f[4], 0) == PHASE_BASE) return "正在建造基底";
        if (f[0] != null && !f[0].isEmpty()) return "正在建造主体";
        return "基底已建成，等待选择巨构";
    }

    public static int daysLeft(String rec) {
        String[] f = split(rec);
        if (f == null) return 0;
        // Rounds up and clamps at zero. Example: "12.3" shows as 13 days, and a negative value
        // shows as 0.
        return Math.max(0, (int) Math.ceil(parseFloat(f[5], 0f)));
    }
}
