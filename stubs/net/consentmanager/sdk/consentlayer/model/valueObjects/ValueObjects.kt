// Stand-in for consentmanager's value objects: the button that closed the layer and Google consent mode's types
// and statuses (the registry does not serve the library).
package net.consentmanager.sdk.consentlayer.model.valueObjects

enum class CmpButtonEvent { AcceptAll, RejectAll, Save, Close, Unknown }

enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

enum class ConsentStatus { GRANTED, DENIED }
