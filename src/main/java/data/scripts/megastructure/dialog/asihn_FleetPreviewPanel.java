/*
 * The custom panel the shunt dialog shows its fleet preview and Omega card in. The dialog fills
 * the panel with its own text and ship list; this plugin only keeps the panel's place.
 */
package data.scripts.megastructure.dialog;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.PositionAPI;

import java.util.List;

/** 分流器对话的编成预览面板 */
public class asihn_FleetPreviewPanel implements CustomUIPanelPlugin {

    private PositionAPI position;

    @Override public void positionChanged(PositionAPI position) { this.position = position; }
    @Override public void renderBelow(float alphaMult) { }
    @Override public void render(float alphaMult) { }
    @Override public void advance(float amount) { }
    @Override public void processInput(List<InputEventAPI> events) { }
    @Override public void buttonPressed(Object buttonId) { }
}
