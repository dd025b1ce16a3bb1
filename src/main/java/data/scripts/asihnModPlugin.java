/*
 * Builds the Elysium star system once when a new game starts, and on every load re-attaches this
 * mod's sector scripts, intel, listeners and plugins, then repairs state on markets and entities
 * it recognises through memory markers. Persistent scripts are added only when hasScript finds
 * none, so each keeps one instance across repeated loads. Most steps sit in catch-all blocks, so
 * one failure is logged and the remaining steps still run. Megastructure definitions are reloaded
 * before entity effects are re-applied, because that pass looks each entity's kind up in the
 * loader.
 */
package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;

import data.scripts.megastructure.asihn_ArtBenefitListener;
import data.scripts.megastructure.asihn_MegaConstructionScript;
import data.scripts.megastructure.asihn_MegaEffectsScript;
import data.scripts.megastructure.asihn_MegaIntel;
import data.scripts.megastructure.asihn_Megastructure;
import data.scripts.megastructure.asihn_MegastructureEffects;
import data.scripts.megastructure.asihn_MegastructureLoader;
import data.scripts.megastructure.asihn_MegastructureSpec;
import data.scripts.megastructure.asihn_ObjectiveWorkScript;
import data.scripts.megastructure.asihn_RelayIntel;
import data.scripts.megastructure.asihn_ScanAvoidInjectScript;
import data.scripts.megastructure.industry.asihn_SupercomputerOptionProvider;
import data.scripts.megastructure.officer.asihn_OmegaCoreCampaignPlugin;
import data.scripts.megastructure.officer.asihn_OmegaCoreSkillWatcher;
import data.scripts.megastructure.skills.asihn_MegaSkills;
import data.scripts.mission.asihn_BarEvent_LuddChurch;
import data.scripts.mission.asihn_DefenseFleetWatchScript;
import data.scripts.mission.asihn_HegemonyEscortScript;
import data.scripts.mission.asihn_LuddAttackScript;
import data.scripts.plugin.ParallelConstruction;
import data.scripts.secondincommand.asihn_ScBridge;
import data.scripts.secondincommand.asihn_ScPortraitScript;
import data.scripts.stations.asihn_StationIntel;
import data.scripts.stations.industry.asihn_PlanetStationIndustry;
import data.scripts.terraforming.TerraformProgressScript;
import data.scripts.terraforming.ui.TerraformIntel;
import data.scripts.terraforming.ui.asihn_IntelBackground;
import data.scripts.world.systems.Elysium;

import java.util.List;

/**
 * asihn Mod 主入口
 */
public class asihnModPlugin extends BaseModPlugin {

	@Override
	public void onNewGame() {
		Global.getLogger(asihnModPlugin.class).info("=== asihn ModPlugin: 开始生成 Elysium 星系 ===");
		// Runs only for a new game, so the system is generated once per save rather than on every
		// load.
		new Elysium().generate(Global.getSector());
		Global.getLogger(asihnModPlugin.class).info("=== asihn ModPlugin: Elysium 星系生成完毕 ===");
	}

	@Override
	public void onGameLoad(boolean newGame) {
		super.onGameLoad(newGame);

		// 清理过渡显示状态缓存
		asihn_IntelBackground.resetTransientState();

		// 【技能】读档时初始化技能
		asihn_MegaSkills.initOnLoad(newGame);

		// 【巨构建造副官】装有 SC 时注册头像脚本；异常吞掉，不影响其它功能
		boolean scInstalled = asihn_ScBridge.isInstalled();
		// The portrait script is only considered when the bridge reports the other mod present;
		// otherwise nothing is added and no error is possible here.
		if (scInstalled) {
			try {
				if (!Global.getSector().hasScript(asihn_ScPortraitScript.class)) {
					Global.getSector().addScript(new asihn_ScPortraitScript());
				}
			} catch (Throwable t) {
				Global.getLogger(asihnModPlugin.class).warn(
						"【巨构建造副官】头像脚本注册失败", t);
			}
		}

		// 【读档补勘测】把本 mod 站/巨构市场上的条件全部标记为已勘测。任何异常吞掉，不影响游戏。
		try {
			// A market counts as this mod's when any one of three memory markers is present: a
			// station-kind value, the station flag or the megastructure flag.
			for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
				if (market == null || market.getMemoryWithoutUpdate() == null) continue;
				boolean isOurs = market.getMemoryWithoutUpdate().get("$asihn_station_kind") != null
						|| market.getMemoryWithoutUpdate().getBoolean("$asihn_station_market")
						|| market.getMemoryWithoutUpdate().getBoolean("$asihn_mega_market");
				if (!isOurs) continue;
				// Marks every condition on the market, not just this mod's own, and returns how
				// many were newly flipped; zero means all were already surveyed, so nothing is
				// logged.
				int flipped = asihn_ConditionUtil.markAllSurveyed(market);
				if (flipped > 0) {
					Global.getLogger(asihnModPlugin.class).info(
							"读档补勘测：" + market.getName() + " 标记了 " + flipped + " 条条件"
					);
				}
			}
			// 清理旧版遗留条件
			asihn_PlanetStationIndustry.stripLegacyCondition();
		} catch (Throwable t) {
			// A throw anywhere in the market loop also skips stripLegacyCondition, since both
			// share this try block.
			Global.getLogger(asihnModPlugin.class).warn("读档补勘测失败（不影响游戏）", t);
		}

		// 挂载并行化施工插件
		if (!Global.getSector().hasScript(ParallelConstruction.class)) {
			// Scripts added with addScript are kept in the save, which is why each of these is
			// guarded by hasScript instead of being added unconditionally.
			Global.getSector().addScript(new ParallelConstruction());
		}
		// 【星球国土】挂载行星改造推进脚本
		if (!Global.getSector().hasScript(TerraformProgressScript.class)) {
			Global.getSector().addScript(new TerraformProgressScript());
		}
		// 【战役加成】挂载巨构效果脚本
		if (!Global.getSector().hasScript(asihn_MegaEffectsScript.class)) {
			Global.getSector().addScript(new asihn_MegaEffectsScript());
		}
		// 【舰队注入】挂载 scan-avoid 注入脚本
		if (!Global.getSector().hasScript(asihn_ScanAvoidInjectScript.class)) {
			Global.getSector().addScript(new asihn_ScanAvoidInjectScript());
		}
		// 【叛军袭击】挂载叛军袭击脚本
		if (!Global.getSector().hasScript(asihn_LuddAttackScript.class)) {
			Global.getSector().addScript(new asihn_LuddAttackScript());
		}
		// 【霸权护航】挂载霸权护航脚本
		if (!Global.getSector().hasScript(asihn_HegemonyEscortScript.class)) {
			Global.getSector().addScript(new asihn_HegemonyEscortScript());
		}
		// 【防御舰队看护】挂载防御舰队看护脚本
		if (!Global.getSector().hasScript(asihn_DefenseFleetWatchScript.class)) {
			Global.getSector().addScript(new asihn_DefenseFleetWatchScript());
		}
		// 【卢德酒馆】登记卢德教会酒馆引子（登记不随存档，每次读档重登）
		try {
			BarEventManager.getInstance().addEventCreator(asihn_BarEvent_LuddChurch::new);
		} catch (Throwable t) {
			Global.getLogger(asihnModPlugin.class).warn("登记卢德酒馆引子失败（不影响其它功能）", t);
		}
		// 已解锁时建立站建 / 巨构 Intel
		if (asihn_MegaSkills.stationUnlocked()) {
			// Called on every load, so an unlock gained before saving still gets its Intel on the
			// next load.
			asihn_StationIntel.createIfNeeded();
		}
		if (asihn_MegaSkills.megaUnlocked()) {
			asihn_MegaIntel.createIfNeeded();
		}
		// 注册「超算设施」选项
		asihn_SupercomputerOptionProvider.register();

		// 挂载目标工作脚本
		try {
			// Any failure here is swallowed without a log entry.
			if (!Global.getSector().hasScript(asihn_ObjectiveWorkScript.class)) {
				Global.getSector().addScript(new asihn_ObjectiveWorkScript());
			}
		} catch (Throwable ignored) {}
		// 中继 Intel 只添加一次
		try {
			MemoryAPI mem
					= Global.getSector().getMemoryWithoutUpdate();
			// The flag is written before addIntel, so if adding the intel throws, it is still
			// never retried on later loads.
			if (mem != null && !mem.getBoolean("$asihn_relay_intel_added")) {
				mem.set("$asihn_relay_intel_added", true);
				Global.getSector().getIntelManager().addIntel(
						new asihn_RelayIntel(), true, null);
			}
		} catch (Throwable ignored) {}

		// 重载巨构定义
		asihn_MegastructureLoader.reload();

		// 【艺术的效益】先移除旧监听再重新注册，避免重复
		try {
			// Removing every listener of this class first means repeated loads leave exactly one
			// registered instance.
			Global.getSector().getListenerManager().removeListenerOfClass(
					asihn_ArtBenefitListener.class);
			Global.getSector().getListenerManager().addListener(
					new asihn_ArtBenefitListener(), false);
			Global.getLogger(asihnModPlugin.class).info("已注册【艺术的效益】事件监听 对");
		} catch (Throwable t) {
			Global.getLogger(asihnModPlugin.class).warn(
					"注册【艺术的效益】事件监听失败（不影响其它功能）", t);
		}

		// 【Omega 子核心】注册军官插件
		try {
			Global.getSector().registerPlugin(new asihn_OmegaCoreCampaignPlugin());
			Global.getLogger(asihnModPlugin.class).info("已注册 Omega 子核心的军官插件（CampaignPlugin）");
		} catch (Throwable t) {
			Global.getLogger(asihnModPlugin.class).warn(
					"注册 Omega 子核心军官插件失败（不影响其它功能）", t);
		}
		// 【Omega 子核心】挂载技能监视脚本
		if (!Global.getSector().hasScript(asihn_OmegaCoreSkillWatcher.class)) {
			Global.getSector().addScript(new asihn_OmegaCoreSkillWatcher());
		}

		// 建立行星改造 Intel
		TerraformIntel.createIfNeeded();
		// 【拥挤居住区】依据设置，给站加/撤该 condition
		syncCrampedQuarters();
		// 重新解锁站市场仓库
		restoreStationStorage();
		// 施工推进脚本为 transient，每次读档重挂
		try { Global.getSector().addTransientScript(
				new asihn_MegaConstructionScript()); }
		catch (Throwable t) {
			// The construction script is transient and not saved, so it is added on every load
			// without a hasScript check.
			Global.getLogger(asihnModPlugin.class).warn("挂施工推进脚本失败（不影响其它功能）", t);
		}
		// 【巨构实体效果】读档重新套用巨构实体效果
		migrateMegastructureEntityEffects();
	}

	/**
	 * 【巨构实体效果】读档后遍历所有星系，对带 $asihn_mega_kind 标记的实体重新套用效果。
	 */
	private static void migrateMegastructureEntityEffects() {
		// Walks every entity in every star system; only entities carrying a megastructure kind
		// whose spec the loader knows get effects re-applied, and unknown kinds are skipped
		// silently, so processed counts applied entities, not entities inspected.
		try {
			int processed = 0;
			for (StarSystemAPI ss
					: Global.getSector().getStarSystems()) {
				for (SectorEntityToken e : ss.getAllEntities()) {
					if (e == null || e.getMemoryWithoutUpdate() == null) continue;
					Object kindVal = e.getMemoryWithoutUpdate().get("$asihn_mega_kind");
					if (kindVal == null) continue;
					asihn_MegastructureSpec spec = asihn_MegastructureLoader.get(String.valueOf(kindVal));
					if (spec == null) continue;
					asihn_MegastructureEffects.applyEntityEffects(spec, e);
					processed++;
				}
			}
			Global.getLogger(asihnModPlugin.class).info(
					"巨构实体效果迁移：检查了 " + processed + " 座");
		} catch (Throwable t) {
			Global.getLogger(asihnModPlugin.class).warn(
					"巨构实体效果迁移失败（不影响游戏）", t);
		}
	}

	/**
	 * 读档时为带 $asihn_station_market 标记的站市场补回仓库子市场并重新调用 unlockStorage。
	 * 所有步骤 try-catch 包裹，绝不影响游戏。
	 */
	private static void restoreStationStorage() {
		// The storage submarket is added only when absent, but unlockStorage is called on every
		// flagged market, so restored counts markets that already had storage too.
		try {
			int restored = 0;
			for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
				if (market == null) continue;
				if (!market.getMemoryWithoutUpdate().getBoolean("$asihn_station_market")) continue;
				if (market.getSubmarket("storage") == null) {
					market.addSubmarket("storage");
				}
				asihn_Megastructure.unlockStorage(market);
				restored++;
			}
			Global.getLogger(asihnModPlugin.class).info(
					"站市场仓库重新解锁：处理了 " + restored + " 座");
		} catch (Throwable t) {
			Global.getLogger(asihnModPlugin.class).warn(
					"站市场仓库重新解锁失败（不影响游戏）", t);
		}
	}

	/**
	 * 依据设置，同步所有站市场的「拥挤居住区」condition（启用则添加，关闭则移除）。
	 * 所有步骤 try-catch 包裹，绝不影响游戏。
	 */
	private static void syncCrampedQuarters() {
		try {
			// The setting is read once, and each station market is moved toward it. For example,
			// with the setting off and three stations, two of which carry the condition, those two
			// lose it, changed becomes 2 and the third is left alone; with no changes nothing is
			// logged.
			boolean enabled = asihn_Settings.crampedQuartersEnabled();
			int changed = 0;
			for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
				if (m == null) continue;
				if (!m.getMemoryWithoutUpdate().getBoolean("$asihn_station_market")) continue;
				boolean hasCond = m.hasCondition("asihn_cramped_quarters");
				if (enabled && !hasCond) {
					m.addCondition("asihn_cramped_quarters");
					changed++;
				} else if (!enabled && hasCond) {
					m.removeCondition("asihn_cramped_quarters");
					changed++;
				}
			}
			if (changed > 0) {
				Global.getLogger(asihnModPlugin.class).info(
						"【拥挤居住区】设置同步：调整了 " + changed
								+ " 座站（当前设置=" + enabled + "）");
			}
		} catch (Throwable t) {
			Global.getLogger(asihnModPlugin.class).warn(
					"同步【拥挤居住区】失败（不影响游戏）", t);
		}
	}
}
