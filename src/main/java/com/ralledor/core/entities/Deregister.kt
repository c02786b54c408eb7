package com.ralledor.core.entities

/**
 * The account whose deletion the player is asked to confirm.
 */
class Deregister(val playerId: String)
