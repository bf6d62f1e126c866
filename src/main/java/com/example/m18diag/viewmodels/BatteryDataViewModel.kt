/*
 * Holds one battery reading as a BatteryDataState inside a MutableStateFlow and exposes it to
 * observers only as a read-only StateFlow. Every method writes through update, which retries its
 * copy until the swap succeeds, so concurrent setters do not overwrite each other's changes. Most
 * setters replace a single field. updateBatteryData swaps in a whole reading but carries over the
 * ID token already held, so the token survives whether it is set before or after a reading
 * arrives.
 */
package com.example.m18diag.viewmodels

import androidx.lifecycle.ViewModel
import com.example.m18diag.states.BatteryDataState
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BatteryDataViewModel: ViewModel() {
    private val _uiState = MutableStateFlow(BatteryDataState())
    /**
     * Collectors see each new state through this view but cannot assign to it, so all changes must
     * go through the update methods below.
     */
    val uiState: StateFlow<BatteryDataState> = _uiState.asStateFlow()

    /**
     * Takes a whole reading from the device and keeps the ID token the state already holds.
     */
    fun updateBatteryData(t: BatteryDataState) {
        // Only the token is taken from the current state. Any idToken inside the incoming reading
        // is discarded, and every other field comes from the reading as given.
        _uiState.update { currentState ->
            t.copy(idToken = currentState.idToken)
        }
    }

    fun updateSerialNum(t: Int) {
        _uiState.update { currentState ->
            currentState.copy(serial_num = t)
        }
    }

    fun updateCellVoltages(t: IntArray) {
        _uiState.update { currentState ->
            currentState.copy(cell_voltage = t)
        }
    }

    fun updateFirstChargeDays(t: Int) {
        _uiState.update { currentState ->
            currentState.copy(first_charge_days = t)
        }
    }

    fun updateImbalance(t: Double) {
        _uiState.update { currentState ->
            currentState.copy(imbalance = t)
        }
    }

    fun updateTemperature(t: Int) {
        _uiState.update { currentState ->
            currentState.copy(temperature = t)
        }
    }

    fun updateMfgDate(t: ZonedDateTime) {
        _uiState.update { currentState ->
            currentState.copy(mfg_date = t)
        }
    }

    fun updateIsForge(t: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(is_forge = t)
        }
    }

    fun updateNumOverheats(t: Int) {
        _uiState.update { currentState ->
            currentState.copy(num_tool_overheats = t)
        }
    }

    fun updateBatteryType(t: Int) {
        _uiState.update { currentState ->
            currentState.copy(battery_type = t)
        }
    }

    fun updateTotalChargeTime(t: Int) {
        _uiState.update { currentState ->
            currentState.copy(total_charge_time = t)
        }
    }

    fun updateTotalChargeCount(t: Int) {
        _uiState.update { currentState ->
            currentState.copy(total_charge_count = t)
        }
    }

    /**
     * Within this class, this is the only place the token changes. updateBatteryData and the other
     * setters carry it forward unchanged.
     */
    fun updateIdToken(t: String) {
        _uiState.update { currentState ->
            currentState.copy(idToken = t)
        }
    }

    fun updateAltSerialNum(t: String) {
        _uiState.update { currentState ->
            currentState.copy(alt_serial_num = t)
        }
    }
}
