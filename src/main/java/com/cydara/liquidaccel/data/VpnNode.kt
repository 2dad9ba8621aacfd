/*
 * Immutable value holding one server entry: display country and colour plus endpoint address and
 * connection parameters.
 */
package com.cydara.liquidaccel.data

import androidx.compose.ui.graphics.Color

data class VpnNode(
    val id: String,
    val country: String,
    val tagColor: Color,
    val server: String,
    val port: Int,
    val uuid: String,
    val sni: String,
    val publicKey: String,
    val shortId: String,
    val flow: String
)
