/* Stand-in: a person's combat personality. */
package com.fs.starfarer.api.characters;

public interface PersonalityAPI {
    String getId();
}
