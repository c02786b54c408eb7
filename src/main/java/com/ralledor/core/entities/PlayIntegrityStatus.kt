/*
 * Enumerates Play Integrity outcomes, each with a status string and an integer code: 1 for NORMAL,
 * 0 for UNKNOWN_ERROR, negative for every other entry.
 */
package com.ralledor.core.entities

enum class PlayIntegrityStatus (val status: String, val value: Int) {
  NORMAL("normal", 1),
  GOOGLE_API_EXCEPTION("GOOGLE_API_EXCEPTION", -1),
  UNRECOGNIZED_VERSION("UNRECOGNIZED_VERSION", -101),
  UNEVALUATED("UNEVALUATED", -102),
  DEVICE_NOT_MEETS("DEVICE_NOT_MEETS", -201),
  ACCOUNT_UNLICENSED("ACCOUNT_UNLICENSED", -301),
  ACCOUNT_UNEVALUATED("ACCOUNT_UNEVALUATED", -302),
  SDK_SERVER_ERROR("SDK_SERVER_ERROR", -501),
  UNKNOWN_ERROR("unknown", 0)
}
