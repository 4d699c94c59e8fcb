// Stand-in for the BelriTix API server: the account API the client calls, on the JDK's HTTP server,
// with users and tokens in memory. Its nodes are `name=host:port`; with none it lists itself.
package com.belritix.server

import com.belritix.client.parseJsonObject
import com.belritix.client.string
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BelriTixApiServer(port: Int, nodes: List<String>) {
    private val http = HttpServer.create(InetSocketAddress(port), 0)
    val port = http.address.port
    private val passwords = ConcurrentHashMap<String, String>()
    private val emails = ConcurrentHashMap<String, String>()
    private val nodeList = Gson().toJsonTree(nodes.ifEmpty { listOf("本机=localhost:${this.port}") }.mapIndexed { index, spec ->
        val (name, host, nodePort) = spec.split("=", ":")
        mapOf("id" to "${index + 1}", "name" to name, "host" to host, "port" to nodePort.toInt())
    })

    init {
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
        val status = when (exchange.requestURI.path.removePrefix("/api/v1")) {
            "/auth/register" -> when {
                email.isEmpty() || password.isEmpty() -> fail(400, "邮箱和密码不能为空")
                passwords.putIfAbsent(email, password) != null -> fail(409, "该邮箱已注册")
                else -> issue(email)
            }
            "/auth/login" -> if (password.isNotEmpty() && passwords[email] == password) issue(email) else fail(401, "邮箱或密码错误")
            "/auth/logout" -> 200.also { emails.remove(token) }
            "/account" -> emails[token]?.let {
                reply.addProperty("email", it)
                reply.add("nodes", nodeList)
                200
            } ?: fail(401, "请重新登录")
            else -> fail(404, "接口不存在")
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Arguments: the port (8080 when none), then the nodes. */
fun main(args: Array<String>) {
    val server = BelriTixApiServer(args.getOrNull(0)?.toInt() ?: 8080, args.drop(1))
    println("BelriTix API stand-in on http://localhost:${server.port}")
}
