/*
 * Runs the in-game conversation at a shunt entity. A landing menu offers a practice fight, a
 * sub-core grant limited to once per year, and handing over special items to unlock two extra
 * enemy modes. Choosing the fight opens a points page: a slider, polled every frame, sets the
 * enemy fleet size, and its value must be confirmed before a battle can start; any later change
 * clears that confirmation. startBattle builds and staffs the enemy fleet and hands control to the
 * engine, and backFromEngagement then pays loot, removes the fleet and returns to the landing
 * menu. Unlock flags, the sub-core day and the monthly fight count persist in Sector memory, while
 * points, mode and confirmation live only in this instance.
 */
package data.scripts.megastructure.dialog;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CoreInteractionListener;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetGoal;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.procgen.themes.OmegaOfficerGeneratorPlugin;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.ValueDisplayMode;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 分流器的交互对话。
 *
 * <p>流程：问候 + 点数滑杆(10-2000) →「确认点数」(未确认无法开打、
 * 每次改点需重新确认) → 开战 → backFromEngagement 结算台词、奖励、清理敌方舰队。</p>
 *
 * <p>注：所有可能为 null 的返回对象一律做防御，避免 NPE 把整段对话搞出空指针弹窗。</p>
 */
public class asihn_ShuntDialogPlugin implements InteractionDialogPlugin {

    private static final String SPEAKER = "Omega 核心";   // 备用名；真名用 Omega 人物

    /**
     * Option ids are plain strings matched with equals in optionSelected, so every id must be
     * distinct or two buttons would run the same branch.
     */
    private static final Object OPT_POINTS = "asihn_shunt_points";
    private static final Object OPT_LEAVE  = "asihn_shunt_leave";
    private static final Object OPT_START  = "asihn_shunt_start";
    private static final Object OPT_CONFIRM = "asihn_shunt_confirm";   // 确认点数按钮

    /**
     * The selector's value never reaches optionSelected; it is read back by the frame poller that
     * startSelectorPoller registers.
     */
    private static final Object OPT_SELECTOR = "asihn_shunt_selector";  // 点数滑杆（selector 类型）
    private static final Object OPT_INFO_PTS = "asihn_shunt_info_pts";
    /**
     * Added disabled so it shows as a grey info row; its hover content comes from the tooltip
     * appender, which calls buildFleetTooltip.
     */
    private static final Object OPT_FLEET    = "asihn_shunt_info_fleet"; // 敌方编成悬停面板
    private static final Object OPT_SUBCORE  = "asihn_shunt_subcore";    // 领取子核心
    // 【提供物品】：交出物品解锁对应模式。
    private static final Object OPT_ITEMS    = "asihn_shunt_items";
    private static final Object OPT_INFO_MODE = "asihn_shunt_info_mode";
    // 模式互斥选择（点谁切谁）：Omega(M0) / 威胁(M1) / 深渊居民(M2)。未解锁的模式不在选项里。
    private static final Object OPT_MODE_OMEGA  = "asihn_shunt_mode_omega";
    private static final Object OPT_MODE_THREAT = "asihn_shunt_mode_threat";
    private static final Object OPT_MODE_DWELLER = "asihn_shunt_mode_dweller";

    // 权重颜色：威胁绿 / 深渊居民红 / Omega 白
    private static final Color COLOR_THREAT  = new Color(0, 140, 70);
    private static final Color COLOR_DWELLER = new Color(205, 40, 40);
    // 选中模式时的点缀强调色：在模式主色上整体平移色相，非按 R/G/B 硬加值。
    // 用色相环平移实现，饱和/亮度不变。
    private static final float ACCENT_HUE_SHIFT = 0.07f;
    // 子核心商品 id：点「让它提供子核心」时发放的就是它。
    private static final String CORE_COMMODITY = "asihn_omega_core";

    // 威胁模式解锁物品。
    private static final String[] THREAT_IDS  = { "threat_processing_unit", "fragment_fabricator" };
    // 深渊居民模式解锁物品。
    private static final String[] DWELLER_IDS = { "shrouded_substrate", "shrouded_thunderhead",
                                                  "shrouded_mantle", "shrouded_lens" };
    // 物品解锁旗标（存于 Sector memory）。
    private static final String MEM_THREAT_UNLOCKED  = "$asihn_threat_unlocked";
    private static final String MEM_DWELLER_UNLOCKED = "$asihn_dweller_unlocked";
    // 上次发放子核心的日序号。
    private static final String MEM_SUBCORE_DAY = "$asihn_subcore_day";

    /**
     * Maps mode 0 to white and 1 to the threat green; any other value, including an out-of-range
     * mode, renders in the dweller red.
     */
    private static Color modeColor(int mode) {
        return (mode == 0) ? Color.WHITE : ((mode == 1) ? COLOR_THREAT : COLOR_DWELLER);
    }

    /**
     * Normal line colour for the current mode; accentColor is the hue-shifted variant of the same
     * base.
     */
    private Color speechColor() {
        return modeColor(mode);
    }

    // Omega 说出的强调台词颜色：模式主色的色相整体平移（沿色相环前进，非硬加 R/G/B），
    // 白色模式因饱和度为 0，色相平移等于不变。
    private Color accentColor() {
        // Example: dweller red (205,40,40) has hue 0, so the shifted hue is 0.07, an orange-red
        // with the same saturation and brightness.
        return shiftHue(modeColor(mode), ACCENT_HUE_SHIFT);
    }

    // 色相环平移：保留饱和度/亮度，只把色相 +shift。
    private static Color shiftHue(Color c, float shift) {
        try {
            float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
            float h = hsb[0] + shift;
            // Example: hue 0.98 + 0.07 = 1.05, and subtracting floor(1.05) = 1 gives 0.05.
            h = h - (float) Math.floor(h);   // 回绕到 [0,1)（对负数同样成立）
            return Color.getHSBColor(h, hsb[1], hsb[2]);
        } catch (Throwable ignored) {
            // Any failure returns the input colour unchanged, so callers always get a usable
            // colour.
            return c;
        }
    }

    /**
     * Cleared on entering the points page and by the poller whenever the slider value changes;
     * startBattle refuses to start while it is false.
     */
    private boolean confirmed;     // 本轮菜单是否已点「确认点数」
    /**
     * -1 means no comparison yet; OPT_POINTS sets it to the current points, and each confirmation
     * moves it to the confirmed value.
     */
    private int baseline = -1;     // 上次确认（或进入模块）时的点数，用于比较变大/变小
    /**
     * Changed only through the mode options; threat and dweller options appear only after their
     * Sector memory unlock flag is set.
     */
    private int mode;              // 0=Omega 1=威胁 2=深渊居民
    /**
     * Set while the loot screen is up, so showOmegaPerson returns early, including when
     * greetingOptions calls it right after grantLoot.
     */
    private boolean lootOpen;      // 是否处于战利品界面（期间不重放人物块）
    private static final int PREVIEW_FLEET_LINES = 5;
    private long lastPreviewMs;
    /**
     * Kept so a second poller is not registered while one is still running.
     */
    private EveryFrameScript selectorPoller; // 轮询滑杆取值（selector 改点时 optionSelected 不触发）

    // 权重掉落：每月战斗次数超过该值后不再掉落，只掉武器，且深渊居民（mode 2）永不掉落
    private static final int MAX_LOOT_PER_MONTH = 2;
    /**
     * Together these form a monthly counter: the stored month key says which month the count
     * belongs to, and a different stored month reads as zero.
     */
    private static final String MEM_FIGHT_MONTH = "$asihn_omega_fight_month";
    private static final String MEM_FIGHT_COUNT = "$asihn_omega_fight_count";

    /**
     * Passed to asihn_OmegaFleets.build whenever an enemy fleet is created.
     */
    private final SectorEntityToken shunt;
    private InteractionDialogAPI dialog;

    /**
     * Starts at 400; the selector is created with a 10–2000 range, and the poller copies its
     * rounded value here.
     */
    private int points = 400;
    /**
     * Set just before the fleet is built and cleared in backFromEngagement or when the start
     * fails, so a repeated OPT_START cannot launch a second battle in between.
     */
    private boolean busy;                  // 已开战，等待结算
    /**
     * Held only so cleanupFleet can remove the fleet after the battle.
     */
    private CampaignFleetAPI enemyFleet;
    /**
     * Only ever set to true, by pointsOptions; advance reads it to decide which page to redraw.
     */
    private boolean pointsStage;           // 当前是否在点数模块界面
    /**
     * Makes advance redraw the options at most once per dialog.
     */
    private boolean reShownOptions;        // 首次 advance 后是否已重铺选项

    /**
     * Returned to the engine by getMemoryMap; nothing here adds entries, so it stays empty.
     */
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    // Omega 子核心冷却（天）：上次发放日存于 Sector memory。
    private static final long SUBCORE_COOLDOWN_DAYS = 365L;

    public asihn_ShuntDialogPlugin(SectorEntityToken shunt) {
        this.shunt = shunt;
    }

    @Override
    public void init(InteractionDialogAPI dialog) {
        // Must be stored first, since every helper reaches the panels through it.
        this.dialog = dialog;
        // 对话界面上的 Omega 人物
        showOmegaPerson();
        // 开场随机台词。单独 try 包住——文本挂了至少选项/离开仍可点。
        try { say(asihn_OmegaLines.pick(shuntCount() >= 2 ? asihn_OmegaLines.GREETINGS_SECOND
                                                          : asihn_OmegaLines.GREETINGS), speechColor()); }
        catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("对话文本初始化失败（不影响游戏）", t); }
        // If building the menu fails, fallbackLeave leaves only a leave option, so the player can
        // still exit.
        try { greetingOptions(); }                                // 落地页先给选项
        catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("对话选项初始化失败，退化为只能离开", t); fallbackLeave(); }
    }

    // Omega 人物立绘：按当前模式选择（Omega / 威胁 / 深渊居民），取不到精灵时用默认路径。
    private String omegaPortraitPath() { return omegaPortraitPath(mode); }

    /**
     * Picks a sprite id and a bundled file per mode (1 threat, 2 dweller, anything else the base
     * core). The sprite registered under the characters category wins; a null, empty or failing
     * lookup falls back to the file path.
     */
    private static String omegaPortraitPath(int m) {
        String id = "asihn_omega_core"; String fb = "graphics/terraforming/portraits/asihn_omega_core.png";
        if (m == 1) { id = "asihn_omega_threat";  fb = "graphics/terraforming/portraits/asihn_omega_core_threat.png"; }
        else if (m == 2) { id = "asihn_omega_dweller"; fb = "graphics/terraforming/portraits/asihn_omega_core_dweller.png"; }
        try {
            String s = Global.getSettings().getSpriteName("characters", id);
            return (s != null && !s.isEmpty()) ? s : fb;
        } catch (Throwable t) { return fb; }
    }

    /**
     * Counts every entity in every star system whose $asihn_mega_kind memory value reads "shunt".
     * init switches to the second greeting pool once this reaches 2, and any failure yields 0,
     * which selects the first pool.
     */
    private static int shuntCount() {
        int n = 0;
        try {
            for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
                for (SectorEntityToken e : sys.getAllEntities()) {
                    if (e == null || e.getMemoryWithoutUpdate() == null) continue;
                    Object k = e.getMemoryWithoutUpdate().get("$asihn_mega_kind");
                    if (k != null && "shunt".equals(String.valueOf(k))) n++;
                }
            }
            return n;
        } catch (Throwable ignored) { return 0; }
    }

    // 显示 Omega 人物块。构造/显示各自 try-catch，且战利品界面期间不重放。
    private void showOmegaPerson() {
        // The loot screen occupies the visual panel, so the person block is not redrawn over it
        // until coreUIDismissed clears the flag.
        if (lootOpen) return;
        try {
            // A fresh person is built on every call, so the portrait always follows the current
            // mode.
            PersonAPI omega = Global.getFactory().createPerson();
            omega.setName(new FullName("Omega 猫娘", "", FullName.Gender.ANY));
            omega.setPortraitSprite(omegaPortraitPath());
            // 人物派系设为玩家派系、关系设为 100。
            String fid = "player";
            // Falls back to the id "player" if the player faction cannot be read.
            try { if (Global.getSector().getPlayerFaction() != null) fid = Global.getSector().getPlayerFaction().getId(); } catch (Throwable ig) {}
            omega.setFaction(fid);
            try { omega.getRelToPlayer().setRel(100f); } catch (Throwable ig) {}
            // 人物派系与玩家派系不同时，两派系关系也设满。
            try {
                String pfid = Global.getSector().getPlayerFaction() == null ? null : Global.getSector().getPlayerFaction().getId();
                // fid and pfid are read the same way, so they differ only when the first read fell
                // back to "player" and the second succeeded.
                if (pfid != null && !pfid.equals(fid))
                    Global.getSector().getFaction(fid).setRelationship(pfid, 100f);
            } catch (Throwable ig) {}
            dialog.getVisualPanel().showPersonInfo(omega);
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("显示 Omega 人物失败（不影响对话）", t); }
    }

    /**
     * Last resort when the normal menu fails: wipes the options, offers only leave and wires
     * Escape to it; its own failure is ignored.
     */
    private void fallbackLeave() {
        try { OptionPanelAPI op = dialog.getOptionPanel(); op.clearOptions(); op.addOption("离开", OPT_LEAVE); dialog.setOptionOnEscape("离开", OPT_LEAVE); } catch (Throwable ignored) {}
    }

    // ---------- 物品检测 ----------
    // 遍历特殊物品栈，取 SpecialItemData 比对 id。
    // 任一步抛错 → 返回 false（按「未解锁 / 没拿到」处理）。
    private static boolean hasSpecial(String id) {
        // Scans a copy of the player's cargo stacks for a special stack whose item id equals id.
        // One bad stack is skipped rather than ending the scan, and a null id never matches.
        try {
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            if (pf == null || pf.getCargo() == null) return false;
            List<CargoStackAPI> stacks = pf.getCargo().getStacksCopy();
            for (CargoStackAPI s : stacks) {
                try {
                    if (s == null || !s.isSpecialStack()) continue;
                    SpecialItemData sid = s.getSpecialDataIfSpecial();
                    if (sid != null && id != null && id.equals(sid.getId())) return true;
                } catch (Throwable ignored2) {}
            }
            return false;
        } catch (Throwable t) {
            Global.getLogger(asihn_ShuntDialogPlugin.class).warn("查货舰特殊物品失败（按未解锁处理）", t);
            return false;
        }
    }

    // 宽松读 Sector memory 布尔（未置位/异常一律 false）。
    private static boolean flag(String key) {
        // An unset key reads as false, and any exception also counts as locked.
        try { return Global.getSector().getMemoryWithoutUpdate().getBoolean(key); } catch (Throwable t) { return false; }
    }
    private static void setFlag(String key) {
        // Flags are only ever set here, never cleared, so an unlock lasts for the rest of the
        // save.
        try { Global.getSector().getMemoryWithoutUpdate().set(key, Boolean.TRUE); } catch (Throwable ignored) {}
    }
    private static boolean threatUnlocked()  { return flag(MEM_THREAT_UNLOCKED);  }
    private static boolean dwellerUnlocked() { return flag(MEM_DWELLER_UNLOCKED); }

    // 按当前模式给出对应的文本池（Omega 用 base；威胁用 threat 池；深渊居民用 dweller 池）。
    private String[] poolFor(String[] base, String[] threat, String[] dweller) {
        // Mode 1 selects the threat pool and 2 the dweller pool; every other value gets the base
        // pool.
        if (mode == 1) return threat;
        if (mode == 2) return dweller;
        return base;
    }

    // 满足任一即「玩家有 Omega 军官」：舰队指挥官 / 任一船舰长 / 任一军官是 Omega
    // （按 AICoreId=asihn_omega_core，或技能 asihn_omega_hijack>0）。
    private static boolean playerHasOmegaOfficer() {
        // Checks the commander, then every member's captain, then the officer list, stopping at
        // the first match. A missing fleet or any exception counts as no officer, which lets the
        // battle go ahead.
        try {
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            if (pf == null || pf.getFleetData() == null) return false;
            if (isHer(pf.getFleetData().getCommander())) return true;
            for (FleetMemberAPI m : pf.getFleetData().getMembersListCopy()) {
                if (m == null) continue;
                if (isHer(m.getCaptain())) return true;
            }
            for (OfficerDataAPI od : pf.getFleetData().getOfficersCopy()) {
                if (od == null) continue;
                if (isHer(od.getPerson())) return true;
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    private static boolean isHer(PersonAPI p) {
        try {
            // A person without stats is rejected before the core id is even checked.
            if (p == null || p.getStats() == null) return false;
            if ("asihn_omega_core".equals(p.getAICoreId())) return true;
            // Either the asihn_omega_core AI core id or any positive level in asihn_omega_hijack
            // identifies her.
            return p.getStats().getSkillLevel("asihn_omega_hijack") > 0f;
        } catch (Throwable t) { return false; }
    }

    private String modeLabel() {
        if (mode == 1) return "威胁";
        if (mode == 2) return "深渊居民";
        return "Omega";
    }

    private static boolean hasAnyOf(String[] ids) {
        // True as soon as any single listed item is in cargo; provideItems uses this as the unlock
        // test.
        for (String id : ids) if (hasSpecial(id)) return true;
        return false;
    }
    private static void takeAllOf(String[] ids) {
        try {
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            if (pf == null || pf.getCargo() == null) return;
            for (String id : ids) {
                try {
                    // Reads the full quantity of each listed item and removes all of it, so one
                    // unlock consumes every listed item the player carries, not just one.
                    float q = pf.getCargo().getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData(id, null));
                    if (q > 0f) pf.getCargo().removeItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData(id, null), q);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("扣除提供的物品失败", t); }
    }

    // ---------- 提供子核心（冷却按游戏内日计） ----------
    private void giveSubCore() {
        try {
            // Example: with a stored day of 100 and today at 300, 200 days have passed, below the
            // 365-day cooldown, so the refusal line plays and the menu is redrawn without a grant.
            if (daysSinceSubCore() < SUBCORE_COOLDOWN_DAYS) {
                say(asihn_OmegaLines.pick(asihn_OmegaLines.SUBCORE_COOLDOWN), speechColor());
                greetingOptions();
                return;
            }
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            // The day is stamped only when the commodity was actually added; without a fleet or
            // cargo the grant line still plays, but the cooldown does not start.
            if (pf != null && pf.getCargo() != null) {
                pf.getCargo().addCommodity(CORE_COMMODITY, 1f);
                setSubCoreDay(today());
                Global.getLogger(asihn_ShuntDialogPlugin.class).info("已发放 Omega 子核心 ×1（下次可领：一年后，今天=" + today() + "）");
            }
            say(asihn_OmegaLines.pick(asihn_OmegaLines.SUBCORE), speechColor());
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("发放子核心失败", t); }
        // Redrawn on both success and failure, so the dialog is never left without options.
        greetingOptions();
    }

    private static long today() {
        try {
            CampaignClockAPI c = Global.getSector().getClock();
            // Builds a day ordinal from cycle, month and day; the difference between two ordinals
            // is used as elapsed days.
            return c.getCycle() * 365L + c.getMonth() * 31L + c.getDay();   // 日序号
        } catch (Throwable t) { return 0L; }
    }
    private static long daysSinceSubCore() {
        try {
            long last = Global.getSector().getMemoryWithoutUpdate().getLong(MEM_SUBCORE_DAY);
            // Zero or less means no grant was ever stored, so the cooldown check passes.
            if (last <= 0L) return Long.MAX_VALUE;            // 从未领过 → 可领
            return today() - last;
        } catch (Throwable t) { return Long.MAX_VALUE; }
    }
    private static void setSubCoreDay(long d) {
        try { Global.getSector().getMemoryWithoutUpdate().set(MEM_SUBCORE_DAY, d); } catch (Throwable ignored) {}
    }

    // ---------- 提供物品解锁模式 ----------
    // 货舱里有对应物品就全部扣除并解锁；两类物品分别检查，可同时解锁。
    private void provideItems() {
        try {
            // Each group is checked on its own, so one visit can unlock both modes. A group that
            // is already unlocked is still consumed and re-flagged if its items are carried again.
            if (hasAnyOf(THREAT_IDS)) {
                takeAllOf(THREAT_IDS); setFlag(MEM_THREAT_UNLOCKED);
                say(asihn_OmegaLines.pick(asihn_OmegaLines.ITEMS_THREAT_OK), speechColor());
                Global.getLogger(asihn_ShuntDialogPlugin.class).info("玩家交出威胁物品 => 威胁模式已解锁");
            } else say(asihn_OmegaLines.pick(asihn_OmegaLines.ITEMS_THREAT_MISSING), speechColor());
            if (hasAnyOf(DWELLER_IDS)) {
                takeAllOf(DWELLER_IDS); setFlag(MEM_DWELLER_UNLOCKED);
                say(asihn_OmegaLines.pick(asihn_OmegaLines.ITEMS_DWELLER_OK), speechColor());
                Global.getLogger(asihn_ShuntDialogPlugin.class).info("玩家交出渊幕物品 => 深渊居民模式已解锁");
            } else say(asihn_OmegaLines.pick(asihn_OmegaLines.ITEMS_DWELLER_MISSING), speechColor());
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("处理【提供物品】失败", t); }
        greetingOptions();
    }

    private void greetingOptions() {
        // Rebuilds the landing page from scratch; it is also where the dialog returns after the
        // sub-core, the items and every battle.
        OptionPanelAPI o = dialog.getOptionPanel();
        o.clearOptions();
        o.addOption("打架", OPT_POINTS);
        o.addOption("让它提供子核心", OPT_SUBCORE);
        o.addOption("提供物品", OPT_ITEMS);   // 交物品解锁威胁/深渊居民模式
        o.addOption("返回", OPT_LEAVE);
        dialog.setOptionOnEscape("返回", OPT_LEAVE);
        showOmegaPerson();   // 落地页立刻显示 Omega 人物
    }

    /**
     * Example: after confirming 600 the button reads 已确认：600 点; the poller rewrites this text as
     * soon as the slider moves.
     */
    private String confirmLabel() { return confirmed ? ("已确认：" + points + " 点") : "确认点数"; }

    // 模块内统一渲染：滑杆 + [确认] + 模式切换 + [开始战斗]。announce=true 发一句喊价并启动滑杆轮询。
    private void pointsOptions(boolean announce) {
        pointsStage = true;   // advance 重铺据此判断该铺哪一页
        OptionPanelAPI o = dialog.getOptionPanel();
        o.clearOptions();
        // The slider is 250 wide and 50 high with a range of 10 to 2000; writing the current
        // points back keeps its position when the page is redrawn.
        o.addSelector("战斗点数", OPT_SELECTOR, Misc.getBasePlayerColor(), 250f, 50f, 10f, 2000f,
                ValueDisplayMode.VALUE, "拖动调整本场练习的点数（10—2000）");
        o.setSelectorValue(OPT_SELECTOR, points);
        o.addOption(confirmLabel(), OPT_CONFIRM);
        // 模式切换（互斥选择）：当前模式不显示，点谁切谁。未解锁（＝没交物品）不出选项。
        // 颜色跟随模式主色，描述讲玩法。
        if (mode != 0)
            o.addOption("Omega 模式", OPT_MODE_OMEGA, Color.WHITE, "回到本喵平时的舰队喵。");
        if (mode != 1 && threatUnlocked())
            o.addOption("威胁模式", OPT_MODE_THREAT, modeColor(1), "跟【威胁】那帮家伙打，给战利品喵。");
        if (mode != 2 && dwellerUnlocked())
            o.addOption("深渊居民模式", OPT_MODE_DWELLER, modeColor(2), "跟【渊幕原种】打，不给战利品喵。");
        o.addOption("开始战斗", OPT_START);
        o.addOption("返回", OPT_LEAVE);
        dialog.setOptionOnEscape("返回", OPT_LEAVE);
        // 敌方编成：灰色情报行，悬停显示 tooltip。
        o.addOption(fleetLabel(), OPT_FLEET);
        o.setEnabled(OPT_FLEET, false);   // 灰色=情报样式，悬停读 tooltip，不可点击
        // If the appender cannot be attached, the row has no hover text, but the page still works.
        try {
            o.addOptionTooltipAppender(OPT_FLEET, new OptionPanelAPI.OptionTooltipCreator() {
                @Override public void createTooltip(TooltipMakerAPI t, boolean exp) { buildFleetTooltip(t); }
            });
        } catch (Throwable ignored) {}   // appender 挂不上就安静：悬停无字

        showOmegaPerson();
        // Only entering the page (announce true) speaks the price and starts polling; redraws
        // after a confirm or a mode change rely on the poller already running.
        if (announce) {
            say(asihn_OmegaLines.pick(asihn_OmegaLines.POINTS_ASK, points), speechColor());
            startSelectorPoller();   // selector 改点不触发 optionSelected，用轮询取值
        }
    }

    private String fleetLabel() {
        // Sums hull fleet points over the preview list; a member without a hull spec counts as 0
        // toward the total.
        List<FleetMemberAPI> mems = asihn_OmegaFleets.previewMembers(points, mode);
        int total = 0;
        for (FleetMemberAPI m : mems) try { total += (m.getHullSpec() == null ? 0 : m.getHullSpec().getFleetPoints()); } catch (Throwable ignored) {}
        return "敌方编成：" + mems.size() + " 艘 / 约 " + total + " 点（悬停看具体舰船）";
    }

    // 悬停面板：舰船图标网格（最多 8 列，行数按舰船数量）+ 编成明细文本。
    private void buildFleetTooltip(TooltipMakerAPI tt) {
        try {
            List<FleetMemberAPI> mems = asihn_OmegaFleets.previewMembers(points, mode);
            if (!mems.isEmpty()) {
                // Example: 11 ships give 8 columns and ceil(11/8) = 2 rows; 3 ships give 3 columns
                // and 1 row.
                int cols = Math.min(8, mems.size());
                int rows = (int) Math.ceil(mems.size() / (float) cols);
                tt.addShipList(cols, rows, 40f, Misc.getBasePlayerColor(), mems, 0f);
            }
            List<String> lines = asihn_OmegaFleets.preview(points, mode);   // 详情明细（跳过首行）
            // Starts at index 1 because the first preview line is not shown here.
            for (int i = 1; i < lines.size(); i++) tt.addPara(lines.get(i), 3f);
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("编成提示生成失败（不影响流程）", t); }
    }

    // Omega 信息面板：名称、派系、好感度。
    private void showOmegaPanel() {
        try {
            float w = 430f, h = 150f;
            // Draws a fixed text card into a 430×150 custom panel, with a text area 140 narrower
            // than the panel.
            CustomPanelAPI pan = dialog.getVisualPanel().showCustomPanel(w, h, new asihn_FleetPreviewPanel());
            if (pan == null) return;
            TooltipMakerAPI inner = pan.createUIElement(w - 140f, h, false);
            if (inner == null) return;
            inner.addPara("Omega 核心", Misc.getBrightPlayerColor(), 0f);
            inner.addPara("派系：%s", 6f, Misc.getBasePlayerColor(), "玩家");
            inner.addPara("好感度：%s", 3f, Misc.getBasePlayerColor(), "100");
            pan.addUIElement(inner).inTL(0f, 0f);
        } catch (Throwable t) {
            Global.getLogger(asihn_ShuntDialogPlugin.class).warn("Omega 视觉面板失败（不影响对话）", t);
        }
    }

    // ---------- 敌方编成预览（与结算掉落同源） ----------
    private void showFleetPreview() {
        try {
            float w = 430f, h = 150f;
            // Same layout as buildFleetTooltip, but rendered into the visual panel instead of a
            // hover tooltip.
            CustomPanelAPI pan = dialog.getVisualPanel().showCustomPanel(w, h, new asihn_FleetPreviewPanel());
            if (pan == null) return;
            TooltipMakerAPI inner = pan.createUIElement(w - 140f, h, false);
            if (inner == null) return;
            List<FleetMemberAPI> mems = asihn_OmegaFleets.previewMembers(points, mode);
            if (!mems.isEmpty()) {
                int cols = Math.min(8, mems.size());
                inner.addShipList(cols, (int) Math.ceil(mems.size() / (float) cols), 40f, Misc.getBasePlayerColor(), mems, 0f);
            }
            List<String> lines = asihn_OmegaFleets.preview(points, mode);   // 详情明细（跳过首行）
            for (int i = 1; i < lines.size(); i++) inner.addPara(lines.get(i), 3f);
            pan.addUIElement(inner).inTL(0f, 0f);
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("敌方编成预览失败（不影响流程）", t); }
    }

    @Override
    public void optionSelected(String id, Object option) {
        // 整体 try-catch：任何异常都不得拖出类、弹日志窗。
        try {
            // Leave dismisses the dialog at once, with no further lines.
            if (OPT_LEAVE.equals(option)) { dialog.dismiss(); return; }

            if (OPT_POINTS.equals(option)) {
                confirmed = false;     // 进入模块：清旧确认，喊一次价
                // Example: entering with 400 points sets the baseline to 400, so a confirm that is
                // still at 400 gets the same-price line.
                baseline = points;     // 记本轮起始点数
                pointsOptions(true);
                return;
            }

            if (OPT_CONFIRM.equals(option)) {
                // Example: with a baseline of 400, a slider at 650 gives more = true and a
                // TAUNT_MORE line, 250 gives TAUNT_LESS, and 400 gives POINTS_SAME. The baseline
                // then moves to the confirmed value.
                boolean had = baseline >= 0, more = had && points > baseline, less = had && points < baseline;
                if (had && (more || less))
                    say(asihn_OmegaLines.pick(more ? asihn_OmegaLines.TAUNT_MORE : asihn_OmegaLines.TAUNT_LESS, points), accentColor());
                else
                    say(asihn_OmegaLines.pick(asihn_OmegaLines.POINTS_SAME, points), accentColor());
                baseline = points;
                confirmed = true;
                pointsOptions(false);          // 重铺选项（确认钮显示已确认），不再喊价
                return;
            }

            if (OPT_SUBCORE.equals(option)) { giveSubCore(); return; }   // 领子核心（有冷却）

            // 提供物品：交物品解锁模式（结果由 provideItems 自己说台词）
            if (OPT_ITEMS.equals(option)) { provideItems(); return; }

            // 模式互斥选择：点谁切谁 → 台词 → 重铺（改模式不重置确认/对比基准，继续调点数/开战）
            if (OPT_MODE_OMEGA.equals(option) || OPT_MODE_THREAT.equals(option) || OPT_MODE_DWELLER.equals(option)) {
                // Maps the chosen option to 1 or 2, and anything else to 0; confirmed and baseline
                // are left as they were.
                mode = OPT_MODE_THREAT.equals(option) ? 1 : (OPT_MODE_DWELLER.equals(option) ? 2 : 0);
                // The %s in the picked line is replaced with the new mode's label, and speechColor
                // already reflects the new mode.
                say(asihn_OmegaLines.pick(asihn_OmegaLines.MODE_SWITCH).replace("%s", modeLabel()), speechColor());
                pointsOptions(false);
                return;
            }

            // Selector and info-row ids fall through here and do nothing.
            if (!OPT_START.equals(option)) return;
            startBattle();
        } catch (Throwable t) {
            Global.getLogger(asihn_ShuntDialogPlugin.class).warn("分流器对话处理失败（不影响游戏）", t);
        }
    }

    // 开战（由 optionSelected 的 OPT_START 分支调用）。
    private void startBattle() {
        // Checks run in this order: pending battle, confirmation, own Omega officer, then the
        // monthly notice; only the last one does not block.
        if (busy) return;
        if (!confirmed) {
            // 未确认就想开打：提示先确认，重回模块
            say(asihn_OmegaLines.pick(asihn_OmegaLines.NOT_CONFIRMED), speechColor());
            pointsOptions(false);
            return;
        }
        // 玩家舰队里已有 Omega 军官时拒绝开打。不占配额。
        if (playerHasOmegaOfficer()) {
            say(asihn_OmegaLines.pick(asihn_OmegaLines.REFUSE_SELF), Color.WHITE);
            pointsOptions(false);
            return;
        }
        // 本月次数已达上限：仅提示不掉战利品，不阻止练习。
        if (fightsThisMonth() >= MAX_LOOT_PER_MONTH)
            say(asihn_OmegaLines.pick(asihn_OmegaLines.LIMIT), speechColor());
        busy = true;

        // 整段 try-catch：开战失败 => 复位、说一句、留在模块。
        try {
            CampaignFleetAPI player = Global.getSector().getPlayerFleet();
            CampaignFleetAPI enemy = asihn_OmegaFleets.build(shunt, points, mode);
            // When either fleet is missing, nothing is recorded and busy is cleared, so the player
            // can retry.
            if (player == null || enemy == null) {
                say(asihn_OmegaLines.pick(asihn_OmegaLines.NO_FLEET), speechColor());
                busy = false;
                return;
            }
            assignOmegaOfficers(enemy, points, mode);   // 配核心军官 + 最贵船当旗舰
            // Recorded only once the enemy fleet exists, so a failed build does not use up the
            // monthly quota.
            recordFight();   // 计入本月战斗次数（超额不掉武器）
            enemyFleet = enemy;   // 战后主动清理

            say(asihn_OmegaLines.pick(poolFor(asihn_OmegaLines.BATTLE_START,
                            asihn_OmegaLines.BATTLE_START_THREAT, asihn_OmegaLines.BATTLE_START_DWELLER),
                    points), speechColor());
            // Both sides are given the ATTACK goal.
            BattleCreationContext bc = new BattleCreationContext(player, FleetGoal.ATTACK, enemy, FleetGoal.ATTACK);
            dialog.startBattle(bc);   // 战斗结束后回到 backFromEngagement
        } catch (Throwable t) {
            busy = false;
            Global.getLogger(asihn_ShuntDialogPlugin.class).warn("从分流器对话开战失败", t);
            say("（开战失败喵……看看日志吧老大。）", speechColor());
        }
    }

    /** Omega 军官配置：用 omega_core 的军官插件给每条非战机船塞军官，
     *  最贵的船当旗舰，其舰长升为舰队指挥官并加指挥技能。 */
    private static void assignOmegaOfficers(CampaignFleetAPI fleet, int points, int mode) {
        if (fleet == null) return;
        try {
            // Seeded from points, so the same points value produces the same officer rolls every
            // time.
            Random rng = new Random(points * 2654435761L + 17L);
            AICoreOfficerPlugin plugin = Misc.getAICoreOfficerPlugin("omega_core");
            if (plugin == null) {
                Global.getLogger(asihn_ShuntDialogPlugin.class).warn("拿不到 omega 核心的军官插件，跳过配军官");
                return;
            }
            FleetMemberAPI flagship = null;
            PersonAPI flagshipOfficer = null;
            int n = 0;
            for (FleetMemberAPI fm : fleet.getFleetData().getMembersListCopy()) {
                // Fighter wings get no captain and can never become the flagship.
                if (fm.isFighterWing()) continue;
                PersonAPI officer = plugin.createPerson("omega_core", fleet.getFaction().getId(), rng);
                // 统一改名「Omega 猫娘」，立绘按模式
                try { officer.setName(new FullName("Omega 猫娘", "", FullName.Gender.ANY)); officer.setPortraitSprite(omegaPortraitPath(mode)); } catch (Throwable ignored) {}
                fm.setCaptain(officer);
                n++;
                // The comparison is strictly greater, so among members with equal fleet point cost
                // the first one listed stays flagship.
                if (flagship == null || fm.getFleetPointCost() > flagship.getFleetPointCost()) {
                    flagship = fm;
                    flagshipOfficer = officer;
                }
            }
            // 最贵船当旗舰并把该舰长升舰队指挥官。
            if (flagship != null && flagshipOfficer != null) {
                flagshipOfficer.setRankId(Ranks.SPACE_COMMANDER);
                flagshipOfficer.setPostId(Ranks.POST_FLEET_COMMANDER);
                fleet.setCommander(flagshipOfficer);
                fleet.getFleetData().setFlagship(flagship);
                // Commander skills go only to the flagship's officer, after it has been made fleet
                // commander.
                OmegaOfficerGeneratorPlugin.addCommanderSkills(flagshipOfficer, fleet, null, 2, rng);
            }
            Global.getLogger(asihn_ShuntDialogPlugin.class).info("Omega 舰队已配核心军官：" + n + " 艘" + (flagshipOfficer == null ? "（未设指挥官）" : "（已设舰队指挥官）"));
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("配 Omega 军官失败（不影响战斗）", t); }
    }

    @Override
    public void backFromEngagement(EngagementResultAPI result) {
        // Cleared first, so the dialog accepts a new battle even if the settlement below fails.
        busy = false;
        boolean won = false;
        try { won = result != null && result.didPlayerWin(); } catch (Throwable ignored) {}
        // 限额只决定战利品是否发放，不阻止战斗结果结算。
        boolean canLoot = (fightsThisMonth() <= MAX_LOOT_PER_MONTH) && mode != 2; // 深渊居民永不掉落
        if (won && canLoot) grantLoot();   // 打赢才掉
        // The fleet is removed whether the player won or lost.
        cleanupFleet();            // 清敌方舰队
        // 按模式分池的胜负台词，用强调色
        say(asihn_OmegaLines.pick(mode == 1 ? (won ? asihn_OmegaLines.WIN_THREAT  : asihn_OmegaLines.LOSE_THREAT)
                                   : mode == 2 ? (won ? asihn_OmegaLines.WIN_DWELLER : asihn_OmegaLines.LOSE_DWELLER)
                                   : (won ? asihn_OmegaLines.WIN     : asihn_OmegaLines.LOSE)), accentColor());
        // When loot is withheld, the limit line replaces the after-battle line, and this includes
        // every dweller-mode battle.
        if (!canLoot) say(asihn_OmegaLines.pick(asihn_OmegaLines.LIMIT), speechColor());
        else say(asihn_OmegaLines.pick(poolFor(asihn_OmegaLines.AFTER,
                        asihn_OmegaLines.AFTER_THREAT, asihn_OmegaLines.AFTER_DWELLER)), speechColor());
        // greetingOptions calls showOmegaPerson, which stays silent while the loot screen has
        // lootOpen set.
        greetingOptions();
    }

    // selector 改值不触发 optionSelected，用 EveryFrameScript + OptionPanelAPI.hasSelector/
    // getSelectorValue 轮询。滑杆消失时 done。
    private void startSelectorPoller() {
        // An active poller is reused, so repeated entries to the points page never stack scripts.
        if (selectorPoller != null && !selectorPoller.isDone()) return;
        final OptionPanelAPI opts = dialog.getOptionPanel();
        selectorPoller = new EveryFrameScript() {
            private boolean done;
            public boolean isDone() { return done; }
            // Runs while paused, because the slider is moved with the dialog open.
            public boolean runWhilePaused() { return true; }
            public void advance(float a) {
                try {
                    // Ends as soon as the selector is gone from the panel, for example after the
                    // landing page has replaced it.
                    if (done || !opts.hasSelector(OPT_SELECTOR)) { done = true; return; }
                    // Rounded to the nearest integer; for example 399.6 becomes 400 and counts as
                    // unchanged when points is already 400.
                    int v = Math.round(opts.getSelectorValue(OPT_SELECTOR));
                    if (v == points) return;
                    points = v;
                    // Any change voids the confirmation and refreshes both the confirm button and
                    // the fleet row in place, without a full redraw.
                    confirmed = false;        // 改点重置确认
                    opts.setOptionText(confirmLabel(), OPT_CONFIRM);
                    opts.setOptionText(fleetLabel(), OPT_FLEET);
                } catch (Throwable t) { done = true; }
            }
        };
        // Added as a transient script, so it is not saved with the game.
        Global.getSector().addTransientScript(selectorPoller);
    }

    // 权重掉落：按编成各船非内置武器槽随机掉武器，经战利品界面发放；界面打不开时直接放入货舱。
    private void grantLoot() {
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player == null) return;
        try {
            CargoAPI loot = Global.getFactory().createCargo(true);
            // The default 0.25 is used only if the setting cannot be read; the value is then
            // quartered. Example: 0.4 from settings gives 0.1, so a ship with 10 non-built-in
            // slots yields about one weapon.
            float wp = 0.25f;
            try { wp = Global.getSettings().getFloat("salvageWeaponProb"); } catch (Throwable ignored) {}
            wp *= 0.25f;
            Random rng = new Random();
            // Rolls over the preview list for the current points and mode, the same source as the
            // preview shown before the battle.
            for (FleetMemberAPI fm : asihn_OmegaFleets.previewMembers(points, mode)) {
                try {
                    ShipVariantAPI v = fm.getVariant();
                    if (v == null) continue;
                    for (String slot : v.getNonBuiltInWeaponSlots()) {
                        // Each slot is an independent roll; a roll of wp or above skips that slot.
                        if (rng.nextFloat() >= wp) continue;
                        String wid = v.getWeaponId(slot);
                        if (wid != null) loot.addWeapons(wid, 1);
                    }
                } catch (Throwable ignored2) {}
            }
            // 战利品界面期间 lootOpen=true，屏蔽人物块重放；关闭后恢复视觉面板与人物块。
            boolean looted = false;
            try {
                // Set before the screen opens, so redraws in the meantime skip the person block;
                // coreUIDismissed clears it and restores the panel and the person.
                lootOpen = true;
                dialog.hideVisualPanel();
                dialog.getVisualPanel().showLoot("战利品", loot, false, new CoreInteractionListener() {
                    @Override public void coreUIDismissed() {
                        try { lootOpen = false; dialog.showVisualPanel(); showOmegaPerson(); } catch (Throwable ignored) {}
                    }
                });
                looted = true;
            } catch (Throwable ignored) {}
            // If the loot screen could not be opened, the rolled weapons go straight into the
            // fleet's cargo with a notice line.
            if (!looted) {
                // 兜底：直接进舰队货舱
                player.getCargo().addAll(loot);
                say("（战利品已经搬进你的货舱了喵。）", speechColor());
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_ShuntDialogPlugin.class).warn("发放战利品失败（不影响对话）", t);
        }
    }

    @SuppressWarnings("unchecked")
    private static String randomOmegaWeapon() {
        // Collects the ids of weapons tagged omega and returns one at random; it returns null when
        // none exist or on failure.
        try {
            List<String> all = new ArrayList<>();
            for (WeaponSpecAPI ws : Global.getSettings().getAllWeaponSpecs()) {
                if (ws != null && ws.hasTag("omega")) all.add(ws.getWeaponId());
            }
            if (all.isEmpty()) return null;
            return all.get(new Random().nextInt(all.size()));
        } catch (Throwable t) { return null; }
    }

    /** 战后清理敌方舰队。 */
    private void cleanupFleet() {
        try {
            if (enemyFleet == null) return;
            Misc.fadeAndExpire(enemyFleet, 0.1f);
        } catch (Throwable t) {
            Global.getLogger(asihn_ShuntDialogPlugin.class).warn("清理敌方舰队失败（不影响对话）", t);
        } finally {
            // Always cleared, so a later battle never touches a previous fleet.
            enemyFleet = null;
        }
    }

    // Omega 战斗次数按月计。超额不掉武器(由 canLoot 控制)。
    private static int monthKey() {
        try {
            CampaignClockAPI c = Global.getSector().getClock();
            // Example: cycle 10, month 3 gives 10 × 12 + 3 = 123, a different key for every month.
            return c.getCycle() * 12 + c.getMonth();
        } catch (Throwable t) { return Integer.MIN_VALUE; }
    }
    private static int fightsThisMonth() {
        try {
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            // Integer.MIN_VALUE marks an unreadable clock and is treated as no fights.
            int mk = monthKey(); if (mk == Integer.MIN_VALUE) return 0;
            // A stored month that differs from the current key means the count belongs to another
            // month, so it reads as zero.
            if (m.getInt(MEM_FIGHT_MONTH) != mk) return 0;
            return m.getInt(MEM_FIGHT_COUNT);
        } catch (Throwable t) { return 0; }
    }
    private static void recordFight() {
        try {
            MemoryAPI m = Global.getSector().getMemoryWithoutUpdate();
            // Reads the count through fightsThisMonth before stamping the current month key, so a
            // count left from an earlier month reads as zero; then stores it plus one.
            int n = fightsThisMonth();
            m.set(MEM_FIGHT_MONTH, monthKey());
            m.set(MEM_FIGHT_COUNT, n + 1);
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("记录 Omega 战斗次数失败（不影响战斗）", t); }
    }

    @Override public void optionMousedOver(String optionText, Object optionData) {}

    @Override
    public void advance(float amount) {
        // 首次 advance 时重铺一次选项；异常只记日志，不往外扔。
        if (dialog == null || reShownOptions) return;
        reShownOptions = true;
        try {
            if (busy) return;
            if (pointsStage) pointsOptions(false);   // 保持当前页面
            else greetingOptions();
        } catch (Throwable t) { Global.getLogger(asihn_ShuntDialogPlugin.class).warn("重铺对话选项失败（不影响游戏）", t); }
    }

    @Override
    public Object getContext() { return null; }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() { return memoryMap; }

    private void say(String text, Color color) {
        // Text failures are ignored so a bad line never interrupts the flow.
        try { dialog.getTextPanel().addPara(text, color); } catch (Throwable ignored) {}
    }

}
