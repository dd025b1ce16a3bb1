/* Stand-in game: a column of paragraphs, headings, images, buttons and custom panels, kept as text. */
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Tooltip implements TooltipMakerAPI {
    private final List<Object> items = new ArrayList<>();
    private final Position pos;
    private Panel owner;
    private UIComponentAPI prev;
    private float height;

    public Tooltip(float width) { pos = new Position(width, 0f); }

    public void setOwner(Panel owner) { this.owner = owner; }
    public Panel getOwner() { return owner; }
    public List<Object> getItems() { return items; }

    private LabelAPI add(String text, float pad) {
        Label l = new Label(text);
        items.add(l);
        prev = l;
        // Each text line counts as 20 units of height here. The game measures the laid-out text
        // instead.
        height += pad + 20f;
        return l;
    }

    public LabelAPI addPara(String text, float pad) { return add(Label.format(text), pad); }
    /**
     * The colour arguments of every addPara overload are ignored here. The game draws text and
     * highlights in those colours.
     */
    public LabelAPI addPara(String text, Color color, float pad) { return add(Label.format(text), pad); }
    public LabelAPI addPara(String format, float pad, Color hl, String... highlights) { return add(Label.format(format, highlights), pad); }
    public LabelAPI addPara(String format, float pad, Color color, Color hl, String... highlights) { return add(Label.format(format, highlights), pad); }
    public LabelAPI addPara(String format, float pad, Color[] hl, String... highlights) { return add(Label.format(format, highlights), pad); }
    public LabelAPI addSectionHeading(String text, Alignment align, float pad) { return add("== " + text + " ==", pad); }
    public LabelAPI addSectionHeading(String text, Color textColor, Color bgColor, Alignment align, float pad) { return add("== " + text + " ==", pad); }

    public ButtonAPI addButton(String text, Object data, float width, float height, float pad) {
        Button b = new Button(text, data, owner, width, height);
        items.add(b);
        prev = b;
        this.height += pad + height;
        return b;
    }

    public ButtonAPI addButton(String text, Object data, Color base, Color bg, Alignment align, CutStyle style, float width, float height, float pad) {
        return addButton(text, data, width, height, pad);
    }

    /**
     * A line of text takes the image's place here, while the game draws the sprite at the given
     * size.
     */
    public void addImage(String spriteName, float width, float height, float pad) { add("[图像 " + spriteName + "]", pad); }

    public UIComponentAPI addSpacer(float height) {
        Position p = new Position(pos.getWidth(), height);
        UIComponentAPI s = new UIComponentAPI() {
            public PositionAPI getPosition() { return p; }
            public void setOpacity(float opacity) { }
        };
        this.height += height;
        prev = s;
        return s;
    }

    public UIComponentAPI addCustom(UIComponentAPI component, float pad) {
        if (component instanceof Panel p && owner != null) p.adopt(owner);
        items.add(component);
        prev = component;
        height += pad + component.getPosition().getHeight();
        return component;
    }

    /** The tooltip of the last item is made at once and kept below it. */
    public void addTooltipToPrevious(TooltipCreator creator, TooltipLocation location) {
        Tooltip t = new Tooltip(creator.getTooltipWidth(null));
        t.setOwner(owner);
        creator.createTooltip(t, false, null);
        items.add(t);
    }

    public void addShipList(int columns, int rows, float iconSize, Color baseColor, List<FleetMemberAPI> ships, float pad) {
        // Columns, rows and icon size are ignored, and each member prints as one line. The game
        // shows a grid of ship icons.
        for (FleetMemberAPI m : ships) add("  " + m, 0f);
    }

    public float getHeightSoFar() { return height; }
    public void setForceProcessInput(boolean force) { }
    public PositionAPI getPosition() { return pos; }
    public void setOpacity(float opacity) { }

    /** Everything in this tooltip as printed lines; buttons show as [data] text. */
    public void render(StringBuilder sb, String indent, List<Button> buttons) {
        for (Object o : items) {
            if (o instanceof Label l) sb.append(indent).append(l.getText()).append('\n');
            else if (o instanceof Button b) {
                buttons.add(b);
                sb.append(indent).append('(').append(buttons.size()).append(") [").append(b.getText()).append("] ")
                        .append(b.isEnabled() ? "" : "(不可用) ").append(b.getCustomData()).append('\n');
            } else if (o instanceof Tooltip t) t.render(sb, indent + "  ", buttons);
            else if (o instanceof Panel p) p.render(sb, indent + "  ", buttons);
        }
    }

    public String text() {
        StringBuilder sb = new StringBuilder();
        render(sb, "", new ArrayList<>());
        return sb.toString();
    }
}
