package at.obvenor.events;

/**
 * createExecutor is called when KeyboardWatcher sees the keyboard appear.
 */
public interface KeyboardListener {
    void onKeyboardHidden();
    void createExecutor();
}
