/*
 * Small value helpers of the engineering-change platform.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.nio.charset.StandardCharsets;

/**
 * 工程变更平台工具。
 */
public class PlatformUtils {

    /** 为 null 或 0。 */
    public static boolean isNullLong(Long v) {
        return v == null || v == 0L;
    }

    /** 文本的 UTF-8 字节（缓存字节模式下存储）。 */
    public static byte[] encode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
