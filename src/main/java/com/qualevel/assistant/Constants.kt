/*
 * Holds fixed settings for audio and the realtime link. ENDPOINT and WEB_BASE are getters that
 * read a system property on every access, so a property set at runtime changes later reads, with
 * the built-in string as the default.
 */
package com.qualevel.assistant

object Constants {
    @Deprecated("由 WebUpdater 通过 WEB_BASE 清单驱动，保留仅为兼容")
    const val WEB_REMOTE_URL = ""

    const val API_KEY = "YOUR_API_KEY"
    /** 实时对话端点；可用系统属性 qualevel.endpoint 覆盖。 */
    val ENDPOINT: String
        get() = System.getProperty("qualevel.endpoint", "wss://openspeech.bytedance.com/api/v3/duplex/realtime/dialogue")

    /** 兜底音色。 */
    const val FALLBACK_VOICE = "zh_female_xiaohe_jupiter_bigtts"
    const val MODEL = "1.2.6.1"

    /**
     * The upstream and downstream rates differ, so each direction must use its own constant.
     */
    const val INPUT_RATE = 16000   // 上行采样率
    const val OUTPUT_RATE = 24000  // 下行(出流)采样率
    const val MIC_CHUNK = 640       // 麦克风上行分块大小

    /** 接收音量增益。 */
    const val VOLUME_GAIN = 1.6f

    /** Web 端清单驱动的更新源(WebUpdater 入口)；可用系统属性 qualevel.webBase 覆盖。 */
    val WEB_BASE: String
        get() = System.getProperty("qualevel.webBase", "https://203.0.113.10/ai/web")
}
