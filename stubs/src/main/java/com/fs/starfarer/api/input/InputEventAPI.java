/* Stand-in: a mouse or key event (none arrive on the console). */
package com.fs.starfarer.api.input;

public interface InputEventAPI {
}
