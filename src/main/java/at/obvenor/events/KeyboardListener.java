package at.obvenor.events;

/**
 * onKeyboardShown is called when KeyboardWatcher sees the keyboard appear.
 */
public interface KeyboardListener {
    void onKeyboardHidden();
    void onKeyboardShown();
}
