package com.ralledor.core.utils

/** The engine's DNS client (EngineInterface.dnsClient); the core asks nothing of it yet. */
interface DnsClientEngine
