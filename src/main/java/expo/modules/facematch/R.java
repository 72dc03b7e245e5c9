package expo.modules.facematch;

/**
 * R class for expo.modules.facematch
 */
public final class R {
    private R() {}
}
