package com.ralledor.core

/** Something that happened in the background; EventHub hands it to its handlers. */
open class Event(val name: String)
