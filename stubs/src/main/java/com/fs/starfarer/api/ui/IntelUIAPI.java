/* Stand-in: the intel screen, as intel plugins ask it to redraw. */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;

public interface IntelUIAPI {
    void recreateIntelUI();
    void updateUIForItem(IntelInfoPlugin intel);
}
