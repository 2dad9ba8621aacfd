package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.core.Latency
import com.cydara.liquidaccel.data.Nodes

/** 全量测速，返回节点 id → 延迟。 */
internal fun measureAllNodes() = Nodes.list.associate { it.id to Latency.measureNode(it) }
