/*
 * Holds the parameter names that tracking events use as map keys, so every event spells a shared
 * field the same way.
 */
package com.ralledor.core.tracking

object TrackingEventParameter {
    const val SERVER_ID = "server_id"
    const val SERVER_NAME = "server_name"
    const val PLAYER_ID = "player_id"
    const val AD_TYPE = "ad_type"
    const val AD_MEDIATION = "ad_mediation"
    const val AD_UNIT_ID = "ad_unit_id"
    const val AD_GAME_PLACEMENT = "game_placement"
    /**
     * Seconds since the ad event's start time, or 0 when none was set.
     */
    const val AD_STAY_TIME = "stay_time"
    const val AD_ERROR_CODE = "error_code"
    const val AD_ERROR_MESSAGE = "error_message"
    /**
     * Carries the string error code of a show request result, while load and display failures use
     * error_code.
     */
    const val AD_ERROR_NAME = "error_name"
    const val AD_UNIT_NAME = "ad_unit_name"
    const val AD_NETWORK_NAME = "ad_network_name"
    const val AD_NETWORK_PLACEMENT = "ad_network_placement"
    const val AD_REVENUE = "ad_revenue"
    const val AD_REVENUE_CURRENCY = "ad_revenue_currency"
    const val AD_GAME_EXT = "game_extension_param"
    const val AD_REWARD_AMOUNT = "ad_reward_amount"
    const val AD_REWARD_TYPE = "ad_reward_type"
    /**
     * Incremented by 1 on each game show request, like the rewarded count below on each reward.
     */
    const val AD_TOTAL_REQUEST = "total_ad_request_count"
    const val AD_TOTAL_REWARDED = "total_ad_rewarded_count"
    const val SDK_PLAYER_GROUP = "sdk_abtest"
    const val AD_FORMAT = "ad_format"
    const val AD_PRECISION_TYPE = "ad_precision_type"
    const val AD_CREATIVE_ID = "ad_creative_id"
    const val ROLE_ID = "role_id"
    const val ROLE_NAME = "role_name"
    const val LEVEL = "level"
    const val VIP_LEVEL = "vip_level"
}
