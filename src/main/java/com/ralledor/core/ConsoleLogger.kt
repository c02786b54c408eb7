package com.ralledor.core

/** The console, where LogDispatch writes each line that passes the level filter. */
class ConsoleLogger : Logger
