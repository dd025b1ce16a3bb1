/* Stand-in game: a panel of tooltips and panels; a panel with a plugin gets its buttons' presses. */
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import java.util.ArrayList;
import java.util.List;

public class Panel implements CustomPanelAPI {
    private final CustomUIPanelPlugin plugin;
    private final Position pos;
    private final List<UIComponentAPI> children = new ArrayList<>();
    private IntelUIAPI intelUI;

    public Panel(float width, float height, CustomUIPanelPlugin plugin) {
        this.plugin = plugin;
        this.pos = new Position(width, height);
        if (plugin != null) plugin.positionChanged(pos);
    }

    public void setIntelUI(IntelUIAPI ui) { intelUI = ui; }
    void adopt(Panel parent) { if (intelUI == null) intelUI = parent.intelUI; }

    public CustomUIPanelPlugin getPlugin() { return plugin; }
    public IntelUIAPI getIntelUI() { return intelUI; }
    public PositionAPI getPosition() { return pos; }
    public void setOpacity(float opacity) { }

    /**
     * Height and the scroller flag are ignored here. In the game, withScroller gives the element a
     * scroll bar.
     */
    public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) {
        Tooltip t = new Tooltip(width);
        t.setOwner(this);
        return t;
    }

    public PositionAPI addUIElement(TooltipMakerAPI element) {
        ((Tooltip) element).setOwner(this);
        children.add(element);
        return element.getPosition();
    }

    public CustomPanelAPI createCustomPanel(float width, float height, CustomUIPanelPlugin plugin) {
        Panel p = new Panel(width, height, plugin);
        p.intelUI = intelUI;
        return p;
    }

    public PositionAPI addComponent(UIComponentAPI component) {
        if (component instanceof Panel p) p.adopt(this);
        children.add(component);
        return component.getPosition();
    }


    public void sendToBottom(UIComponentAPI component) {
        if (children.remove(component)) children.add(0, component);
    }


    public void render(StringBuilder sb, String indent, List<Button> buttons) {
        for (UIComponentAPI c : children) {
            if (c instanceof Tooltip t) t.render(sb, indent, buttons);
            else if (c instanceof Panel p) p.render(sb, indent, buttons);
        }
    }

    /** Plugins of this panel and those inside it get a frame (a pressed button may have changed them). */
    public void advance(float amount) {
        // Only advance reaches the plugin here. The game also calls its render, renderBelow and
        // processInput each frame.
        if (plugin != null) plugin.advance(amount);
        for (UIComponentAPI c : children) if (c instanceof Panel p) p.advance(amount);
    }
}
