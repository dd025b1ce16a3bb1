/* Stand-in: one relation value in -1..1. */
package com.fs.starfarer.api.campaign;

public interface RelationshipAPI {
    float getRel();
    void setRel(float rel);
    RepLevel getLevel();
    boolean isHostile();
}
