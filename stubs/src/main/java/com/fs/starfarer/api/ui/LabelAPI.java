/* Stand-in: a line of text. */
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface LabelAPI extends UIComponentAPI {
    String getText();
    void setColor(Color color);
    void setAlignment(Alignment align);
}
