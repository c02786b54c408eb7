/*
 * The rejections the core's promises carry. Each is a Throwable whose message is the text it was
 * given; screens tell them apart with `is`.
 */
package com.ralledor.core.reasons

/** An HTTP failure: the status (-1 when no answer came), the engine's message and the body. */
class HttpErrorReason(val statusCode: Int, val errorMessage: String, val body: String) : Throwable(errorMessage)

/** An ad could not be shown; code names why, such as "SdkNotInitialized" or an AdErrorType name. */
class AdErrorReason(val code: String, message: String) : Throwable(message)

/** An answer the SDK cannot use. */
class BadResponseReason(message: String) : Throwable(message)

class PlayerWarningReason(message: String) : Throwable(message)

class PlayerFrozenReason(message: String) : Throwable(message)

class RefreshTokenInvalidReason(message: String) : Throwable(message)

/** The HHGames role has not completed its real-name check. */
class HHGamesUnRealNameReason(message: String) : Throwable(message)

/** The server's refusals of a sign-in or a connect. */
class UserNotExistReason(message: String) : Throwable(message)

class UuidNonidenticalReason(message: String) : Throwable(message)

class VerificationCodeInvalidReason(message: String) : Throwable(message)

class CredentialMismatchReason(message: String) : Throwable(message)

class PlayerAlreadyExistReason(message: String) : Throwable(message)

/** The server's blocks of a sign-in: the player, the client's network address or its device. */
class PlayerBlockReason(message: String) : Throwable(message)

class IPBlockReason(message: String) : Throwable(message)

class DeviceBlockReason(message: String) : Throwable(message)
