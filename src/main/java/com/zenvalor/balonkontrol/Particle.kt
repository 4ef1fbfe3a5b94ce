/*
 * Mutable particle state: position, radius, color, velocity and alpha, starting fully opaque
 * (255).
 */
package com.zenvalor.balonkontrol

data class Particle(
    var x: Float, var y: Float, var radius: Float, var color: Int,
    var speedX: Float, var speedY: Float, var alpha: Int = 255
)
