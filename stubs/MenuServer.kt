// Stand-in for the restaurant's menu server, which can't be had here: a small working replacement
// on the JDK's HTTP server, serving the calls the TV display app makes (login, display data,
// heartbeat) and a plain picture per menu item, from the data in menu-data.json beside this file.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=menuserver.MenuServerKt -Dexec.args="PORT"
package menuserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import javax.imageio.ImageIO

class MenuServer(private val dataFile: File, port: Int) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var data = JsonObject()
    private var dataTime = 0L
    private val tokens = mutableMapOf<String, Int>()       // every token issued -> its TV's id
    private val newestToken = mutableMapOf<Int, String>()  // TV id -> token of the newest login
    private val served = mutableMapOf<Int, String>()       // TV id -> template and menu last sent

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/tv-api/tv-login.php") { reply(it, login(params(it.requestBody.readBytes().decodeToString()), it)) }
        server.createContext("/tv-api/get-display-data.php") { reply(it, displayData(params(it.requestURI.rawQuery), it)) }
        server.createContext("/tv-heartbeat.php") { reply(it, heartbeat(params(it.requestBody.readBytes().decodeToString()))) }
        server.createContext("/images/") { picture(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun login(form: Map<String, String>, exchange: HttpExchange): JsonObject {
        val account = form["account"].orEmpty()
        val password = form["password"].orEmpty()
        if (account.isEmpty() || password.isEmpty()) return answer(400, "请输入账号和密码")
        val entry = accounts().firstOrNull { it["account"].asString == account }
            ?: return answer(404, "账号不存在")
        if (entry["password"].asString != password) return answer(403, "密码错误")
        val tvId = entry.getAsJsonObject("tv")["id"].asInt
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = tvId
        newestToken[tvId] = token
        return answer(200, "登录成功", display(entry, token, exchange))
    }

    private fun displayData(query: Map<String, String>, exchange: HttpExchange): JsonObject {
        val token = query["token"].orEmpty()
        val entry = tvEntry(tokens[token])
        if (entry == null || query["tv_id"] != tokens[token].toString()) return answer(401, "登录已失效，请重新登录")
        return answer(200, "ok", display(entry, token, exchange))
    }

    private fun heartbeat(form: Map<String, String>): JsonObject {
        val tvId = tokens[form["token"].orEmpty()]
        val entry = tvEntry(tvId)
        if (entry == null || form["tv_id"] != tvId.toString()) return answer(401, "登录已失效，请重新登录")
        val needRefresh = when {
            newestToken[tvId] != form["token"] -> 2
            served[tvId] != contents(entry) -> 1
            else -> 0
        }
        return answer(200, "ok", JsonObject().apply { addProperty("need_refresh", needRefresh) })
    }

    // A TV's display data: tv, template (merge_cells as a JSON string) and its items in pages
    private fun display(entry: JsonObject, token: String, exchange: HttpExchange): JsonObject {
        val tv = entry.getAsJsonObject("tv")
        served[tv["id"].asInt] = contents(entry)
        val template = tv.getAsJsonObject("template").deepCopy()
        val merged = template.getAsJsonArray("merge_cells") ?: JsonArray()
        template.addProperty("merge_cells", merged.toString())
        val host = "http://${exchange.requestHeaders.getFirst("Host")}/images/"
        val items = tv.getAsJsonArray("items").map { item ->
            item.asJsonObject.deepCopy().apply { addProperty("image_url", "$host${this["id"].asInt}.png") }
        }
        val pages = items.chunked(maxOf(1, cellsShown(template, merged))).map { page -> JsonArray().apply { page.forEach(::add) } }
        return JsonObject().apply {
            add("tv", JsonObject().apply {
                add("id", tv["id"])
                add("name", tv["name"])
                addProperty("token", token)
            })
            add("template", template)
            add("pages", JsonArray().apply { pages.forEach(::add) })
            addProperty("total_pages", pages.size)
        }
    }

    // cols x rows, less the cells a merged cell covers beside its own top-left one
    private fun cellsShown(template: JsonObject, merged: JsonArray): Int {
        val cols = template["cols"].asInt
        val covered = mutableSetOf<Int>()
        for (cell in merged.map { it.asJsonObject }) {
            val row = cell["row"].asInt
            val col = cell["col"].asInt
            for (r in row until row + cell["rowspan"].asInt) {
                for (c in col until col + cell["colspan"].asInt) {
                    if (r != row || c != col) covered.add(r * cols + c)
                }
            }
        }
        return cols * template["rows"].asInt - covered.size
    }

    // One solid colour per item, from its id
    private fun picture(exchange: HttpExchange) {
        val id = exchange.requestURI.path.substringAfterLast('/').substringBefore('.').toIntOrNull() ?: 0
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor(id * 0.137f % 1f, 0.6f, 0.85f)
        graphics.fillRect(0, 0, 160, 120)
        graphics.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.use { it.write(png) }
    }

    private fun contents(entry: JsonObject): String {
        val tv = entry.getAsJsonObject("tv")
        return tv["template"].toString() + tv["items"].toString()
    }

    private fun tvEntry(tvId: Int?) = accounts().firstOrNull { it.getAsJsonObject("tv")["id"].asInt == tvId }

    // The data file is read again whenever it changes
    private fun accounts(): List<JsonObject> {
        if (dataFile.lastModified() != dataTime) {
            dataTime = dataFile.lastModified()
            data = JsonParser.parseString(dataFile.readText()).asJsonObject
        }
        return data.getAsJsonArray("accounts").map { it.asJsonObject }
    }

    private fun answer(code: Int, msg: String, data: JsonObject? = null) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        if (data != null) add("data", data)
    }

    private fun params(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(exchange: HttpExchange, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = MenuServer(File(args.getOrElse(1) { "stubs/menu-data.json" }), args.getOrElse(0) { "8080" }.toInt())
    server.start()
    println("Menu server on ${server.url}")
}
