package com.ralledor.core

/** The settled outcome of a Promise: a FulfillmentResult with its value, or a RejectionResult with its reason. */
sealed class PromiseResult<out T>

class FulfillmentResult<out T>(val value: T) : PromiseResult<T>()
