package com.cydara.liquidaccel.screens

// ─────────────────────── 更新日志 ───────────────────────
data class Changelog(val version: String, val notes: List<String>)
