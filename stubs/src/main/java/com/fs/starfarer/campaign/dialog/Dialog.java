/*
 * Stand-in game: an open interaction dialog: the text it printed, its options and sliders, its
 * plugin, and the custom production picker while one is open (hulls on offer, an order, its cost). The console reads and picks from it; a dismissed dialog is gone.
 */
package com.fs.starfarer.campaign.dialog;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CoreInteractionListener;
import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.FactionProductionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.ValueDisplayMode;
import com.fs.starfarer.campaign.ui.Label;
import com.fs.starfarer.campaign.ui.Panel;
import com.fs.starfarer.campaign.ui.Tooltip;
import com.fs.starfarer.loading.Settings;
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dialog implements InteractionDialogAPI {
    /** One option or slider on the panel. */
    public static class Option {
        public String text;
        public final Object data;
        public boolean enabled = true;
        public String tooltip;
        public boolean selector;
        public float min, max, value;
        OptionPanelAPI.OptionTooltipCreator appender;

        Option(String text, Object data) {
            this.text = text;
            this.data = data;
        }

        /** The hover text: the option's own, then what its appender writes now, as when the player hovers. */
        public String tooltip() {
            if (appender == null) return tooltip;
            Tooltip t = new Tooltip(300f);
            appender.createTooltip(t, tooltip != null);
            return (tooltip == null ? "" : tooltip + " ") + t.text().trim().replace('\n', ' ');
        }
    }

    private InteractionDialogPlugin plugin;
    private final SectorEntityToken target;
    private final List<String> text = new ArrayList<>();
    private final List<Option> options = new ArrayList<>();
    private final List<OptionPanelAPI.OptionTooltipCreator> tooltipAppenders = new ArrayList<>();
    private Object escapeData;
    private boolean dismissed;
    private boolean visualShown = true;
    private PersonAPI shownPerson;
    private Panel shownPanel;
    private CargoAPI loot;
    private CoreInteractionListener lootListener;
    private CustomProductionPickerDelegate picker;

    public Dialog(InteractionDialogPlugin plugin, SectorEntityToken target) {
        this.plugin = plugin;
        this.target = target;
    }

    public void open() { plugin.init(this); }
    public boolean isDismissed() { return dismissed; }
    public List<String> takeText() { List<String> out = new ArrayList<>(text); text.clear(); return out; }
    public List<Option> getOptions() { return options; }
    public Object getEscapeData() { return escapeData; }
    public PersonAPI getShownPerson() { return shownPerson; }
    public Panel getShownPanel() { return shownPanel; }
    public CargoAPI getLoot() { return loot; }
    public CustomProductionPickerDelegate getPicker() { return picker; }

    public SectorEntityToken getInteractionTarget() { return target; }
    public InteractionDialogPlugin getPlugin() { return plugin; }
    public void setPlugin(InteractionDialogPlugin plugin) { this.plugin = plugin; }
    public TextPanelAPI getTextPanel() { return textPanel; }
    public OptionPanelAPI getOptionPanel() { return optionPanel; }
    public VisualPanelAPI getVisualPanel() { return visualPanel; }
    /**
     * Option colours are ignored here, while the game tints the option. The colour arguments of
     * addPara and addOption are likewise dropped.
     */
    public void setOptionColor(Object optionData, Color color) { }
    public void setOptionOnEscape(String text, Object optionData) { escapeData = optionData; }
    public void dismiss() { dismissed = true; }
    public void showVisualPanel() { visualShown = true; }
    public void hideVisualPanel() { visualShown = false; }
    /**
     * The battle is resolved at once inside this call, and backFromEngagement runs before
     * startBattle returns. The game instead opens the combat screen and reports back only after
     * the fight.
     */
    public void startBattle(BattleCreationContext context) { Battle.fight(this, context); }
    public void showCustomProductionPicker(CustomProductionPickerDelegate delegate) {
        picker = delegate;
        order.clear();
        StringBuilder sb = new StringBuilder("[定制生产：上限 " + Math.round(delegate.getMaximumValue()) + "；可选船体");
        for (String h : pickerHulls()) sb.append(' ').append(h).append('(').append(hullCost(h)).append(')');
        text.add(sb.append("]").toString());
    }

    // ----- the custom production picker: hulls on offer (none named: the player's own blueprints), an order, its cost -----

    private final Map<String, Integer> order = new LinkedHashMap<>();

    public Set<String> pickerHulls() {
        Set<String> hulls = picker.getAvailableShipHulls();
        return hulls != null ? hulls : Global.getSector().getPlayerFaction().getKnownShips();
    }

    public int hullCost(String hullId) {
        ShipHullSpecAPI h = ((Settings) Global.getSettings()).getHullSpec(hullId);
        return h == null ? 0 : Math.round(h.getBaseValue() * picker.getCostMult());
    }

    public int orderCost() {
        int sum = 0;
        for (Map.Entry<String, Integer> e : order.entrySet()) sum += hullCost(e.getKey()) * e.getValue();
        return sum;
    }

    public Map<String, Integer> getOrder() { return order; }

    /** Adds hulls to the order; refuses a hull not on offer or an order over the picker's maximum. */
    public String addToOrder(String hullId, int count) {
        if (!pickerHulls().contains(hullId)) return "不在可选船体里：" + hullId;
        if (orderCost() + hullCost(hullId) * count > picker.getMaximumValue()) return "超出上限 " + Math.round(picker.getMaximumValue());
        order.merge(hullId, count, Integer::sum);
        return null;
    }

    /** Confirms (or, with confirm false, cancels) the order: the picker closes and its caller gets the order. */
    public void closePicker(boolean confirm) {
        CustomProductionPickerDelegate p = picker;
        int cost = orderCost();
        picker = null;
        if (!confirm) return;
        List<FactionProductionAPI.ItemInProductionAPI> items = new ArrayList<>();
        for (Map.Entry<String, Integer> e : order.entrySet()) {
            items.add(new FactionProductionAPI.ItemInProductionAPI() {
                public FactionProductionAPI.ProductionItemType getType() { return FactionProductionAPI.ProductionItemType.SHIP; }
                public String getSpecId() { return e.getKey(); }
                public int getQuantity() { return e.getValue(); }
            });
        }
        p.notifyProductionSelected(new FactionProductionAPI() {
            private com.fs.starfarer.api.campaign.econ.MarketAPI gathering;
            public List<ItemInProductionAPI> getCurrent() { return items; }
            public int getTotalCurrentCost() { return cost; }
            public int getAccruedProduction() { return cost; }
            public com.fs.starfarer.api.campaign.econ.MarketAPI getGatheringPoint() { return gathering; }
            public void setGatheringPoint(com.fs.starfarer.api.campaign.econ.MarketAPI market) { gathering = market; }
        });
    }

    /** The player picks an option (its data). */
    public void pick(Option o) {
        if (o.selector) return;
        plugin.optionSelected(o.text, o.data);
    }

    /** The loot screen closes: what is left in it goes to the player. */
    public void takeLoot() {
        if (loot == null) return;
        Global.getSector().getPlayerFleet().getCargo().addAll(loot);
        CargoAPI l = loot;
        loot = null;
        if (lootListener != null) lootListener.coreUIDismissed();
    }

    public void advance(float amount) {
        if (!dismissed) plugin.advance(amount);
        if (shownPanel != null) shownPanel.advance(amount);
    }

    private Option find(Object data) {
        for (Option o : options) if (o.data == data || (o.data != null && o.data.equals(data))) return o;
        return null;
    }

    private final TextPanelAPI textPanel = new TextPanelAPI() {
        private LabelAPI add(String s) { text.add(s); return new Label(s); }
        public LabelAPI addPara(String t) { return add(t); }
        public LabelAPI addPara(String t, Color color) { return add(t); }
        public LabelAPI addPara(String format, Color color, float pad) { return add(Label.format(format)); }
        public LabelAPI addPara(String t, float pad) { return add(Label.format(t)); }
        public LabelAPI addPara(String format, float pad, Color hl, String... highlights) { return add(Label.format(format, highlights)); }
        public void addImage(String spriteName) { add("[图像 " + spriteName + "]"); }
    };

    private final OptionPanelAPI optionPanel = new OptionPanelAPI() {
        public void addOption(String t, Object data) { options.add(new Option(t, data)); }
        public void addOption(String t, Object data, String tooltip) { Option o = new Option(t, data); o.tooltip = tooltip; options.add(o); }
        public void addOption(String t, Object data, Color color, String tooltip) { addOption(t, data, tooltip); }
        public void clearOptions() { options.clear(); tooltipAppenders.clear(); escapeData = null; }
        public boolean hasOption(Object data) { return find(data) != null && !find(data).selector; }
        public void removeOption(Object data) { options.remove(find(data)); }
        public void setEnabled(Object data, boolean enabled) { Option o = find(data); if (o != null) o.enabled = enabled; }
        public void setOptionText(String t, Object data) { Option o = find(data); if (o != null) o.text = t; }
        public void addOptionTooltipAppender(Object data, OptionTooltipCreator creator) {
            Option o = find(data);
            if (o != null) o.appender = creator;
        }
        // The width, height and value display mode are ignored, so a selector keeps only its
        // range, value and tooltip. The game uses them to size the slider and format its value.
        public void addSelector(String t, Object data, Color color, float width, float height, float min, float max, ValueDisplayMode mode, String tooltip) {
            Option o = new Option(t, data);
            o.selector = true;
            o.min = min;
            o.max = max;
            o.value = min;
            o.tooltip = tooltip;
            options.add(o);
        }
        public boolean hasSelector(Object data) { Option o = find(data); return o != null && o.selector; }
        public float getSelectorValue(Object data) { Option o = find(data); return o == null ? 0f : o.value; }
        public void setSelectorValue(Object data, float value) {
            Option o = find(data);
            if (o != null) o.value = Math.max(o.min, Math.min(o.max, value));
        }
    };

    private final VisualPanelAPI visualPanel = new VisualPanelAPI() {
        public void showPersonInfo(PersonAPI person) { shownPerson = person; shownPanel = null; }
        // The minimal mode and relationship bar flags are ignored, while the game uses them to
        // change how the person panel is drawn.
        public void showPersonInfo(PersonAPI person, boolean minimalMode, boolean withRelBar) { showPersonInfo(person); }
        public CustomPanelAPI showCustomPanel(float width, float height, CustomUIPanelPlugin p) {
            shownPanel = new Panel(width, height, p);
            shownPerson = null;
            return shownPanel;
        }
        public void showLoot(String title, CargoAPI cargo, boolean generatePickupMessage, CoreInteractionListener listener) {
            loot = cargo;
            lootListener = listener;
            text.add("[" + title + "] " + cargo.getStacksCopy());
        }
    };
}
