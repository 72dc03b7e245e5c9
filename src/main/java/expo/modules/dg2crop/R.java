package expo.modules.dg2crop;

/**
 * R class for expo.modules.dg2crop
 */
public final class R {
    private R() {}
}
