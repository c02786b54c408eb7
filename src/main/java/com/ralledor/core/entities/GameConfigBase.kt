package com.ralledor.core.entities

/** The base of the game's configuration classes. */
abstract class GameConfigBase
