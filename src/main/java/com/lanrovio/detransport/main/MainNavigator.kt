/*
 * Lets the view model ask its screen to redraw route lists.
 */
package com.lanrovio.detransport.main

interface MainNavigator {
    fun notifyAdapter()
}
