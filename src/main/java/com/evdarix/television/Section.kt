/*
 * Navigation sections, each paired with its French display label.
 */
package com.evdarix.television

enum class Section(val label: String) { HOME("Accueil"), LIVE("Live TV"), MOVIES("Films"), SERIES("Séries"), FAVORITES("Favoris"), SETTINGS("Paramètres") }
