package com.ralledor.core.entities

/** The game's theme, built on a base theme. */
class GameTheme(base: GameThemeBase)
