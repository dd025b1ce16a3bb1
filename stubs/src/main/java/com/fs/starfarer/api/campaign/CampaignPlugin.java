/* Stand-in: a campaign plugin the host asks for AI core officer and admin plugins. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.PluginPick;

public interface CampaignPlugin {
    enum PickPriority { LOWEST, CORE_GENERAL, MOD_GENERAL, CORE_SPECIFIC, MOD_SPECIFIC, HIGHEST }

    String getId();
    boolean isTransient();
    PluginPick<AICoreOfficerPlugin> pickAICoreOfficerPlugin(String commodityId);
    PluginPick<AICoreAdminPlugin> pickAICoreAdminPlugin(String commodityId);
}
