// Stand-in (stubs/) for the app's backend, which cannot be had here: answers
// GET /users/me/history with the JSON data file it is given (the user's history ids and element
// documents), and refuses a request without a Bearer token. Run: HistoryServer.start(file, port).
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class HistoryServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    companion object {
        fun start(dataFile: File, port: Int): HistoryServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.createContext("/") { exchange ->
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val (status, body) = when {
                    exchange.requestMethod != "GET" || exchange.requestURI.path.trimEnd('/') != "/users/me/history" ->
                        404 to """{"error":"not found"}"""
                    exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true || token.isNullOrBlank() ->
                        401 to """{"error":"unauthorized"}"""
                    else -> 200 to dataFile.readText()
                }
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            return HistoryServer(server)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            start(File(args[0]), args.getOrNull(1)?.toInt() ?: 8765)
            println("HistoryServer serving ${args[0]}")
        }
    }
}
