/*
 * Defines two fixed pieces of card content as composable lambdas with a BoxScope receiver, so
 * either can be passed wherever Box content is expected; neither reads the scope or any state.
 * Both stack left-aligned text in a padded column, pairing a small secondary-colored label with
 * larger primary-colored values.
 */
package com.cydara.liquidaccel.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary

/**
 * Lists the developer and the protocol stack under two labels; the 6 dp gaps tie each value to its
 * label while the 18 dp gap separates the two groups.
 */
val aboutInfoContent: @Composable BoxScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("开发者", color = InkSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Text("Sample Dev", color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(18.dp))
        Text("技术内核", color = InkSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Text("VLESS + Reality 协议 · Xray-core", color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Each credit row puts the project name at the start and its role and license at the end.
 */
val acknowledgementsContent: @Composable BoxScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("开源致谢", color = InkSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text("Backdrop", color = InkPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes all width left over in the row, which pushes the license
            // text to the trailing edge instead of leaving it beside the name.
            Spacer(Modifier.weight(1f))
            Text("液态玻璃 · Apache 2.0", color = InkSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text("Xray-core", color = InkPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text("代理内核 · MPL 2.0", color = InkSecondary, fontSize = 12.sp)
        }
    }
}
