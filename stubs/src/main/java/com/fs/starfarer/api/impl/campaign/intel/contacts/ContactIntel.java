/* Stand-in: a person the player may add as a contact. */
package com.fs.starfarer.api.impl.campaign.intel.contacts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;

public class ContactIntel extends BaseIntelPlugin {
    private final PersonAPI person;
    private final MarketAPI market;

    public ContactIntel(PersonAPI person, MarketAPI market) {
        this.person = person;
        this.market = market;
    }

    public PersonAPI getPerson() { return person; }

    /** With that probability the person becomes a potential contact (an intel entry). */
    public static void addPotentialContact(float probability, PersonAPI person, MarketAPI market, TextPanelAPI text) {
        if (person == null || Math.random() >= probability) return;
        for (Object o : Global.getSector().getIntelManager().getIntel(ContactIntel.class)) {
            if (((ContactIntel) o).person == person) return;
        }
        Global.getSector().getIntelManager().addIntel(new ContactIntel(person, market), false, text);
        if (text != null) text.addPara("潜在联系人：" + person.getNameString());
    }

    @Override
    protected String getName() { return "联系人：" + person.getNameString(); }
}
