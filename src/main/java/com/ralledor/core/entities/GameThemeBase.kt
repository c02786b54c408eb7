package com.ralledor.core.entities

/** The theme a game's theme starts from. */
class GameThemeBase
