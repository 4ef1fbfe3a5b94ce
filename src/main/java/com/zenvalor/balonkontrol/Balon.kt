/*
 * Mutable ball state: position, radius, color, velocity, moving flag and tip.
 */
package com.zenvalor.balonkontrol

data class Balon(
    var x: Float, var y: Float, var radius: Float, var color: Int,
    var speedX: Float = 0f, var speedY: Float = 0f, var isMoving: Boolean = false,
    var tip: Int = 0
)
