/*
 * Maps a host id to a fixed six-digit channel code and chooses which SchemeInfo implementation to
 * build from the global tech type. createSender passes the context, the protocol and the channel
 * code from toChannelCode to whichever builder it picks.
 */
package app.tea.host;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import app.core.plugin.base.config.MiniApkConfig;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class HostRouterKt {
    @NotNull
    public static final String toChannelCode(@NotNull String hostId) {
        // A null hostId is rejected by the Kotlin intrinsic before any comparison.
        Intrinsics.checkParameterIsNotNull(hostId, "hostId");
        if (Intrinsics.areEqual(hostId, "13")) {
            return "011020";
        } else if (Intrinsics.areEqual(hostId, "1128")) {
            return "021020";
        } else if (Intrinsics.areEqual(hostId, "35")) {
            return "061020";
        } else if (Intrinsics.areEqual(hostId, "2329")) {
            return "101020";
        } else if (Intrinsics.areEqual(hostId, "1112")) {
            return "041020";
        } else if (Intrinsics.areEqual(hostId, "1967")) {
            return "181020";
        }

        // Any id not listed above falls back to the code that "1128" maps to, e.g. "99" returns
        // "021020".
        return "021020";
    }

    /**
     * Picks the scheme implementation from the global mode. Only the mode "100" selects
     * PlayerSchemeBuilder, and in that case verType is ignored.
     */
    @NotNull
    public static final SchemeInfo createSender(@NotNull Context context,
                                                @NotNull String hostId,
                                                @NotNull String protocol,
                                                @NotNull String verType,
                                                @NotNull Function0<Integer> type) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(hostId, "hostId");
        Intrinsics.checkParameterIsNotNull(protocol, "protocol");
        Intrinsics.checkParameterIsNotNull(verType, "verType");
        Intrinsics.checkParameterIsNotNull(type, "type");
        // 模式为 "100" 时使用插件方式，否则使用组件方式
        int pluginMode = Intrinsics.areEqual(MiniApkConfig.getTechType(), "100") ? 1 : 0;
        if (pluginMode != 0) {
            return new PlayerSchemeBuilder(context, protocol, toChannelCode(hostId));
        }

        // verType reaches only this builder, while toChannelCode is applied to hostId in both
        // branches.
        return new ComponentSchemeInfo(context, protocol, verType, toChannelCode(hostId));
    }

}
