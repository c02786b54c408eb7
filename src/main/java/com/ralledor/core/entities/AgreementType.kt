/*
 * The two agreements whose page URLs DynamicTerms holds, one each.
 */
package com.ralledor.core.entities

enum class AgreementType {
    USER_AGREEMENT,
    PRIVACY_AGREEMENT
}
