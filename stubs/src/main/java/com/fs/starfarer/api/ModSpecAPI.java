/* Stand-in: an enabled mod's id and name. */
package com.fs.starfarer.api;

public interface ModSpecAPI {
    String getId();
    String getName();
}
