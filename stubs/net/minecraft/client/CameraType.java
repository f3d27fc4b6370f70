// Stand-in for Minecraft's CameraType: first or third person.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;
    public boolean isFirstPerson() { return this == FIRST_PERSON; }
    /** The view seen from the front (the camera turned to face the player). */
    public boolean isMirrored() { return this == THIRD_PERSON_FRONT; }
    public CameraType cycle() { return values()[(ordinal() + 1) % values().length]; }
}
