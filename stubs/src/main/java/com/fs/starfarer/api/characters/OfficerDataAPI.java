/* Stand-in: an officer in a fleet. */
package com.fs.starfarer.api.characters;

public interface OfficerDataAPI {
    PersonAPI getPerson();
}
