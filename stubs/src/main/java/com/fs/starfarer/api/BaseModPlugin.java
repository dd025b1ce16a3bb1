/* Stand-in for the game's mod plugin base: the host calls these at a new game and every load. */
package com.fs.starfarer.api;

public class BaseModPlugin {
    public void onNewGame() { }
    public void onGameLoad(boolean newGame) { }
}
