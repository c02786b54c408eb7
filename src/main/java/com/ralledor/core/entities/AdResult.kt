package com.ralledor.core.entities

/**
 * A shown ad.
 */
data class AdResult(val adParams: AdParams)
