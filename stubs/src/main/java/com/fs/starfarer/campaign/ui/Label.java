/* Stand-in game: a line of text; the console prints it. */
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import java.awt.Color;

public class Label implements LabelAPI {
    private String text;
    private final Position pos = new Position(0f, 20f);

    public Label(String text) { this.text = text; }

    public String getText() { return text; }
    /**
     * Colour and alignment are dropped here, unlike the game's labels, which show them.
     */
    public void setColor(Color color) { }
    public void setAlignment(Alignment align) { }
    public PositionAPI getPosition() { return pos; }
    public void setOpacity(float opacity) { }

    /** "%s" takes the next highlight and "%%" is a percent sign, as in the game's paragraphs. */
    public static String format(String format, String... highlights) {
        if (format == null) return "";
        StringBuilder sb = new StringBuilder();
        int h = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char n = format.charAt(i + 1);
                if (n == 's') { sb.append(highlights != null && h < highlights.length ? highlights[h++] : ""); i++; continue; }
                if (n == '%') { sb.append('%'); i++; continue; }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
