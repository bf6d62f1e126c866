/*
 * Stand-in for the three servers the app talks to and that can't be had here: the M18 Wi-Fi device
 * (GET /getM18), the battery service (GET /query/getBatteryTypes) and the diagnostics server
 * (POST /query/addBattery). One JDK HTTP server on 127.0.0.1 answers all three from what it is
 * given, and pointTheAppHere() sets the app's three address settings to it.
 * On its own: StandInServersKt PORT READING.json BATTERY_TYPES.json
 */
package stubs

import com.example.m18diag.states.BatteryDataState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json

class StandInServers(port: Int, var reading: String, var batteryTypes: String) {
    /** The records the diagnostics server accepted, in the order they came. */
    val records = CopyOnWriteArrayList<BatteryDataState>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/getM18") { it.answer(200, reading) }
        server.createContext("/query/getBatteryTypes") { it.answer(200, batteryTypes) }
        server.createContext("/query/addBattery") { exchange ->
            val record = try {
                Json.decodeFromString(BatteryDataState.serializer(), exchange.requestBody.reader().readText())
            } catch (e: Exception) {
                null
            }
            if (exchange.requestMethod == "POST" && record != null && record.idToken != "") {
                records.add(record)
                exchange.answer(200, "{}")
            } else {
                exchange.answer(400, "{\"error\":\"not a battery record with an idToken\"}")
            }
        }
        server.start()
    }

    fun pointTheAppHere() {
        listOf("m18diag.device", "m18diag.batteryService", "m18diag.diagServer").forEach { System.setProperty(it, url) }
    }

    fun stop() = server.stop(0)

    companion object {
        /** Serves the given files, by default the samples shipped beside this file. */
        fun fromFiles(port: Int, reading: String = "stubs/servers/reading.json", batteryTypes: String = "stubs/servers/battery-types.json") =
            StandInServers(port, File(reading).readText(), File(batteryTypes).readText())
    }

    private fun HttpExchange.answer(code: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val servers = StandInServers.fromFiles(args[0].toInt(), args[1], args[2])
    println("Stand-in servers at ${servers.url}")
}
