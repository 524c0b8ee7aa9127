/*
 * Named entry with a string id defaulting to "0" and a mutable selection flag.
 */
package com.lanrovio.detransport.models

data class TransportName(val name: String = "",  val id: String = "0", var selected: Boolean = false)
