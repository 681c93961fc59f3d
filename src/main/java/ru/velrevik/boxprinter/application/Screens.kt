/*
 * Cicerone screen keys; Status() builds a new StatusFragment each time the navigator shows it.
 */
package ru.velrevik.boxprinter.application

import com.github.terrakok.cicerone.androidx.FragmentScreen
import ru.velrevik.boxprinter.application.status.StatusFragment

object Screens {
    fun Status() = FragmentScreen { StatusFragment.newInstance() }
}
