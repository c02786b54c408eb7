package com.ralledor.core

/** A task the core runs on the engine's timer, named by its code. */
open class PayloadCode(val code: String)
