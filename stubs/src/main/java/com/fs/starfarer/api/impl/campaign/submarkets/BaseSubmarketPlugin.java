/* Stand-in: a submarket's behaviour: its cargo. */
package com.fs.starfarer.api.impl.campaign.submarkets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public class BaseSubmarketPlugin implements SubmarketPlugin {
    protected SubmarketAPI submarket;
    protected CargoAPI cargo;

    public void init(SubmarketAPI submarket) {
        this.submarket = submarket;
        this.cargo = Global.getFactory().createCargo(true);
    }

    public SubmarketAPI getSubmarket() { return submarket; }
    public CargoAPI getCargo() { return cargo; }
}
