/* Stand-in: the behaviour of a submarket (storage, local resources). */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public interface SubmarketPlugin {
    SubmarketAPI getSubmarket();
    CargoAPI getCargo();
}
