/*
 * Stand-in game: a battle. Every ship of both fleets is deployed, the combat plugins from
 * settings.json run for three simulated minutes, and the side with more fleet points still on the
 * field wins. The loser loses ships worth half the winner's fleet points; the dialog's plugin gets
 * the result through backFromEngagement.
 */
package com.fs.starfarer.campaign.dialog;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.campaign.Fleet;
import com.fs.starfarer.loading.Settings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.lwjgl.util.vector.Vector2f;

public class Battle implements CombatEngineAPI {
    public static final int SECONDS = 180;

    /** A ship on the field. */
    public static class Ship implements ShipAPI {
        private final FleetMemberAPI member;
        private final int owner;
        private final Vector2f location;
        private boolean ally;
        private PersonAPI captain;

        Ship(FleetMemberAPI member, int owner, Vector2f location) {
            this.member = member;
            this.owner = owner;
            this.location = location;
            this.captain = member.getCaptain();
        }

        public FleetMemberAPI getFleetMember() { return member; }
        public int getOwner() { return owner; }
        /**
         * No ship ever becomes a hulk in this stub, unlike the game, where destroyed ships turn
         * into hulks. So pointsOf counts every ship still in the list, and only removeEntity takes
         * a ship off the field.
         */
        public boolean isHulk() { return false; }
        public boolean isFighter() { return member.isFighterWing(); }
        public boolean isAlly() { return ally; }
        public void setAlly(boolean ally) { this.ally = ally; }
        public PersonAPI getCaptain() { return captain; }
        public void setCaptain(PersonAPI captain) { this.captain = captain; }
        public Vector2f getLocation() { return location; }
        public float getFacing() { return owner == 0 ? 90f : 270f; }
    }

    private final List<ShipAPI> ships = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final CampaignFleetAPI[] fleets = new CampaignFleetAPI[2];
    private boolean over;

    private Battle(CampaignFleetAPI player, CampaignFleetAPI other) {
        fleets[0] = player;
        fleets[1] = other;
        for (int side = 0; side < 2; side++) {
            int i = 0;
            for (FleetMemberAPI m : fleets[side].getFleetData().getMembersListCopy()) {
                m.setOwner(side);
                ships.add(new Ship(m, side, new Vector2f(i++ * 200f, side == 0 ? -1000f : 1000f)));
            }
        }
    }

    public List<ShipAPI> getShips() { return new ArrayList<>(ships); }
    public void removeEntity(ShipAPI ship) { ships.remove(ship); }
    public boolean isCombatOver() { return over; }
    public Map<String, Object> getCustomData() { return customData; }

    public CombatFleetManagerAPI getFleetManager(int owner) {
        return new CombatFleetManagerAPI() {
            public PersonAPI getFleetCommander() { return fleets[owner].getCommander(); }
            public List<PersonAPI> getAllFleetCommanders() {
                List<PersonAPI> out = new ArrayList<>();
                if (fleets[owner].getCommander() != null) out.add(fleets[owner].getCommander());
                return out;
            }
            public List<FleetMemberAPI> getDeployedCopy() {
                List<FleetMemberAPI> out = new ArrayList<>();
                for (ShipAPI s : ships) if (s.getOwner() == owner) out.add(s.getFleetMember());
                return out;
            }
            // Reserves are always empty here because every member is deployed at the start, while
            // the game lists the members that have not been deployed yet.
            public List<FleetMemberAPI> getReservesCopy() { return new ArrayList<>(); }
            // The facing and initial burn duration are ignored, so the ship faces the way its
            // owner's side faces. The location is copied into a new vector.
            public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
                Ship s = new Ship(member, owner, new Vector2f(location));
                ships.add(s);
                return s;
            }
        };
    }

    private int pointsOf(int owner) {
        int sum = 0;
        for (ShipAPI s : ships) if (s.getOwner() == owner && !s.isHulk()) sum += s.getFleetMember().getFleetPointCost();
        return sum;
    }

    public static void fight(Dialog dialog, BattleCreationContext context) {
        Battle b = new Battle(context.getPlayerFleet(), context.getOtherFleet());
        List<EveryFrameCombatPlugin> plugins = ((Settings) Global.getSettings()).newCombatPlugins();
        for (EveryFrameCombatPlugin p : plugins) p.init(b);
        // The plugins get an empty input-event list on each one-second step, and no ship moves or
        // fires. The real engine runs frame by frame with actual combat and player input.
        for (int t = 0; t < SECONDS; t++) for (EveryFrameCombatPlugin p : plugins) p.advance(1f, new ArrayList<>());
        b.over = true;
        int mine = b.pointsOf(0), theirs = b.pointsOf(1);
        boolean won = mine >= theirs;
        CampaignFleetAPI loser = won ? context.getOtherFleet() : context.getPlayerFleet();
        ((Fleet) loser).loseShips((won ? mine : theirs) / 2f);
        dialog.getTextPanel().addPara("[战斗结束] 我方 " + mine + " 点，敌方 " + theirs + " 点：" + (won ? "胜利" : "失败"));
        dialog.getPlugin().backFromEngagement(() -> won);
    }
}
