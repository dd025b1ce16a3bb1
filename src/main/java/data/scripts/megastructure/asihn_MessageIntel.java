/*
 * MessageIntel subclass for the mod's notices, plus static tables that map icon keys to sprite
 * paths and title colors. The constructor resolves its icon key to a sprite path once. titleColor
 * chooses a color from the title's wording first and falls back to the icon key. resolveSprite is
 * shared with asihn_MessageDetailIntel.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.intel.MessageIntel;
import com.fs.starfarer.api.ui.SectorMapAPI;

import java.awt.Color;
import java.util.Set;

/**
 * 讯件 IntelPlugin：带图标键与标题色的 MessageIntel。
 * 图标键经 {@link #resolveSprite} 解析为 sprite 路径，未登记时回落到 hostilities 图标。
 */
public class asihn_MessageIntel extends MessageIntel {

    // ===== 图标键 =====
    /** 地貌改造 */
    public static final String ICON_TERRAFORM = "asihn_msg_terraform";
    /** 巨构 */
    public static final String ICON_MEGA = "asihn_msg_mega";
    /** 空间站 */
    public static final String ICON_STATION = "asihn_msg_station";
    /** 稳定点设施 */
    public static final String ICON_FACILITY = "asihn_msg_facility";
    /** 参观舰队 */
    public static final String ICON_ART = "asihn_msg_art";
    /**
     * titleColorFor gives this key the same color as ICON_DOMAIN.
     */
    public static final String ICON_EXPOSURE = "asihn_exposure_eye";
    /** AI 相关 */
    public static final String ICON_OMEGA = "asihn_msg_omega";
    /** 受阻 */
    public static final String ICON_BAD = "hostilities";
    /** 星域反应 */
    public static final String ICON_DOMAIN = "asihn_msg_domain";
    /** 与 ICON_MEGA 同图 */
    public static final String ICON_GOOD = "asihn_msg_mega";

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        // This tag string matches the one in asihn_MessageDetailIntel.
        tags.add("\u5730\u8c8c\u6539\u9020");
        return tags;
    }

    // ===== 标题识别色 =====
    /** AI 相关 */
    public static final Color TITLE_AI = new Color(0x66, 0xC8, 0xFF);
    /** 地貌改造 */
    public static final Color TITLE_TERRAFORM = new Color(0xCC, 0x99, 0x33);
    /** 空间站 */
    public static final Color TITLE_STATION = new Color(0x96, 0xBE, 0xEB);
    /** 稳定点设施 */
    public static final Color TITLE_FACILITY = new Color(0xB4, 0xDC, 0xEB);
    /** 参观舰队 */
    public static final Color TITLE_ART = new Color(0xD7, 0xAF, 0xEB);
    /** 巨构 */
    public static final Color TITLE_MEGA = new Color(0xE1, 0xC8, 0x8C);
    /** 星域反应 */
    public static final Color TITLE_DOMAIN = new Color(0xEB, 0x91, 0x78);
    /** 受阻 */
    public static final Color TITLE_BAD = new Color(0xEB, 0x5A, 0x50);

    /** 按图标键取标题色；未知键返回 null */
    public static Color titleColorFor(String iconKey) {
        if (iconKey == null) return null;
        // These literals repeat the ICON_* constant values. If a constant's value changes without
        // a matching change here, that key's color becomes null.
        if ("asihn_msg_omega".equals(iconKey)) return TITLE_AI;
        if ("asihn_msg_terraform".equals(iconKey)) return TITLE_TERRAFORM;
        if ("asihn_msg_station".equals(iconKey)) return TITLE_STATION;
        if ("asihn_msg_facility".equals(iconKey)) return TITLE_FACILITY;
        if ("asihn_msg_art".equals(iconKey)) return TITLE_ART;
        if ("hostilities".equals(iconKey)) return TITLE_BAD;
        if ("asihn_exposure_eye".equals(iconKey)) return TITLE_DOMAIN;
        if ("asihn_msg_domain".equals(iconKey)) return TITLE_DOMAIN;
        if ("asihn_msg_mega".equals(iconKey)) return TITLE_MEGA;
        return null;
    }

    /**
     * 先按标题前后缀取色，标题无匹配时再按图标键 {@link #titleColorFor} 取色。
     */
    public static Color titleColor(String title, String iconKey) {
        if (title != null) {
            // Check order decides overlaps. A title with the station prefix and the blocked suffix
            // gets TITLE_STATION, but one with the facility prefix and the blocked suffix gets
            // TITLE_BAD, because the suffix test sits between those two prefix tests.
            if (title.startsWith("AI 训练")) return TITLE_AI;
            if (title.startsWith("星域反应")) return TITLE_DOMAIN;
            if (title.startsWith("地貌改造")) return TITLE_TERRAFORM;
            if (title.startsWith("空间站")) return TITLE_STATION;
            if (title.endsWith("受阻")) return TITLE_BAD;
            if (title.startsWith("稳定点设施")) return TITLE_FACILITY;
            if (title.startsWith("参观舰队")) return TITLE_ART;
        }
        return titleColorFor(iconKey);
    }

    public asihn_MessageIntel(String text, String icon, Color titleColor) {
        // Null text becomes empty; titleColor may be null, for example when titleColor() found no
        // match.
        super(text == null ? "" : text, titleColor);
        setIcon(resolve(icon));
    }

    /**
     * 把图标键解析成 sprite 路径：先查 {@code asihn_msg} 类别，再查 {@code intel} 类别，
     * 最后回落到 intel/hostilities。出错返回 null。公开让详情页同用。
     */
    public static String resolveSprite(String key) {
        // A null key is treated as ICON_MEGA.
        String k = (key == null) ? ICON_MEGA : key;
        try {
            // mod 专属类别
            String s = Global.getSettings().getSpriteName("asihn_msg", k);
            if (s != null) return s;
            // 原版 intel 类别
            s = Global.getSettings().getSpriteName("intel", k);
            if (s != null) return s;
            // 兜底：hostilities
            s = Global.getSettings().getSpriteName("intel", "hostilities");
            return (s != null) ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Delegates to resolveSprite, so the constructor's lookup and the detail page's lookup resolve
     * a key the same way.
     */
    private static String resolve(String key) {
        return resolveSprite(key);
    }
}
