// Stand-in for the geo-IP service (https://ipapi.co/json) that VpnScanner asks for the country of
// the device's public address. Runs and tests point `verify.geo.url` at it. It answers the CALLER's
// address from the address table it is given; an address not in the table gets the service's
// error form, which has no country_code.
package stubs.geo

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class GeoIpStub(private val countryByAddress: Map<String, String>, private val port: Int = 0) {
    private var server: HttpServer? = null

    /** Starts the server on the loopback address; returns its lookup URL. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { exchange ->
            val ip = exchange.remoteAddress.address.hostAddress
            val country = countryByAddress[ip]
            val body = if (country != null) """{"ip": "$ip", "country_code": "$country"}"""
            else """{"ip": "$ip", "error": true, "reason": "Unknown address"}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://${s.address.address.hostAddress}:${s.address.port}/json"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}

/** Runs the stand-in until stopped; arguments are `address=COUNTRY` pairs, e.g. `127.0.0.1=AE`. */
fun main(args: Array<String>) {
    val table = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    println(GeoIpStub(table).start())
}
