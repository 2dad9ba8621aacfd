package com.cydara.liquidaccel.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicLong

/** In-memory app state, held in Compose snapshot state so the UI can observe it. */
object AppState {
    var currentTab by mutableStateOf(0)

    var accelerating by mutableStateOf(false)
    /**
     * Null means no latency reading is available.
     */
    var latencyMs by mutableStateOf<Int?>(null)
    var bytesUp by mutableStateOf(0L)
    var bytesDown by mutableStateOf(0L)

    /** Service log text. */
    var serviceLog by mutableStateOf("")

    /** Crash information text. */
    var crashInfo by mutableStateOf("")

    /** Local bridge port. */
    var bridgePort by mutableStateOf(0)

    /** Bridge diagnostics counters. */
    val bridgeAccepted = AtomicLong(0)
    /**
     * AtomicLong rather than snapshot state, so these counters can be bumped from any thread
     * without a snapshot write, but the UI is not notified when they change.
     */
    val bridgeFailed = AtomicLong(0)

    // Appearance settings, initialised from Prefs.
    var glassFx by mutableStateOf(Prefs.glassFx)
    /**
     * Int-specialised state that starts at 0 instead of reading Prefs.
     */
    var wallpaperVersion by mutableIntStateOf(0)
    var blurStrength by mutableStateOf(Prefs.blurStrength)
    var lensStrength by mutableStateOf(Prefs.lensStrength)
    var glassDensity by mutableStateOf(Prefs.glassDensity)
    var glowStrength by mutableStateOf(Prefs.glowStrength)

    var netBoost by mutableStateOf(Prefs.netBoost)
}
