package app;

/**
 * The one place that screens report being left by Back or Up; each caller then finishes itself.
 * Nothing is held open across screens, so there is nothing to release here.
 */
public final class ExitHelper {

    private ExitHelper() {
    }

    public static void onActivityExit() {
    }
}
