/* Stand-in: a number that can be added to and taken from (credits). */
package com.fs.starfarer.api.util;

public class MutableValue {
    private float value;

    public MutableValue(float value) { this.value = value; }

    public float get() { return value; }
    public void set(float value) { this.value = value; }
    public void add(float amount) { value += amount; }
    public void subtract(float amount) { value -= amount; }
}
