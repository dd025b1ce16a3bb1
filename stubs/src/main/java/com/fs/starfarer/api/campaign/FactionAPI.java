/* Stand-in: a faction and its relations. */
package com.fs.starfarer.api.campaign;

import java.awt.Color;
import java.util.Set;

/**
 * Declares only part of the game's FactionAPI.
 */
public interface FactionAPI {
    enum ShipPickMode { PRIORITY_THEN_ALL, ALL, PRIORITY_ONLY }

    String getId();
    String getDisplayName();
    Color getColor();
    Color getBaseUIColor();
    Color getDarkUIColor();
    boolean isPlayerFaction();
    RepLevel getRelToPlayerLevel();
    RelationshipAPI getRelToPlayer();
    float getRelationship(String factionId);
    void setRelationship(String factionId, float rel);
    void setRelationship(String factionId, RepLevel level);
    void adjustRelationship(String factionId, float delta);
    RepLevel getRelationshipLevel(String factionId);
    boolean isHostileTo(FactionAPI other);
    boolean isHostileTo(String factionId);
    Set<String> getKnownShips();
    FactionProductionAPI getProduction();
    com.fs.starfarer.api.characters.PersonAPI createRandomPerson();
    FactionDoctrineAPI getDoctrine();
}
