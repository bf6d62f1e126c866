/*
 * Holds one battery's diagnostic readings as a mutable record that kotlinx.serialization can
 * encode, with zero, false or empty defaults.
 */
package com.example.m18diag.states

import java.time.ZonedDateTime
import kotlinx.serialization.Serializable

/**
 * The default mfg_date is the time the object is created, and ZonedDateTimeSerializer encodes it.
 * The default cell_voltage holds five zeros.
 */
@Serializable
data class BatteryDataState(
    var cell_voltage: IntArray = intArrayOf(0,0,0,0,0),
    var imbalance: Double = 0.0,
    var first_charge_days: Int = 0,
    var total_charge_time: Int = 0,
    var total_charge_count: Int = 0,
    var serial_num: Int = 0,
    @Serializable(with = ZonedDateTimeSerializer::class)
    var mfg_date: ZonedDateTime = ZonedDateTime.now(),
    var temperature: Int = 0,
    var num_tool_overheats: Int = 0,
    var is_forge: Boolean = false,
    var battery_type: Int = 0,
    var loaded: Boolean = false,
    var idToken: String = "",
    var alt_serial_num: String = ""
    )
