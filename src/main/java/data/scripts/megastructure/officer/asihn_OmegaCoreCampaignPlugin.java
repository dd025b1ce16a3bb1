/*
 * Answers the engine's requests for AI core officer and administrator plugins, but only for the
 * commodity id equal to asihn_OmegaCoreOfficerPlugin.CORE_ID. For that id it returns a fresh
 * plugin instance at MOD_SPECIFIC priority. Any other id gets null, so other plugins decide. The
 * administrator plugin is offered only while asihn_MegaSkills reports asihn_mega_aicore as elite.
 */
package data.scripts.megastructure.officer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.AICoreAdminPlugin;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.BaseCampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignPlugin;

import data.scripts.megastructure.skills.asihn_MegaSkills;

/**
 * 把引擎对 Omega 子核心（asihn_omega_core）的军官/管理员插件请求
 * 交给本 mod 自己的插件处理。
 */
public class asihn_OmegaCoreCampaignPlugin extends BaseCampaignPlugin {

    public static final String PLUGIN_ID = "asihn_omega_core_plugin";

    @Override
    public String getId() { return PLUGIN_ID; }

    @Override
    public boolean isTransient() { return true; }

    /**
     * The match is exact and case-sensitive. A null coreId gives false rather than throwing,
     * because equals is called on the constant.
     */
    private static boolean mine(String coreId) {
        return asihn_OmegaCoreOfficerPlugin.CORE_ID.equals(coreId);
    }

    /**
     * Omega 子核心的军官插件。
     */
    @Override
    public PluginPick<AICoreOfficerPlugin> pickAICoreOfficerPlugin(String commodityId) {
        if (!mine(commodityId)) return null;
        // Logging is wrapped so that a logger failure cannot stop the pick from being returned.
        try { Global.getLogger(asihn_OmegaCoreCampaignPlugin.class)
                    .info("引擎询问核心军官插件，已提供：" + commodityId); } catch (Throwable ignored) {}
        return new PluginPick<AICoreOfficerPlugin>(
                new asihn_OmegaCoreOfficerPlugin(),
                CampaignPlugin.PickPriority.MOD_SPECIFIC);
    }

    /**
     * Omega 子核心的管理员插件：仅当 asihn_mega_aicore 达到精英时才提供。
     */
    @Override
    public PluginPick<AICoreAdminPlugin> pickAICoreAdminPlugin(String commodityId) {
        if (!mine(commodityId)) return null;
        // The skill is checked on every request, so the admin plugin appears or disappears as the
        // elite state changes. The officer plugin has no such gate.
        if (!asihn_MegaSkills.elite("asihn_mega_aicore")) return null;
        try { Global.getLogger(asihn_OmegaCoreCampaignPlugin.class)
                    .info("引擎询问核心管理员插件，已提供：" + commodityId); } catch (Throwable ignored) {}
        return new PluginPick<AICoreAdminPlugin>(
                new asihn_OmegaCoreAdminPlugin(),
                CampaignPlugin.PickPriority.MOD_SPECIFIC);
    }
}
