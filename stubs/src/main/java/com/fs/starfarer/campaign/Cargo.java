/* Stand-in game: a cargo hold: commodities, special items, weapons, fighters, mothballed ships and credits. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.util.MutableValue;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cargo implements CargoAPI {
    private final Map<CargoItemType, Map<Object, Float>> items = new LinkedHashMap<>();
    private final FleetData mothballed = new FleetData(null);
    private final MutableValue credits = new MutableValue(0f);

    public Cargo() { for (CargoItemType t : CargoItemType.values()) items.put(t, new LinkedHashMap<>()); }

    public MutableValue getCredits() { return credits; }
    public float getCommodityQuantity(String id) { return getQuantity(CargoItemType.RESOURCES, id); }
    public void addCommodity(String id, float qty) { addItems(CargoItemType.RESOURCES, id, qty); }
    public void removeCommodity(String id, float qty) { removeItems(CargoItemType.RESOURCES, id, qty); }

    public float getQuantity(CargoItemType type, Object data) {
        Float f = items.get(type).get(data);
        return f == null ? 0f : f;
    }

    public void addItems(CargoItemType type, Object data, float qty) {
        if (qty <= 0f) return;
        items.get(type).merge(data, qty, Float::sum);
    }

    /** Takes away at most what is there; a stack that reaches zero is gone. */
    public void removeItems(CargoItemType type, Object data, float qty) {
        Map<Object, Float> m = items.get(type);
        Float have = m.get(data);
        if (have == null) return;
        float left = have - qty;
        if (left <= 0.0001f) m.remove(data);
        else m.put(data, left);
    }

    public void addSpecial(SpecialItemData data, float qty) { addItems(CargoItemType.SPECIAL, data, qty); }
    public void addWeapons(String id, int count) { addItems(CargoItemType.WEAPONS, id, count); }
    public void addFighters(String id, int count) { addItems(CargoItemType.FIGHTER_CHIP, id, count); }

    public void addMothballedShip(FleetMemberType type, String variantOrWingId, String optionalName) {
        // The name argument is ignored here, while the game gives the mothballed ship that name.
        mothballed.addFleetMember(Global.getFactory().createFleetMember(type, variantOrWingId));
    }

    public FleetDataAPI getMothballedShips() { return mothballed; }

    public List<CargoStackAPI> getStacksCopy() {
        List<CargoStackAPI> out = new ArrayList<>();
        for (Map.Entry<CargoItemType, Map<Object, Float>> e : items.entrySet()) {
            for (Map.Entry<Object, Float> s : e.getValue().entrySet()) out.add(new Stack(e.getKey(), s.getKey(), s.getValue()));
        }
        return out;
    }

    public void addAll(CargoAPI other) {
        for (CargoStackAPI s : other.getStacksCopy()) addItems(s.getType(), s.getData(), s.getSize());
    }

    public boolean isEmpty() {
        for (Map<Object, Float> m : items.values()) if (!m.isEmpty()) return false;
        return mothballed.getMembersListCopy().isEmpty();
    }

    public void clear() {
        for (Map<Object, Float> m : items.values()) m.clear();
    }

    /** One stack: its type, what it holds and how many. */
    public static class Stack implements CargoStackAPI {
        private final CargoItemType type;
        private final Object data;
        private final float size;

        public Stack(CargoItemType type, Object data, float size) {
            this.type = type;
            this.data = data;
            this.size = size;
        }

        public CargoItemType getType() { return type; }
        public Object getData() { return data; }
        public float getSize() { return size; }
        public boolean isSpecialStack() { return type == CargoItemType.SPECIAL; }
        public boolean isCommodityStack() { return type == CargoItemType.RESOURCES; }
        public String getCommodityId() { return isCommodityStack() ? (String) data : null; }
        public SpecialItemData getSpecialDataIfSpecial() { return isSpecialStack() ? (SpecialItemData) data : null; }

        @Override
        public String toString() { return data + " x" + (size == Math.round(size) ? String.valueOf(Math.round(size)) : String.valueOf(size)); }
    }
}
