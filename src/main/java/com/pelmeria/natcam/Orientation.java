package com.pelmeria.natcam;

/**
 * The display's rotation in quarter turns, as Surface.ROTATION_0 to ROTATION_270. The sensor is
 * taken at 90 degrees on back cameras and at 270 on front ones.
 */
enum Orientation {
    ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270;

    static Orientation fromInt (int rotation) {
        return values()[rotation];
    }

    /**
     * Clockwise quarter turns that make a preview frame upright, after the display orientation
     * formula: the same for both facings, since a front camera's mirror undoes its other sensor.
     */
    int previewRotation (boolean frontFacing) {
        return (5 - ordinal()) % 4;
    }

    /**
     * Clockwise quarter turns that make a photo upright, after the JPEG orientation formula.
     */
    int photoRotation (boolean frontFacing) {
        return frontFacing ? (3 + ordinal()) % 4 : (5 - ordinal()) % 4;
    }
}
