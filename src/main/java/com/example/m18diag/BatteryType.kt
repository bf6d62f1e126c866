/*
 * Mutable record pairing a battery's cell count with its display name.
 */
package com.example.m18diag

data class BatteryType(var numCells:Int = 0, var name:String = "")
