package com.ralledor.core.network

import com.ralledor.core.utils.DnsClientEngine

/** The core's DnsClientEngine, which the Android engine hands out. */
class DnsClient : DnsClientEngine
