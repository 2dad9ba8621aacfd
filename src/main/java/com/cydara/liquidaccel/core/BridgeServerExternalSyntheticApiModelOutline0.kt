/*
 * Declares an empty internal abstract class with no members.
 */
package com.cydara.liquidaccel.core

internal abstract class BridgeServerExternalSyntheticApiModelOutline0 {
}
