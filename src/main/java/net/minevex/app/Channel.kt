/*
 * Value record for one channel; equality compares all four fields.
 */
package net.minevex.app

data class Channel(val id: Int, val name: String, val extension: String, val directSource: String)
