/*
 * Collects the latest AI training result per colony into one permanent intel entry. record() gets
 * the entry through ensure(), which adds it silently when absent, and stores a Record under the
 * caller's key, replacing any earlier one. The list row shows a count and the newest age; both
 * description views render one line per record. migrateOnce() uses a sector memory flag so that
 * removing older per-event entries named with the TITLE prefix runs at most once per save.
 */
package data.scripts.megastructure;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//展示殖民地 AI 训练结果的常驻情报

public class asihn_TrainingIntel extends BaseIntelPlugin {

    //标题(列表/大面板标题栏使用,也用于匹配旧版单条情报的名称前缀)
    private static final String TITLE = "AI 训练";

    //单殖民地一条训练记录
    public static final class Record implements Serializable {
        public String systemName = "未知星系";	//所在星系名
        public String marketName = "未知殖民地";
        public String result = "未产出核心";		//产出核描述;空串=未产出
        public String destName = "巨构仓库";			//存入的仓库名
        /**
         * Values of 0 or below are shown as 时间未知 by ageText.
         */
        public long timestamp = 0L;
    }

    //按记录键覆盖,每键一条
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<>();

    public static asihn_TrainingIntel getInstance() {
        // Returns null when no sector exists, and also when no entry has been added yet.
        if (Global.getSector() == null) return null;
        return (asihn_TrainingIntel) Global.getSector().getIntelManager()
                .getFirstIntel(asihn_TrainingIntel.class);
    }

    //确保常驻条目存在
    public static asihn_TrainingIntel ensure() {
        try {
            IntelManagerAPI im = Global.getSector().getIntelManager();
            asihn_TrainingIntel e = getInstance();
            if (e != null) return e;
            e = new asihn_TrainingIntel();
            // forceNoMessage is true, so creating the entry shows no notification.
            im.addIntel(e, true);
            return e;
        } catch (Throwable t) {
            Global.getLogger(asihn_TrainingIntel.class).warn("AI 训练常驻条目挂载失败", t);
            return null;
        }
    }

    private static final String MEM_MIGRATED = "$asihn_training_migrated";

    //一次性迁移:首次执行清理旧版 AI 训练单条情报
    public static void migrateOnce() {
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null || sector.getMemoryWithoutUpdate() == null) return;
            MemoryAPI mem = sector.getMemoryWithoutUpdate();
            if (Boolean.TRUE.equals(mem.getBoolean(MEM_MIGRATED))) return;
            // The flag is set before the purge runs, so the purge is not attempted again on later
            // calls even if it failed.
            mem.set(MEM_MIGRATED, true);
            purgeOldEntries(sector.getIntelManager());
        } catch (Throwable t) {
            Global.getLogger(asihn_TrainingIntel.class).warn("AI 训练旧条目迁移失败", t);
        }
    }

    //清理旧版单条情报:按 name 前缀"AI 训练"且是 asihn_MessageDetailIntel 匹配。
    private static void purgeOldEntries(IntelManagerAPI im) {
        try {
            List<IntelInfoPlugin> all = im.getIntel(asihn_MessageDetailIntel.class);
            if (all == null || all.isEmpty()) return;
            int removed = 0;
            //迭代副本,避免 removeIntel 就地修改原 List 引发并发修改
            for (IntelInfoPlugin p : new ArrayList<>(all)) {
                if (!(p instanceof asihn_MessageDetailIntel)) continue;
                String name = ((asihn_MessageDetailIntel) p).getName();
                // Only entries whose name begins with TITLE are removed; other
                // asihn_MessageDetailIntel entries stay.
                if (name == null || !name.startsWith(TITLE)) continue;
                im.removeIntel(p);
                removed++;
            }
            if (removed > 0) {
                Global.getLogger(asihn_TrainingIntel.class).info(
                        "AI 训练：已清理旧版单条详情 " + removed + " 条，改由常驻条目汇总");
            }
        } catch (Throwable t) {
            Global.getLogger(asihn_TrainingIntel.class).warn("清理旧 AI 训练条目失败", t);
        }
    }

    //记录一次训练结果,覆盖该键下的旧条目
    public static void record(String key, String systemName, String marketName,
                              String producedCore, String destName, long timestamp) {
        try {
            asihn_TrainingIntel e = ensure();		//保证常驻条目存在
            if (e == null) return;		//条目不可用时静默跳过
            Record r = new Record();
            r.systemName = systemName == null ? "未知星系" : systemName;
            r.marketName = marketName == null ? "未知殖民地" : marketName;
            r.result = (producedCore == null) ? "未产出核心" : producedCore;		//空串在显示时视为未产出
            r.destName = destName == null ? "巨构仓库" : destName;
            r.timestamp = timestamp;
            // A null key maps to the empty string, so all null-key records share one slot and
            // overwrite each other.
            e.records.put(key == null ? "" : key, r);
        } catch (Throwable t) {
            Global.getLogger(asihn_TrainingIntel.class).warn("AI 训练记录失败", t);
        }
    }

    @Override
    public String getIcon() {
        return asihn_MessageIntel.resolveSprite("asihn_msg_omega");
    }

    @Override
    public String getName() {
        return TITLE;
    }

    @Override
    public String getSmallDescriptionTitle() {
        return TITLE;
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        //归入"地貌改造"
        tags.add("地貌改造");
        return tags;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        // The title is drawn in the asihn_MessageIntel.TITLE_AI colour.
        info.addPara(TITLE, asihn_MessageIntel.TITLE_AI, 0f);
        //列表条目摘要:共N个殖民地 / 最近X
        String summary = summaryLine();
        if (summary != null) info.addPara(summary, 2f);
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        addBody(info);
    }

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        // The element is created with a scroller, so long record lists fit within the panel
        // height.
        TooltipMakerAPI info = panel.createUIElement(width, height, true);
        info.addSectionHeading(TITLE, Alignment.MID, 0f);
        addBody(info);
        panel.addUIElement(info).inTL(0f, 0f);
    }

    //条目列表摘要行(无记录→null)
    private String summaryLine() {
        if (records.isEmpty()) return null;
        long newest = Long.MIN_VALUE;
        for (Record r : records.values()) {
            // Keeps the largest timestamp. With three records, the newest two days old, the line
            // reads 共 3 个殖民地，最近 2 天前.
            if (r.timestamp > newest) newest = r.timestamp;
        }
        String recv = (newest == Long.MIN_VALUE) ? "暂无" : ageText(newest);
        return "共 " + records.size() + " 个殖民地" + "，最近 " + recv;
    }

    //正文:每殖民地一行结果,按记录顺序
    private void addBody(TooltipMakerAPI info) {
        info.addPara("每个殖民地只显示最近一次训练结果。", 10f);
        if (records.isEmpty()) {
            info.addPara("尚未进行过训练。", 6f);
            return;
        }
        for (Map.Entry<String, Record> en : records.entrySet()) {
            Record r = en.getValue();
            if (r == null) continue;
            //短结果行:你位于 [星系] 星系的 [殖民地] 生产了 [产出核]，已存入 [仓库]。(时间)
            StringBuilder sb = new StringBuilder(96);
            sb.append("你位于 ").append(r.systemName).append(" 星系的 ")
                    .append(r.marketName);
            // null, empty and the default placeholder text all produce the no-core sentence; any
            // other text is shown as a produced core, followed by the storage name.
            if (r.result == null || r.result.isEmpty() || "未产出核心".equals(r.result)) {
                sb.append(" 本月未产出核心。");
            } else {
                sb.append(" 生产了 ").append(r.result)
                        .append("，已存入 ").append(r.destName).append("。");
            }
            sb.append("（").append(ageText(r.timestamp)).append("）");
            info.addPara(sb.toString(), 6f);
        }
    }

    //时间戳→距今天数文案
    private static String ageText(long ts) {
        try {
            if (ts <= 0) return "时间未知";
            float days = Global.getSector().getClock().getElapsedDaysSince(ts);
            // Whole days are truncated: 2.9 elapsed days shows 2 天前, and anything under one day
            // shows 今天.
            if (days < 1f) return "今天";
            int d = (int) days;
            return d + " 天前";
        } catch (Throwable t) {
            return "时间未知";
        }
    }

    @Override
    public boolean shouldRemoveIntel() {
        return false;   //永不自动移除
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public String getSortString() {
        return TITLE;
    }
}
