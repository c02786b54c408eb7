package com.ralledor.core.network

/** The names match the HTTP engine's own method constants (FuelHttpEngine maps them by name). */
enum class HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
}
