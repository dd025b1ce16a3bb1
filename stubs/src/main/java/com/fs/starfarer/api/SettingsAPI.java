/* Stand-in for the game's settings: the mod's files, specs and sprite names. */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.econ.IndustrySpecAPI;
import com.fs.starfarer.api.characters.MarketConditionSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import java.awt.Color;
import java.io.IOException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares only the settings calls listed here, a small part of the game's SettingsAPI, so code
 * calling any other method will not compile against this stub.
 */
public interface SettingsAPI {
    JSONObject loadJSON(String path, String modId) throws IOException, JSONException;
    JSONObject getMergedJSON(String path) throws IOException, JSONException;
    JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String modId) throws IOException, JSONException;
    ModManagerAPI getModManager();
    String getSpriteName(String category, String id);
    SpriteAPI getSprite(String category, String id);
    CommoditySpecAPI getCommoditySpec(String id);
    IndustrySpecAPI getIndustrySpec(String id);
    MarketConditionSpecAPI getMarketConditionSpec(String id);
    Object getSpec(Class<?> c, String id, boolean nullOnMissing);
    boolean doesVariantExist(String variantId);
    ShipVariantAPI getVariant(String variantId);
    List<String> getAllVariantIds();
    List<WeaponSpecAPI> getAllWeaponSpecs();
    int getInt(String key);
    float getFloat(String key);
    Color getColor(String key);
    CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin);
}
