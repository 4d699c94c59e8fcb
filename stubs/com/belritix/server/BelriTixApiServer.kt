// Stand-in for the BelriTix API server: the account API the client calls, on the JDK's HTTP server,
// with users and tokens in memory.
package com.belritix.server

import com.belritix.client.parseJsonObject
import com.belritix.client.string
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** [port] 0 takes a free one; [nodes] are `name=host:port`, none lists itself. */
class BelriTixApiServer(port: Int, nodes: List<String>) {
    private val http = HttpServer.create(InetSocketAddress(port), 0)
    val port = http.address.port
    private val passwords = ConcurrentHashMap<String, String>()
    private val emails = ConcurrentHashMap<String, String>()
    private val nodeList = JsonArray()

    init {
        for ((index, spec) in nodes.ifEmpty { listOf("本机=localhost:${this.port}") }.withIndex()) {
            val (name, host, nodePort) = spec.split("=", ":")
            nodeList.add(JsonObject().apply {
                addProperty("id", "${index + 1}")
                addProperty("name", name)
                addProperty("host", host)
                addProperty("port", nodePort.toInt())
            })
        }
        http.createContext("/api/v1/", ::handle)
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = parseJsonObject(exchange.requestBody.reader().readText()) ?: JsonObject()
        val email = body.string("email")
        val password = body.string("password")
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val reply = JsonObject()
        fun fail(status: Int, message: String) = status.also { reply.addProperty("error", message) }
        fun issue(email: String) = 200.also { reply.addProperty("token", UUID.randomUUID().toString().also { emails[it] = email }) }
        val status = when (exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api/v1")) {
            "POST /auth/register" -> when {
                email.isEmpty() || password.isEmpty() -> fail(400, "邮箱和密码不能为空")
                passwords.putIfAbsent(email, password) != null -> fail(409, "该邮箱已注册")
                else -> issue(email)
            }
            "POST /auth/login" -> if (password.isNotEmpty() && passwords[email] == password) issue(email) else fail(401, "邮箱或密码错误")
            "POST /auth/logout" -> 200.also { emails.remove(token) }
            "GET /account" -> emails[token]?.let {
                reply.addProperty("email", it)
                reply.add("nodes", nodeList)
                200
            } ?: fail(401, "登录已失效，请重新登录")
            else -> fail(404, "接口不存在")
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Arguments: the port (8080 when none), then nodes as `name=host:port`. */
fun main(args: Array<String>) {
    val server = BelriTixApiServer(args.getOrNull(0)?.toInt() ?: 8080, args.drop(1))
    println("BelriTix API stand-in on http://localhost:${server.port}")
}
