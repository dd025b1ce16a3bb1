/* Stand-in: a special item's id and optional data. */
package com.fs.starfarer.api.campaign;

import java.util.Objects;

public class SpecialItemData {
    private final String id;
    private final String data;

    public SpecialItemData(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }
    public String getData() { return data; }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpecialItemData s && Objects.equals(id, s.id) && Objects.equals(data, s.data);
    }

    @Override
    public int hashCode() { return Objects.hash(id, data); }

    @Override
    public String toString() { return id; }
}
