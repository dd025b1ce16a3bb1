/*
 * Stand-in game: a fleet. It carries out its assignments in order: it moves to the target (300
 * units a day; a target in another location takes a day per light-year, then it arrives beside
 * the target), stays with it where the order says so, and gives up after the order's days.
 */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.FleetAssignmentDataAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.FleetInflater;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;
import com.fs.starfarer.api.util.Misc;
import java.util.ArrayDeque;
import java.util.Deque;
import org.lwjgl.util.vector.Vector2f;

public class Fleet extends Entity implements CampaignFleetAPI {
    /**
     * Every fleet here moves at this one fixed rate, whatever its ships, burn level or terrain; in
     * the game a fleet's speed depends on its burn level and changes with conditions.
     */
    public static final float SPEED_PER_DAY = 300f;

    public static class Assignment implements FleetAssignmentDataAPI {
        public final FleetAssignment type;
        public final SectorEntityToken target;
        public final float maxDays;
        public final String text;
        public float elapsed;
        public float travelLeft = -1f;

        Assignment(FleetAssignment type, SectorEntityToken target, float maxDays, String text) {
            this.type = type;
            this.target = target;
            this.maxDays = maxDays;
            this.text = text;
        }
    }

    private final FleetData data = new FleetData(this);
    private final Cargo cargo = new Cargo();
    private final StatBonus detectedRange = new StatBonus();
    private final Deque<Assignment> assignments = new ArrayDeque<>();
    private final boolean player;
    private PersonAPI commander;
    private boolean transponderOn = true;
    private FleetInflater inflater;
    /** Fleet points of damage taken but not yet enough to lose the next ship. */
    private float damage;

    public Fleet(String factionId, String name, boolean player) {
        super(player ? "player_fleet" : null, name);
        this.factionId = factionId;
        this.player = player;
        this.radius = 20f;
    }

    /** A host fleet with an id of its own (sector.json), so the console can name it. */
    public Fleet(String id, String factionId, String name) {
        super(id, name);
        this.factionId = factionId;
        this.player = false;
        this.radius = 20f;
    }

    public FleetDataAPI getFleetData() { return data; }
    public CargoAPI getCargo() { return cargo; }
    public PersonAPI getCommander() { return commander; }
    public void setCommander(PersonAPI commander) { this.commander = commander; }
    public int getFleetPoints() { return data.getFleetPointsUsed(); }
    public MutableFleetStatsAPI getStats() { return () -> detectedRange; }
    public boolean isPlayerFleet() { return player; }
    public void setNoAutoDespawn(Boolean b) { memory.set("$noAutoDespawn", Boolean.TRUE.equals(b)); }
    public void setTransponderOn(boolean on) { transponderOn = on; }
    public void setInflater(FleetInflater inflater) { this.inflater = inflater; }
    public void inflateIfNeeded() {
        if (inflater != null) inflater.inflate(this);
        inflater = null;
    }

    /**
     * In this stub the AI does nothing but test whether this fleet's faction is hostile to the
     * other fleet's faction; in the game the fleet AI drives the fleet's movement and behaviour.
     */
    public CampaignFleetAIAPI getAI() {
        return player ? null : other -> other != null && getFaction() != null && getFaction().isHostileTo(other.getFaction());
    }

    public void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDays, String actionText) {
        assignments.add(new Assignment(assignment, target, maxDays, actionText));
    }

    public void clearAssignments() { assignments.clear(); }
    public Assignment getCurrentAssignment() { return assignments.peek(); }

    /**
     * The fleet is only marked expired and taken out of its location; in the game despawning also
     * notifies the registered fleet event listeners.
     */
    public void despawn() {
        expired = true;
        if (container != null) container.removeEntity(this);
    }

    /** Damage from fights: each time it covers the smallest ship, that ship is lost; a fleet with no ships left is gone. */
    public void loseShips(float fleetPoints) {
        damage += fleetPoints;
        while (!data.getMembersListCopy().isEmpty()) {
            FleetMemberAPI smallest = null;
            for (FleetMemberAPI m : data.getMembersListCopy()) {
                if (smallest == null || m.getFleetPointCost() < smallest.getFleetPointCost()) smallest = m;
            }
            if (damage < smallest.getFleetPointCost()) break;
            damage -= smallest.getFleetPointCost();
            data.removeFleetMember(smallest);
        }
        if (data.getMembersListCopy().isEmpty() && !player) despawn();
    }

    @Override
    public void advance(float amount, float days) {
        super.advance(amount, days);
        detectedRange.unmodifyMult(NebulaTerrainPlugin.STAT_MOD);
        if (container != null) for (CampaignTerrainAPI t : container.getTerrainCopy()) {
            if (t.getPlugin() instanceof BaseTerrain bt && bt.containsEntity(this)) bt.applyEffect(this, days);
        }
        if (player || expired) return;
        Assignment a = assignments.peek();
        if (a == null) return;
        a.elapsed += days;
        boolean arrived = moveTowards(a, days);
        boolean stays = a.type == FleetAssignment.ORBIT_PASSIVE || a.type == FleetAssignment.ATTACK_LOCATION
                || a.type == FleetAssignment.DEFEND_LOCATION || a.type == FleetAssignment.FOLLOW
                || a.type == FleetAssignment.RAID_SYSTEM;
        if (arrived && a.type == FleetAssignment.GO_TO_LOCATION_AND_DESPAWN) {
            despawn();
            return;
        }
        if ((arrived && !stays) || a.elapsed >= a.maxDays) assignments.poll();
    }

    private boolean moveTowards(Assignment a, float days) {
        SectorEntityToken t = a.target;
        if (t == null || t.getContainingLocation() == null) return true;
        // A target in another location is reached by waiting a day per light-year and then being
        // placed beside it; in the game a fleet travels there through hyperspace and jump points.
        if (t.getContainingLocation() != container) {
            if (a.travelLeft < 0f) a.travelLeft = Math.max(1f, Misc.getDistanceLY(this, t));
            a.travelLeft -= days;
            if (a.travelLeft > 0f) return false;
            ((BaseLocation) t.getContainingLocation()).addEntity(this);
            setFixedLocation(t.getLocation().x + t.getRadius() + 100f, t.getLocation().y);
            return true;
        }
        Vector2f d = Vector2f.sub(t.getLocation(), location, null);
        float dist = d.length();
        float reach = t.getRadius() + 150f;
        if (dist <= reach) return true;
        float step = Math.min(SPEED_PER_DAY * days, dist - reach + 1f);
        d.scale(step / dist);
        location.set(location.x + d.x, location.y + d.y);
        return dist - step <= reach;
    }

    @Override
    public String kind() { return "fleet(" + factionId + ", " + getFleetPoints() + " FP)"; }
}
