/* Stand-in game: a button the console can press by its data. */
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.PositionAPI;

public class Button implements ButtonAPI {
    private final String text;
    private final Object data;
    private final Panel owner;
    private final Position pos;
    private boolean enabled = true;
    private boolean checked;

    public Button(String text, Object data, Panel owner, float w, float h) {
        this.text = text;
        this.data = data;
        this.owner = owner;
        this.pos = new Position(w, h);
    }

    public Object getCustomData() { return data; }
    public String getText() { return text; }
    public Panel getOwner() { return owner; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public PositionAPI getPosition() { return pos; }
    /**
     * Opacity is ignored here, while the game fades the button by it.
     */
    public void setOpacity(float opacity) { }
}
