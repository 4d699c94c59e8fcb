// Stand-in for the BelriTix API server: the account API the client calls, with users and tokens
// kept in memory, on the JDK's HTTP server.
package com.belritix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Serves `/api/v1` on [port] (0 picks a free one); [nodes] are `name=host:port`, none lists itself. */
class BelriTixApiServer(port: Int, nodes: List<String>) {
    private val http = HttpServer.create(InetSocketAddress(port), 0)
    val port: Int get() = http.address.port
    private val passwords = ConcurrentHashMap<String, String>()
    private val emails = ConcurrentHashMap<String, String>()
    private val nodeList = JsonArray()

    init {
        nodes.ifEmpty { listOf("本机=localhost:${this.port}") }.forEachIndexed { index, spec ->
            val (name, address) = spec.split("=", limit = 2)
            nodeList.add(JsonObject().apply {
                addProperty("id", "${index + 1}")
                addProperty("name", name)
                addProperty("host", address.substringBeforeLast(":"))
                addProperty("port", address.substringAfterLast(":").toInt())
            })
        }
        http.createContext("/api/v1/", ::handle)
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }
            .getOrElse { JsonObject() }
        val email = body.get("email")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val password = body.get("password")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val (status, reply) = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /api/v1/auth/register" -> when {
                email.isEmpty() || password.isEmpty() -> error(400, "邮箱和密码不能为空")
                passwords.putIfAbsent(email, password) != null -> error(409, "该邮箱已注册")
                else -> issueToken(email)
            }
            "POST /api/v1/auth/login" ->
                if (password.isNotEmpty() && passwords[email] == password) issueToken(email) else error(401, "邮箱或密码错误")
            "POST /api/v1/auth/logout" -> 200 to JsonObject().also { emails.remove(token) }
            "GET /api/v1/account" -> emails[token]?.let { owner ->
                200 to JsonObject().apply {
                    addProperty("email", owner)
                    add("nodes", nodeList)
                }
            } ?: error(401, "登录已失效，请重新登录")
            else -> error(404, "接口不存在")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun issueToken(email: String): Pair<Int, JsonObject> {
        val token = UUID.randomUUID().toString()
        emails[token] = email
        return 200 to JsonObject().apply { addProperty("token", token) }
    }

    private fun error(status: Int, message: String) = status to JsonObject().apply { addProperty("error", message) }
}

/** Arguments: port (default 8080), then nodes as `name=host:port`. */
fun main(args: Array<String>) {
    val server = BelriTixApiServer(args.getOrNull(0)?.toInt() ?: 8080, args.drop(1))
    println("BelriTix API stand-in on http://localhost:${server.port}")
}
