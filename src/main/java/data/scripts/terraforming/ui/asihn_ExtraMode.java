/*
 * Declares a UI mode's contract: a name, begin and leave calls, rendering into a rectangle with
 * alpha, advancing, pausing, a panel-gone notice and button-id handling.
 */
package data.scripts.terraforming.ui;

public interface asihn_ExtraMode {
    public String getModeName();

    public void begin(boolean fresh);

    public void leave();

    public void render(float x, float y, float width, float height, float alphaMult);

    public void advance(float amount);

    public void setPaused(boolean paused);

    public boolean isPaused();

    public void onPanelGone();

    public boolean handleButton(String buttonId);
}
