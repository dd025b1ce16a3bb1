/*
 * Intel entry that shows a title in the list and the full body in its detail views. Its icon is
 * resolved through asihn_MessageIntel.resolveSprite. How long it stays depends on
 * asihn_Settings.messageRetainDays, counted from the first time shouldRemoveIntel sees no visible
 * timestamp.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.asihn_Settings;

import java.awt.Color;
import java.util.Set;

/**
 * 讯件情报条目：标题 + 整段正文。按设置的保留天数自动移除。
 */
public class asihn_MessageDetailIntel extends BaseIntelPlugin {

    private final String title;
    private final String body;
    private final String iconKey;
    private final Color color;

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        // This is the same tag string that asihn_MessageIntel adds, so both kinds of entry are
        // filed under one tag.
        tags.add("\u5730\u8c8c\u6539\u9020");
        return tags;
    }

    public asihn_MessageDetailIntel(String title, String body, String iconKey, Color color) {
        // Null text becomes empty, so addPara and the heading check never receive null.
        this.title = (title == null) ? "" : title;
        this.body = (body == null) ? "" : body;
        this.iconKey = iconKey;
        this.color = color;
        setImportant(false);
    }

    @Override
    public String getIcon() {
        return asihn_MessageIntel.resolveSprite(iconKey);
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        // A null color falls back to the settings color "textText".
        Color c = (color != null) ? color : Global.getSettings().getColor("textText");
        info.addPara(title, c, 0f);
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addPara(body, 10f);
    }

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        // 大详情页：标题栏 + 正文
        TooltipMakerAPI elem = panel.createUIElement(width, height, true);
        // An empty title gets no section heading; only the body is shown.
        if (title != null && !title.isEmpty()) {
            elem.addSectionHeading(title, Alignment.MID, 0f);
        }
        elem.addPara(body, 10f);
        panel.addUIElement(elem).inTL(0, 0);
    }

    @Override
    public boolean shouldRemoveIntel() {
        try {
            int days = asihn_Settings.messageRetainDays();
            if (days < 0) return false;  // <0 = 永久保留
            if (days == 0) return true;  // 0 = 立即移除
            com.fs.starfarer.api.campaign.CampaignClockAPI clock = Global.getSector().getClock();
            Long vis = getPlayerVisibleTimestamp();
            // The first check records the current time and keeps the entry. For example, with 7
            // days, later checks remove it once 7 or more days have passed since that stamp.
            if (vis == null) {
                setPlayerVisibleTimestamp(clock.getTimestamp()); // 首见记时
                return false;
            }
            return clock.getElapsedDaysSince(vis) >= days;
        } catch (Throwable t) {
            // Any failure, such as a missing clock or settings, keeps the entry.
            return false;
        }
    }
}
