/*
 * Stand-in for the debug tool's floating window (outside code that can't be had here): it shows and
 * hides, and keeps which it did last.
 */
package debugtool;

public class DebugToolWindow {
    private static DebugToolWindow instance;

    private boolean showing;

    public static synchronized DebugToolWindow getInstance() {
        if (instance == null) {
            instance = new DebugToolWindow();
        }
        return instance;
    }

    public void show() {
        showing = true;
    }

    public void hide() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }
}
