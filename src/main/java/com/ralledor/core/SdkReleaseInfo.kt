package com.ralledor.core

// ==================== SDK 发布信息 ====================

/** SDK 版本与发布日期 */
object SdkReleaseInfo {
    /** SDK 版本号 */
    const val SDK_VERSION = "7.1.0"

    /** 发布日期（YYYY-MM-DD） */
    const val SDK_RELEASE_DATE = "2026-06-15"
}
