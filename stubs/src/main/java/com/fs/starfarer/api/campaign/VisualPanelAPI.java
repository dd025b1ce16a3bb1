/* Stand-in: the dialog's picture area. */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;

public interface VisualPanelAPI {
    void showPersonInfo(PersonAPI person);
    void showPersonInfo(PersonAPI person, boolean minimalMode, boolean withRelBar);
    CustomPanelAPI showCustomPanel(float width, float height, CustomUIPanelPlugin plugin);
    void showLoot(String title, CargoAPI loot, boolean generatePickupMessage, CoreInteractionListener listener);
}
