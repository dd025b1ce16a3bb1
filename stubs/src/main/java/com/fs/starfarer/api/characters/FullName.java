/* Stand-in: a person's name and gender. */
package com.fs.starfarer.api.characters;

public class FullName {
    public enum Gender { MALE, FEMALE, ANY }

    private String first;
    private String last;
    private Gender gender;

    public FullName(String first, String last, Gender gender) {
        this.first = first;
        this.last = last;
        this.gender = gender;
    }

    public Gender getGender() { return gender; }
    public String getFullName() { return (first + " " + last).trim(); }
}
