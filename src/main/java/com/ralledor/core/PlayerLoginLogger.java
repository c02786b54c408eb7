/*
 * An empty final LogManager implementation that declares no members of its own.
 */
package com.ralledor.core;

public final class PlayerLoginLogger implements LogManager {}
