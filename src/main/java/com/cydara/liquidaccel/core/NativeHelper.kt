/*
 * JNI bindings into the native_helper library, which is loaded when the object is first accessed.
 * XrayRunner reads index 0 of nativeSpawn's result as the pid.
 */
package com.cydara.liquidaccel.core

object NativeHelper {
    init {
        System.loadLibrary("native_helper")
    }
    external fun nativeSpawn(
        binPath: String,
        args: Array<String>,
        env: Array<String>,
        tunFd: Int,
        logPath: String
    ): LongArray
    external fun nativeIsAlive(pid: Long): Boolean
    external fun nativeKill(pid: Long)
    external fun nativeWait(pid: Long)
}
