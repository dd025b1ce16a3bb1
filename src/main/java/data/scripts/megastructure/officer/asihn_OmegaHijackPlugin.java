/*
 * Runs every combat frame and, while anyone on the player side has the hijack skill, counts down a
 * timer. Each time the timer expires it takes over one enemy automated ship. The takeover marks
 * the ship's variant with a permanent hullmod, gives its fleet member to the player side, removes
 * the old ship, and respawns it through the player fleet manager. At skill level 2 or more, the
 * converted ship also gets an Omega core captain. Afterwards a random line is sent, purely through
 * reflection, to a chatter combat plugin if one is found in the engine's custom data.
 */
package data.scripts.megastructure.officer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.mission.FleetSide;
import com.fs.starfarer.api.util.Misc;

import data.scripts.megastructure.dialog.asihn_OmegaLines;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

/**
 * Omega 子核心的“劫持”技能战斗插件。
 *
 * 我方任一舰长带有 {@link #SKILL_ID} 时，每隔 {@link #INTERVAL} 秒挑一艘敌方
 * 自动化舰船，给它加上 {@link #HULLMOD_ID} 并转为我方；敌方剩余不足
 * {@link #MIN_ENEMY_SHIPS} 艘时停止。技能等级 ≥ 2 时，转化后的舰船换上 Omega 核心舰长。
 */
public class asihn_OmegaHijackPlugin extends BaseEveryFrameCombatPlugin {

    public static final String SKILL_ID   = "asihn_omega_hijack";
    public static final String HULLMOD_ID = "asihn_ghost_shroud";
    private static final String CHARACTER_ID = "asihn_omega_ally";

    /**
     * Seconds between conversion attempts. The timer starts full, so the first attempt comes only
     * after a whole interval.
     */
    private static final float INTERVAL        = 20f;
    private static final int   MIN_ENEMY_SHIPS = 6;   // 敌方少于这么多就停止转换
    private static final int   PLAYER_OWNER    = FleetSide.PLAYER.ordinal();

    private CombatEngineAPI engine;
    /**
     * Counts down only while the skill is present. On frames where no one has the skill it pauses
     * rather than resets.
     */
    private float timer;

    @Override
    public void init(CombatEngineAPI engine) {
        this.engine = engine;
        this.timer = INTERVAL;
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        try {
            if (engine == null || engine.isCombatOver()) return;

            int skillLv = allySkillLevel();
            if (skillLv <= 0) return;

            // Example: at 60 frames per second, amount is about 0.0167, so from 20 the timer runs
            // out after roughly 1200 frames. It is then reset to the full interval, and any
            // overshoot below zero is dropped.
            timer -= amount;
            if (timer > 0f) return;
            timer = INTERVAL;

            // 技能等级 ≥ 2 视为精英转化
            boolean elite = skillLv >= 2;
            // The timer is reset before convertOne runs. A skipped attempt, with too few enemies
            // or no automated target, still waits a full interval before the next one.
            convertOne(elite);
        } catch (Throwable t) {
            Global.getLogger(asihn_OmegaHijackPlugin.class).warn("Omega 转化技能出错（已忽略）", t);
        }
    }

    /** 我方舰长中 {@link #SKILL_ID} 的最高等级。 */
    private int allySkillLevel() {
        try {
            if (engine == null) return 0;
            CombatFleetManagerAPI fam = engine.getFleetManager(PLAYER_OWNER);
            if (fam == null) return 0;
            int best = 0;
            // Checks the fleet commander, every fleet commander, and the captains of deployed and
            // reserve members, keeping the highest level. Each group has its own try, so one
            // failing list does not hide the others.
            best = Math.max(best, skillLevel(fam.getFleetCommander()));
            try {
                for (PersonAPI p : fam.getAllFleetCommanders()) best = Math.max(best, skillLevel(p));
            } catch (Throwable ignored) {}
            try {
                for (FleetMemberAPI m : fam.getDeployedCopy()) if (m != null) best = Math.max(best, skillLevel(m.getCaptain()));
                for (FleetMemberAPI m : fam.getReservesCopy())  if (m != null) best = Math.max(best, skillLevel(m.getCaptain()));
            } catch (Throwable ignored) {}
            return best;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static int skillLevel(PersonAPI p) {
        // The float level is truncated, so 1.9 counts as 1 and only 2.0 or more reaches the elite
        // threshold.
        try { return (p == null || p.getStats() == null) ? 0 : (int) p.getStats().getSkillLevel(SKILL_ID); }
        catch (Throwable t) { return 0; }
    }

    /** 敌方非 hulk、非战斗机的舰船数。 */
    private int enemyShipCount() {
        int n = 0;
        try {
            for (ShipAPI s : engine.getShips()) {
                if (s == null || s.isHulk() || s.isFighter()) continue;
                if (s.getOwner() == PLAYER_OWNER) continue;
                n++;
            }
        } catch (Throwable ignored) {}
        return n;
    }

    private void convertOne(boolean elite) {
        // 规则：敌方剩余不足 N 艘时停止转化
        int enemyCount = enemyShipCount();
        // The count is taken before converting. With exactly 6 enemies one ship is still
        // converted, leaving 5, and the next attempt stops here.
        if (enemyCount < MIN_ENEMY_SHIPS) return;

        // 选第一艘自动化的敌舰
        ShipAPI target = null;
        // Takes the first qualifying ship in the engine's list order. Ships without a fleet member
        // are skipped.
        for (ShipAPI s : engine.getShips()) {
            try {
                if (s == null || s.isHulk() || s.isFighter()) continue;
                if (s.getOwner() == PLAYER_OWNER) continue;
                FleetMemberAPI fm = s.getFleetMember();
                if (fm == null || !Misc.isAutomated(fm)) continue;
                target = s;
                break;
            } catch (Throwable ignored) {}
        }
        if (target == null) return;

        try {
            FleetMemberAPI fm = target.getFleetMember();

            // 1) 没有的话永久附加 HULLMOD_ID
            try {
                // The hullmod is added only if absent, so converting the same variant again does
                // not add it twice.
                if (fm != null && fm.getVariant() != null
                        && !fm.getVariant().hasHullMod(HULLMOD_ID)) {
                    fm.getVariant().addPermaMod(HULLMOD_ID);
                }
            } catch (Throwable ignored) {}

            // 2) 转阵营
            fm.setOwner(PLAYER_OWNER);
            // Owner and ally flags are changed before the respawn, so they remain if the rebuild
            // below fails.
            target.setAlly(true);
            try {
                // 移除原舰，由我方舰队管理器重新生成
                CombatFleetManagerAPI cfm = engine.getFleetManager(PLAYER_OWNER);
                if (cfm != null) {
                    ShipAPI oldShip = target;
                    Vector2f loc = oldShip.getLocation();
                    float angle = oldShip.getFacing();
                    engine.removeEntity(oldShip);
                    ShipAPI spawned = cfm.spawnFleetMember(fm, loc, angle, 0f);
                    if (spawned != null) {
                        // The respawned ship's captain is copied from the fleet member. target is
                        // switched to the new ship so that the elite captain below is placed on
                        // it.
                        spawned.setCaptain(fm.getCaptain());
                        target = spawned;
                    }
                }
            } catch (Throwable rebuildErr) {
                // 重生失败时 setOwner 的改动仍然保留
                Global.getLogger(asihn_OmegaHijackPlugin.class)
                        .warn("转化时重生舰船失败（已按 setOwner 处理，不影响其它）", rebuildErr);
            }
            // 3) 精英转化：舰长换成 Omega 核心
            if (elite) {
                // Set on both the combat ship and the fleet member, so the combat ship and the
                // fleet member's record both carry the Omega captain.
                PersonAPI omega = makeOmegaOfficer();
                target.setCaptain(omega);
                fm.setCaptain(omega);
            }

            Global.getLogger(asihn_OmegaHijackPlugin.class)
                    .info("Omega 已转化一艘自动化舰船：" + fm.getShipName() + "（敌方剩余 " + enemyCount + " 艘"
                            + (elite ? "；精英：核心已换成 Omega 对" : "") + "）");

            // 4) 通过 Chatter（若已安装）让 Omega 说一句话
            speak(pickHijackLine(), fm);
        } catch (Throwable t) {
            Global.getLogger(asihn_OmegaHijackPlugin.class).warn("转化舰船失败（已忽略）", t);
        }
    }

    /** 从 asihn_OmegaLines.HIJACK_LINES 随机抽。 */
    private static String pickHijackLine() {
        String[] pool = asihn_OmegaLines.HIJACK_LINES;
        // A null or empty pool falls back to a fixed line, which avoids nextInt(0), a call that
        // would throw.
        if (pool == null || pool.length == 0) return "这艘归本喵了喵。";
        Random r = new Random();
        return pool[r.nextInt(pool.length)];
    }

    /**
     * 以 characterId = {@link #CHARACTER_ID} 的身份在战场上说出 line。
     *
     * 流程（全程反射，没装 Chatter 就什么也不做）：
     *   1) new ChatterLine(line)
     *   2) new ChatterMessage(shipMgr, chatterLine, ...)，其余参数填 null
     *   3) 设置 characterId 与颜色 Color.WHITE
     *   4) 找到 ChatterCombatPlugin 并调用 printMessage(message, false)
     */
    private void speak(String line, FleetMemberAPI shipMgr) {
        try {
            if (line == null || shipMgr == null) return;
            Class<?> chatterLineCls = Class.forName("org.histidine.chatter.ChatterLine");
            Object chatterLine = chatterLineCls.getConstructor(String.class).newInstance(line);

            Class<?> chatterMsgCls = Class.forName("org.histidine.chatter.ChatterMessage");
            // 找第一个形如 (FleetMemberAPI, ChatterLine, ...) 的构造器
            Object message = null;
            // Takes the first public constructor whose first parameter accepts the fleet member
            // and whose second is exactly ChatterLine. Every further argument is null; if one of
            // those parameters is primitive, newInstance throws and the outer catch logs it.
            for (Constructor<?> c : chatterMsgCls.getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length < 2) continue;
                if (!types[0].isInstance(shipMgr)) continue;
                if (!types[1].equals(chatterLineCls)) continue;
                Object[] argv = new Object[types.length];
                argv[0] = shipMgr;
                argv[1] = chatterLine;
                for (int i = 2; i < types.length; i++) argv[i] = null; // 其它额外参数填 null
                message = c.newInstance(argv);
                break;
            }
            if (message == null) return;
            // Each field is set in its own try, so a missing field still lets the message be
            // printed.
            try { chatterMsgCls.getField("characterId").set(message, CHARACTER_ID); }
            catch (Throwable ignored) {}
            try { chatterMsgCls.getField("color").set(message, Color.WHITE); }
            catch (Throwable ignored) {}

            // 先按 "chatter_plugin" 键取战斗插件，取不到再按类名扫一遍 CustomData
            Class<?> cpCls = Class.forName("org.histidine.chatter.combat.ChatterCombatPlugin");
            Object cp = null;
            try {
                Object map = engine.getCustomData();
                cp = ((java.util.Map<?, ?>) map).get("chatter_plugin");
            } catch (Throwable ignored) {}
            if (cp == null) {
                try {
                    for (Object obj : ((java.util.Map<?, ?>) engine.getCustomData()).values()) {
                        // Matches by substring of the class name, and the first match in the map's
                        // iteration order wins.
                        if (obj != null && obj.getClass().getName().contains("ChatterCombatPlugin")) {
                            cp = obj; break;
                        }
                    }
                } catch (Throwable ignored) {}
            }
            if (cp == null) {
                warnOnce("没找到【战斗骚话】的战斗插件（可能没装该 mod）=> 本次不说话");
                return;
            }
            Object r = cpCls.getMethod("printMessage", chatterMsgCls, Boolean.TYPE)
                    .invoke(cp, message, Boolean.FALSE);
            warnOnce("已请求骚话打印，返回 " + r + "（false 表示它这轮没采纳 对）");
        } catch (Throwable t) {
            Global.getLogger(asihn_OmegaHijackPlugin.class).warn("让 Omega 说话失败：" + t, t);
        }
    }

    /**
     * Static, so it is shared by every instance and every battle and is never reset. Whichever of
     * the two warnOnce messages comes first is the only one ever logged.
     */
    private static boolean warned = false;
    private static void warnOnce(String msg) {
        if (warned) return;
        warned = true;
        try { Global.getLogger(asihn_OmegaHijackPlugin.class).info(msg); } catch (Throwable ignored) {}
    }

    /** 生成一个 Omega 军官：优先用原版 omega_core 的军官插件；
     *  取不到就手造一个 omega_core 军官。 */
    private PersonAPI makeOmegaOfficer() {
        PersonAPI p = null;
        try {
            // Prefers the officer plugin registered for omega_core. It falls back to a hand-built
            // player person with the omega_core core id if the lookup throws, returns null, or
            // yields no person.
            AICoreOfficerPlugin op = Misc.getAICoreOfficerPlugin("omega_core");
            if (op != null) {
                p = op.createPerson("omega_core", "player", new Random());
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_OmegaHijackPlugin.class)
                    .warn("取原版 Omega 军官工厂失败，退回手造", t);
        }
        if (p == null) {
            p = Global.getFactory().createPerson();
            p.setFaction("player");
            p.setAICoreId("omega_core");
            p.setName(new FullName("Omega", "核心", FullName.Gender.ANY));
        }
        return p;
    }
}
