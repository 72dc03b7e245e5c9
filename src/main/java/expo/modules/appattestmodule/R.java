package expo.modules.appattestmodule;

/**
 * R class for expo.modules.appattestmodule
 */
public final class R {
    private R() {}
}
