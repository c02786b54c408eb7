/*
 * Receives each new FCM registration token from Firebase Messaging and forwards it to
 * PartnerManager as the push token.
 */
package com.ralledor.sdk.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.PartnerManager

class FirebaseMessagingServiceImpl : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        mdebug("MyFirebaseMessagingService -> onNewToken -> token: $token")
        PartnerManager.setPushToken(token)
    }
}
