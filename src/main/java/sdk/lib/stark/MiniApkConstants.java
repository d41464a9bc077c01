package sdk.lib.stark;

import kotlin.jvm.functions.Function0;

/**
 * Constants handed to the scheme router.
 */
public final class MiniApkConstants {
    /**
     * The default launch type passed to HostRouterKt.createSender.
     */
    public static final Function0<Integer> DEFAULT = new Function0<Integer>() {
        @Override
        public Integer invoke() {
            // Always 0, whatever the caller.
            return 0;
        }
    };
}
