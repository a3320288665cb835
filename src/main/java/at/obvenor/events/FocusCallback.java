/*
 * Declares two focus notifications: one when focusing starts, one carrying x and y coordinates.
 */
package at.obvenor.events;

public interface FocusCallback {
    void onFocusStart();

    void onFocusAt(float x, float y);
}
