/* Stand-in: a button; the console presses it by its data. */
package com.fs.starfarer.api.ui;

public interface ButtonAPI extends UIComponentAPI {
    Object getCustomData();
    String getText();
    void setEnabled(boolean enabled);
    boolean isEnabled();
}
