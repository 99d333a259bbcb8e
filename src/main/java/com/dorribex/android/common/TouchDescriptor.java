package com.dorribex.android.common;

/**
 * Touch descriptor
 */
public class TouchDescriptor {

    /**
     * Pointer identifier used when it is unknown.
     */
    public static final int IDENTIFIER_UNKNOWN = 0xff;

    /**
     * Touch X location.
     */
    public final int locationX;

    /**
     * Touch Y location.
     */
    public final int locationY;

    /**
     * Pointer identifier.
     */
    public final int identifier;

    /**
     * Touch pressure.
     */
    public final int pressure;

    /**
     * Bitmask of pressed buttons.
     */
    public final int buttonMask;

    /**
     * Immutable value with all fields set once here. Pass IDENTIFIER_UNKNOWN (255) when the
     * pointer identifier is not known.
     */
    public TouchDescriptor(final int locationX, final int locationY,
                           final int identifier, final int pressure, final int buttonMask) {
        this.locationX = locationX;
        this.locationY = locationY;
        this.identifier = identifier;
        this.pressure = pressure;
        this.buttonMask = buttonMask;
    }
}
