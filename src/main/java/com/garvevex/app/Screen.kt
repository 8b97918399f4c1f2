package com.garvevex.app

/**
 * Each destination is a singleton, so stack entries need no arguments.
 */
sealed interface Screen {
    data object Card : Screen
    data object Edit : Screen
    data object Settings : Screen
}
