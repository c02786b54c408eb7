// Stand-in for consentmanager's CmpError, the kind of a consent-layer error (the registry does not serve the library).
package net.consentmanager.sdk.common

enum class CmpError { ConsentLayerError }
