/* Stand-in game: a jump point between a system and hyperspace. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.JumpPointAPI;

public class JumpPoint extends Entity implements JumpPointAPI {
    public JumpPoint(String id, String name) {
        super(id, name);
        radius = 80f;
    }

    @Override
    public String kind() { return "jump_point"; }
}
