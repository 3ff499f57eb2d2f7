/*
 * Callback through which LocationTracker passes each new position to subscribers.
 */
package com.braladex.taxiclient.location;

public interface PositionListener {
    void onPosition(GeoPoint newPosition);
}
