package com.ralledor.core

/** The core's services, which BaseGameKit creates over the engine's HTTP engine. */
class ServiceHolder
