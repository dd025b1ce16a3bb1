/* Stand-in: a campaign plugin that picks nothing. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.PluginPick;

/**
 * Only two of the game's pick methods.
 */
public class BaseCampaignPlugin implements CampaignPlugin {
    public String getId() { return null; }
    public boolean isTransient() { return true; }
    public PluginPick<AICoreOfficerPlugin> pickAICoreOfficerPlugin(String commodityId) { return null; }
    public PluginPick<AICoreAdminPlugin> pickAICoreAdminPlugin(String commodityId) { return null; }
}
