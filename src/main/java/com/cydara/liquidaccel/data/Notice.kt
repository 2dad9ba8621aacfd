/*
 * Plain value holder for a notice's title, content and ts.
 */
package com.cydara.liquidaccel.data

data class Notice(val title: String, val content: String, val ts: Long)
