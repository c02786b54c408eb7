package com.ralledor.core.entities

/** How a page opens: Customer in the SDK's own WebView, Browser in the external browser. */
enum class BrowserType(val value: Int) {
    Customer(1),
    Browser(2);

    companion object {
        // A value matching no entry gives Browser, the default show type of the config.
        fun getEnumByValue(value: Int): BrowserType = entries.find { it.value == value } ?: Browser
    }
}
