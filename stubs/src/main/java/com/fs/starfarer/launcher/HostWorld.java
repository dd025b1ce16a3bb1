/*
 * Stand-in game: the host's core sector for a new game, from stubs/data/world: factions.json
 * (names, colours, known hulls, relations) and sector.json (systems with their stars, planets,
 * markets, entities and terrain; the important people; fleets met in space, some with a person
 * bounty; the player's start).
 */
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.PersonBountyIntel;
import com.fs.starfarer.api.impl.campaign.intel.events.HegemonyHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.api.impl.campaign.intel.events.LuddicChurchHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.PerseanLeagueHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.SindrianDiktatHostileActivityFactor;
import com.fs.starfarer.api.impl.campaign.intel.events.TriTachyonHostileActivityFactor;
import com.fs.starfarer.campaign.BaseLocation;
import com.fs.starfarer.campaign.Faction;
import com.fs.starfarer.campaign.Fleet;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.loading.Settings;
import java.awt.Color;
import java.io.IOException;
import org.json.JSONArray;
import org.json.JSONObject;

public class HostWorld {
    public static void build(Sector sector, Settings settings) throws IOException {
        JSONObject factions = settings.getMergedJSON("data/world/factions.json");
        for (String id : factions.keySet()) {
            JSONObject f = factions.getJSONObject(id);
            JSONArray c = f.getJSONArray("color");
            Faction fa = new Faction(id, f.getString("name"), new Color(c.getInt(0), c.getInt(1), c.getInt(2)));
            JSONArray ships = f.optJSONArray("knownShips");
            for (int i = 0; ships != null && i < ships.length(); i++) fa.getKnownShips().add(ships.getString(i));
            sector.addFaction(fa);
        }
        for (String id : factions.keySet()) {
            JSONObject rel = factions.getJSONObject(id).optJSONObject("relations");
            if (rel != null) for (String other : rel.keySet()) sector.getFaction(id).setRelationship(other, (float) rel.getDouble(other));
        }

        JSONObject world = settings.getMergedJSON("data/world/sector.json");
        JSONArray systems = world.getJSONArray("systems");
        for (int i = 0; i < systems.length(); i++) buildSystem(sector, systems.getJSONObject(i));

        JSONArray people = world.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject p = people.getJSONObject(i);
            PersonAPI person = Global.getFactory().createPerson();
            person.setId(p.getString("id"));
            person.setName(new FullName(p.getString("first"), p.optString("last", ""), FullName.Gender.valueOf(p.optString("gender", "MALE"))));
            person.setFaction(p.getString("faction"));
            person.setPostId(p.optString("post", null));
            sector.addPerson(person);
            person.getMemoryWithoutUpdate().set("$market", p.getString("market"));
            person.getMemoryWithoutUpdate().set("$id", person.getId());
        }

        JSONArray fleets = world.optJSONArray("fleets");
        for (int i = 0; fleets != null && i < fleets.length(); i++) buildFleet(sector, fleets.getJSONObject(i));

        JSONObject start = world.getJSONObject("player");
        Fleet fleet = new Fleet("player", "你的舰队", true);
        sector.setPlayerFleet(fleet);
        sector.getPlayerPerson().setFaction("player");
        sector.getPlayerPerson().setName(new FullName("舰队", "指挥官", FullName.Gender.MALE));
        fleet.setCommander(sector.getPlayerPerson());
        JSONArray ships = start.getJSONArray("ships");
        for (int i = 0; i < ships.length(); i++) fleet.getFleetData().addFleetMember(ships.getString(i));
        if (!fleet.getFleetData().getMembersListCopy().isEmpty()) fleet.getFleetData().getMembersListCopy().get(0).setCaptain(sector.getPlayerPerson());
        fleet.getCargo().getCredits().add((float) start.getDouble("credits"));
        JSONObject cargo = start.optJSONObject("cargo");
        if (cargo != null) for (String k : cargo.keySet()) fleet.getCargo().addCommodity(k, (float) cargo.getDouble(k));
        SectorEntityToken near = sector.getEntityById(start.getString("near"));
        ((BaseLocation) near.getContainingLocation()).addEntity(fleet);
        fleet.setFixedLocation(near.getLocation().x + near.getRadius() + 100f, near.getLocation().y);
        sector.getPlayerStats().addStoryPoints(start.optInt("storyPoints", 0));

        HostileActivityEventIntel ha = new HostileActivityEventIntel();
        ha.addFactor(new HegemonyHostileActivityFactor(ha));
        ha.addFactor(new PerseanLeagueHostileActivityFactor(ha));
        ha.addFactor(new SindrianDiktatHostileActivityFactor(ha));
        ha.addFactor(new LuddicChurchHostileActivityFactor(ha));
        ha.addFactor(new TriTachyonHostileActivityFactor(ha));
        sector.getIntelManager().addIntel(ha, true);
    }

    /** A fleet near an entity: its commander's personality, ships, memory flags, and a bounty on it. */
    private static void buildFleet(Sector sector, JSONObject f) {
        Fleet fleet = new Fleet(f.getString("id"), f.getString("faction"), f.getString("name"));
        PersonAPI commander = sector.getFaction(f.getString("faction")).createRandomPerson();
        commander.setPersonality(f.optString("personality", "steady"));
        fleet.setCommander(commander);
        JSONArray ships = f.getJSONArray("ships");
        for (int i = 0; i < ships.length(); i++) fleet.getFleetData().addFleetMember(ships.getString(i));
        JSONObject mem = f.optJSONObject("memory");
        if (mem != null) for (String k : mem.keySet()) fleet.getMemoryWithoutUpdate().set(k, mem.get(k));
        SectorEntityToken near = sector.getEntityById(f.getString("near"));
        ((BaseLocation) near.getContainingLocation()).addEntity(fleet);
        fleet.setFixedLocation(near.getLocation().x - near.getRadius() - 100f, near.getLocation().y);
        if (f.has("bounty")) sector.getIntelManager().addIntel(new PersonBountyIntel(fleet, f.getInt("bounty")), true);
    }

    private static void buildSystem(Sector sector, JSONObject s) {
        StarSystemAPI sys = sector.createStarSystem(s.getString("name"));
        JSONArray loc = s.getJSONArray("location");
        sys.getLocation().set((float) loc.getDouble(0), (float) loc.getDouble(1));
        JSONObject star = s.getJSONObject("star");
        sys.initStar(star.getString("id"), star.getString("type"), (float) star.getDouble("radius"), 300f);
        JSONArray planets = s.optJSONArray("planets");
        for (int i = 0; planets != null && i < planets.length(); i++) {
            JSONObject p = planets.getJSONObject(i);
            SectorEntityToken focus = p.has("focus") ? sector.getEntityById(p.getString("focus")) : sys.getStar();
            PlanetAPI planet = sys.addPlanet(p.getString("id"), focus, p.getString("name"), p.getString("type"),
                    (float) p.optDouble("angle", 0), (float) p.getDouble("radius"), (float) p.getDouble("orbitRadius"), (float) p.optDouble("orbitDays", 200));
            JSONObject m = p.optJSONObject("market");
            if (m != null) buildMarket(sector, planet, m);
        }
        JSONArray entities = s.optJSONArray("entities");
        for (int i = 0; entities != null && i < entities.length(); i++) {
            JSONObject e = entities.getJSONObject(i);
            SectorEntityToken ent = sys.addCustomEntity(e.getString("id"), e.optString("name", null), e.getString("type"), e.optString("faction", "neutral"));
            ent.setCircularOrbit(sys.getStar(), (float) e.optDouble("angle", 0), (float) e.getDouble("orbitRadius"), (float) e.optDouble("orbitDays", 300));
        }
        JSONArray terrain = s.optJSONArray("belts");
        for (int i = 0; terrain != null && i < terrain.length(); i++) {
            JSONObject b = terrain.getJSONObject(i);
            sys.addAsteroidBelt(sys.getStar(), 50, (float) b.getDouble("orbitRadius"), (float) b.getDouble("width"), 200f, 300f, "asteroid_belt", null);
        }
        if (s.optBoolean("nebula")) sys.addTerrain("nebula", null);
        sys.autogenerateHyperspaceJumpPoints(true, true);
    }

    private static void buildMarket(Sector sector, PlanetAPI planet, JSONObject m) {
        MarketAPI market = Global.getFactory().createMarket(m.getString("id"), planet.getName(), m.optInt("size", 0));
        JSONArray conds = m.optJSONArray("conditions");
        for (int i = 0; conds != null && i < conds.length(); i++) market.addCondition(conds.getString(i));
        market.setPrimaryEntity(planet);
        planet.setMarket(market);
        if (!m.has("faction")) {
            market.setPlanetConditionMarketOnly(true);
            return;
        }
        market.setFactionId(m.getString("faction"));
        planet.setFaction(m.getString("faction"));
        market.setSurveyLevel(MarketAPI.SurveyLevel.FULL);
        JSONArray inds = m.optJSONArray("industries");
        for (int i = 0; inds != null && i < inds.length(); i++) market.addIndustry(inds.getString(i));
        market.addSubmarket("storage");
        sector.getEconomy().addMarket(market, true);
    }
}
