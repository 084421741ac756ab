// Stand-in for the game's server and the town search, which cannot run here: it keeps games and
// players in memory and answers the app's HTTP calls with JSON computed from the requests.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An error answered as `{"error": message, "code": code}` with the given HTTP status. */
private class ApiError(val status: Int, override val message: String, val code: String) : Exception(message)

private fun badRequest(message: String = "Bad request") = ApiError(400, message, "bad_request")
private fun invalidHostToken() = ApiError(403, "Invalid host token", "invalid_host_token")
private fun now() = System.currentTimeMillis() / 1000

/** Typed, validating access to the fields of a JSON request body. */
private class Body(val o: JsonObject) {
    private fun prim(name: String): JsonPrimitive? {
        val e = o.get(name) ?: return null
        if (e.isJsonNull) return null
        if (!e.isJsonPrimitive) throw badRequest("$name has the wrong type")
        return e.asJsonPrimitive
    }

    private fun <T> num(name: String, read: (JsonPrimitive) -> T): T? = prim(name)?.let {
        try {
            read(it)
        } catch (e: NumberFormatException) {
            throw badRequest("$name must be a number")
        }
    }

    fun str(name: String): String? = prim(name)?.asString
    fun int(name: String): Int? = num(name) { it.asInt }
    fun long(name: String): Long? = num(name) { it.asLong }
    fun double(name: String): Double? = num(name) { it.asDouble }
    fun bool(name: String): Boolean? = prim(name)?.let { if (it.isBoolean) it.asBoolean else throw badRequest("$name must be a boolean") }
}

private class BoundaryEvent(
    val playerId: String, val eventType: String, val lat: Double?, val lon: Double?,
    val clientTimestamp: Long?, val receivedAt: Long,
)

private class Player(
    val playerId: String, val role: String, val displayName: String?,
    val transport: String, val phoneNumber: String?,
) {
    var status = "active"
    var lat: Double? = null
    var lon: Double? = null
    var updatedAt: Long? = null
    var respawnUntil: Long? = null
    var leftAt: Long? = null
    var locationEvents = 0
    val tags = mutableListOf<Map<String, Any?>>()
    val boundaryEvents = mutableListOf<BoundaryEvent>()
    val eventIds = HashSet<String>()

    /** Status as seen now: a finished respawn cooldown counts as active again. */
    fun effectiveStatus(now: Long) =
        if (status == "respawning" && (respawnUntil ?: 0) <= now) "active" else status

    /** True if [eventId] was already recorded for this player; otherwise records it and returns false. */
    fun seen(eventId: String?) = eventId != null && !eventIds.add(eventId)
}

private class Game(
    val gameId: String, val hostToken: String, val updateIntervalSeconds: Int, val respawnCooldownSeconds: Int,
    val boundaryPolygon: JsonElement, val smsRelayNumber: String?, val createdAt: Long, val endsAt: Long,
) {
    val players = LinkedHashMap<String, Player>()
    val boundaryEvents = mutableListOf<BoundaryEvent>()
    var lastHeartbeat: Map<String, Any?>? = null
}

class GameServer(port: Int = 0, townsFile: File = File("stubs/server/towns.json")) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val lock = Any()
    private val games = HashMap<String, Game>()
    private val towns: List<Pair<String, JsonObject>> = loadTowns(townsFile)

    /** The bound port (the real one when 0 was asked). */
    val port: Int = server.address.port

    init {
        server.executor = executor
        server.createContext("/") { handle(it) }
    }

    fun start(): GameServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun loadTowns(file: File): List<Pair<String, JsonObject>> {
        if (!file.isFile) {
            System.err.println("GameServer: town file ${file.absolutePath} not found, town search will find nothing")
            return emptyList()
        }
        return JsonParser.parseString(file.readText()).asJsonArray.map {
            val town = it.asJsonObject
            normalize(town.get("display_name").asString) to town
        }
    }

    private fun handle(ex: HttpExchange) {
        val (status, answer) = try {
            200 to route(ex)
        } catch (e: ApiError) {
            e.status to mapOf("error" to e.message, "code" to e.code)
        } catch (e: Exception) {
            500 to mapOf("error" to "Internal error: $e", "code" to "internal_error")
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod.uppercase(Locale.ROOT)
        val query = parseQuery(ex.requestURI.rawQuery)
        fun expect(m: String) {
            if (method != m) throw ApiError(405, "Method not allowed", "method_not_allowed")
        }
        if (path.endsWith("/search")) {
            expect("GET")
            return search(query["q"].orEmpty(), query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 10)
        }
        if (path.endsWith("/games")) {
            expect("POST")
            val body = readBody(ex)
            return synchronized(lock) { createGame(body) }
        }
        val match = GAME_ROUTE.matchEntire(path) ?: throw ApiError(404, "Not found", "not_found")
        val (id, action) = match.destructured
        if (action in GET_ACTIONS) expect("GET") else expect("POST")
        val body = if (method == "POST") readBody(ex) else null
        return synchronized(lock) {
            val game = games[id] ?: throw ApiError(404, "Game not found", "game_not_found")
            when (action) {
                "join" -> join(game, body!!)
                "location" -> location(game, body!!)
                "feed" -> feed(game, query["playerId"])
                "observer-feed" -> observerFeed(game, ex.requestHeaders.getFirst("Authorization"))
                "tag" -> tag(game, body!!)
                "boundary-event" -> boundaryEvent(game, body!!)
                "respawn" -> respawn(game, body!!)
                "leave" -> leave(game, body!!)
                "sync" -> sync(game, body!!)
                "stats" -> stats(game, query["playerId"])
                else -> heartbeat(game, body!!)
            }
        }
    }

    private fun readBody(ex: HttpExchange): Body {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return Body(JsonObject())
        val json = try {
            JsonParser.parseString(text)
        } catch (e: JsonParseException) {
            throw badRequest()
        }
        if (!json.isJsonObject) throw badRequest()
        return Body(json.asJsonObject)
    }

    private fun createGame(b: Body): Any {
        val interval = b.int("updateIntervalSeconds")
        val cooldown = b.int("respawnCooldownSeconds")
        val duration = b.int("durationSeconds")
        val polygon = b.o.get("boundaryPolygon")?.takeIf { it.isJsonObject }
        fun invalid(msg: String): Nothing = throw ApiError(400, msg, "invalid_game")
        if (duration == null || duration <= 0) invalid("durationSeconds must be positive")
        if (interval == null || interval <= 0) invalid("updateIntervalSeconds must be positive")
        if (cooldown == null || cooldown < 0) invalid("respawnCooldownSeconds must not be negative")
        if (polygon == null) invalid("boundaryPolygon is required")
        var gameId: String
        do {
            gameId = (1..6).map { ID_CHARS.random() }.joinToString("")
        } while (gameId in games)
        val now = now()
        val game = Game(gameId, UUID.randomUUID().toString(), interval, cooldown, polygon,
            b.str("smsRelayNumber"), now, now + duration)
        games[gameId] = game
        return mapOf("gameId" to gameId, "status" to "active", "hostToken" to game.hostToken,
            "smsRelayNumber" to game.smsRelayNumber, "durationSeconds" to duration, "endsAt" to game.endsAt)
    }

    private fun join(game: Game, b: Body): Any {
        val role = b.str("role")
        if (role !in setOf("civilian", "mafia", "observer")) {
            throw ApiError(400, "Role must be civilian, mafia or observer", "invalid_role")
        }
        if (role == "observer" && b.str("hostToken") != game.hostToken) throw invalidHostToken()
        if (now() >= game.endsAt) throw ApiError(409, "Game has ended", "game_over")
        val player = Player(UUID.randomUUID().toString(), role!!, b.str("displayName")?.trim()?.ifEmpty { null },
            b.str("transport") ?: "data", b.str("phoneNumber"))
        game.players[player.playerId] = player
        return mapOf("playerId" to player.playerId, "role" to role, "displayName" to player.displayName,
            "smsGatewayNumber" to game.smsRelayNumber,
            "game" to mapOf("gameId" to game.gameId, "updateIntervalSeconds" to game.updateIntervalSeconds,
                "respawnCooldownSeconds" to game.respawnCooldownSeconds,
                "boundaryPolygon" to game.boundaryPolygon, "endsAt" to game.endsAt))
    }

    /** The calling player: by `playerId`, or for SMS relayed by the observer, by host token + sender phone. */
    private fun caller(game: Game, b: Body): Player {
        b.str("playerId")?.let { return findPlayer(game, it) }
        val phone = b.str("senderPhone")
        if (b.str("source") != "sms" && phone == null) throw badRequest("playerId is required")
        if (b.str("hostToken") != game.hostToken) throw invalidHostToken()
        val wanted = phone?.filterNot { it.isWhitespace() }
        val matches = game.players.values.filter {
            wanted != null && it.phoneNumber?.filterNot { c -> c.isWhitespace() } == wanted
        }
        return matches.lastOrNull { it.status != "left" } ?: matches.lastOrNull()
            ?: throw ApiError(404, "Unknown sender", "unknown_sender")
    }

    private fun findPlayer(game: Game, playerId: String?) =
        game.players[playerId] ?: throw ApiError(404, "Player not found", "player_not_found")

    private fun location(game: Game, b: Body): Any {
        val p = caller(game, b)
        val lat = b.double("lat")
        val lon = b.double("lon")
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            throw badRequest("lat and lon are required and must be valid coordinates")
        }
        if (p.seen(b.str("eventId"))) {
            return mapOf("ok" to true, "duplicate" to true, "lat" to (p.lat ?: lat), "lon" to (p.lon ?: lon),
                "updatedAt" to p.updatedAt)
        }
        p.lat = lat
        p.lon = lon
        p.updatedAt = now()
        p.locationEvents++
        return mapOf("ok" to true, "lat" to lat, "lon" to lon, "updatedAt" to p.updatedAt)
    }

    private fun feed(game: Game, playerId: String?): Any {
        val p = findPlayer(game, playerId)
        if (p.role != "mafia") throw ApiError(403, "Only mafia can see the feed", "not_mafia")
        val now = now()
        val visible = game.players.values.filter {
            it.role == "civilian" && it.lat != null && it.lon != null && it.effectiveStatus(now) == "active"
        }
        return mapOf("players" to visible.map {
            mapOf("playerId" to it.playerId, "lat" to it.lat, "lon" to it.lon, "radiusMeters" to RADIUS_METERS)
        })
    }

    private fun observerFeed(game: Game, authorization: String?): Any {
        val token = authorization?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        if (token != game.hostToken) throw ApiError(401, "Invalid host token", "unauthorized")
        val players = game.players.values.filter { it.role != "observer" }.map {
            mapOf("playerId" to it.playerId, "role" to it.role, "displayName" to it.displayName,
                "lat" to it.lat, "lon" to it.lon, "updatedAt" to it.updatedAt)
        }
        val events = game.boundaryEvents.map {
            mapOf("playerId" to it.playerId, "eventType" to it.eventType, "lat" to it.lat, "lon" to it.lon,
                "clientTimestamp" to it.clientTimestamp, "receivedAt" to it.receivedAt)
        }
        return mapOf("players" to players, "boundaryEvents" to events, "generatedAt" to now(), "endsAt" to game.endsAt)
    }

    private fun validOutcome(b: Body): String {
        val outcome = b.str("outcome")
        if (outcome != "out" && outcome != "respawn") throw badRequest("outcome must be \"out\" or \"respawn\"")
        return outcome
    }

    private fun validEventType(b: Body): String {
        val type = b.str("eventType")
        if (type != "exited" && type != "reentered") throw badRequest("eventType must be \"exited\" or \"reentered\"")
        return type
    }

    private fun recordTag(p: Player, outcome: String, b: Body) {
        p.tags += mapOf("outcome" to outcome, "message" to b.str("message"), "at" to now(),
            "clientTimestamp" to b.long("clientTimestamp"))
    }

    private fun recordBoundary(game: Game, p: Player, eventType: String, b: Body) {
        val event = BoundaryEvent(p.playerId, eventType, b.double("lat"), b.double("lon"), b.long("clientTimestamp"), now())
        game.boundaryEvents += event
        p.boundaryEvents += event
    }

    private fun requireNotLeft(p: Player) {
        if (p.status == "left") throw ApiError(409, "Player has left the game", "player_left")
    }

    private fun tag(game: Game, b: Body): Any {
        val p = caller(game, b)
        val outcome = validOutcome(b)
        requireNotLeft(p)
        if (p.seen(b.str("eventId"))) return mapOf("ok" to true, "duplicate" to true, "status" to p.effectiveStatus(now()))
        recordTag(p, outcome, b)
        if (game.respawnCooldownSeconds > 0) {
            p.status = "respawning"
            p.respawnUntil = now() + game.respawnCooldownSeconds
            return mapOf("ok" to true, "status" to p.status, "respawnUntil" to p.respawnUntil)
        }
        p.status = "out"
        p.respawnUntil = null
        return mapOf("ok" to true, "status" to p.status)
    }

    private fun boundaryEvent(game: Game, b: Body): Any {
        val p = caller(game, b)
        val type = validEventType(b)
        if (p.seen(b.str("eventId"))) return mapOf("ok" to true, "duplicate" to true)
        recordBoundary(game, p, type, b)
        return mapOf("ok" to true)
    }

    private fun respawn(game: Game, b: Body): Any {
        val p = caller(game, b)
        requireNotLeft(p)
        if (p.status == "out") throw ApiError(409, "Player is out of the game", "player_out")
        if (p.seen(b.str("eventId"))) return mapOf("ok" to true, "duplicate" to true, "status" to p.effectiveStatus(now()))
        p.status = "active"
        p.respawnUntil = null
        return mapOf("ok" to true, "status" to p.status)
    }

    private fun leave(game: Game, b: Body): Any {
        val p = caller(game, b)
        if (p.status == "left") return mapOf("ok" to true, "status" to "left", "alreadyLeft" to true)
        p.seen(b.str("eventId"))
        p.status = "left"
        p.leftAt = now()
        return mapOf("ok" to true, "status" to "left", "alreadyLeft" to false)
    }

    private fun sync(game: Game, b: Body): Any {
        val p = findPlayer(game, b.str("playerId"))
        val raw = b.o.get("events")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw badRequest("events must be a list")
        // Validate the whole batch first so that a bad event records nothing.
        val events = raw.map { e ->
            if (!e.isJsonObject) throw badRequest("each event must be an object")
            val ev = Body(e.asJsonObject)
            val eventId = ev.str("eventId") ?: throw badRequest("each event needs an eventId")
            when (ev.str("type")) {
                "location" -> if (ev.double("lat") == null || ev.double("lon") == null) throw badRequest("location events need lat and lon")
                "tag" -> validOutcome(ev)
                "boundary" -> validEventType(ev)
                else -> throw badRequest("event type must be location, tag or boundary")
            }
            eventId to ev
        }
        var accepted = 0
        var duplicates = 0
        for ((eventId, ev) in events) {
            if (p.seen(eventId)) {
                duplicates++
                continue
            }
            when (ev.str("type")) {
                "location" -> p.locationEvents++
                "tag" -> recordTag(p, validOutcome(ev), ev)
                else -> recordBoundary(game, p, validEventType(ev), ev)
            }
            accepted++
        }
        return mapOf("ok" to true, "accepted" to accepted, "duplicates" to duplicates)
    }

    private fun stats(game: Game, playerId: String?): Any {
        val now = now()
        if (now < game.endsAt) {
            throw ApiError(409, "Results become available after the game ends", "game_not_over")
        }
        findPlayer(game, playerId)
        val players = game.players.values.map { p ->
            mapOf("playerId" to p.playerId, "role" to p.role, "displayName" to p.displayName,
                "status" to p.effectiveStatus(now), "respawnUntil" to p.respawnUntil, "leftAt" to p.leftAt,
                "timesTagged" to p.tags.size, "tags" to p.tags,
                "boundaryEvents" to p.boundaryEvents.map {
                    mapOf("eventType" to it.eventType, "lat" to it.lat, "lon" to it.lon, "at" to it.receivedAt,
                        "clientTimestamp" to it.clientTimestamp)
                })
        }
        val counts = mapOf(
            "locationEvents" to game.players.values.sumOf { it.locationEvents },
            "tagEvents" to game.players.values.sumOf { it.tags.size },
            "boundaryEvents" to game.boundaryEvents.size,
        )
        return mapOf("game" to mapOf("gameId" to game.gameId, "status" to "ended", "createdAt" to game.createdAt,
            "endsAt" to game.endsAt), "players" to players, "counts" to counts)
    }

    private fun heartbeat(game: Game, b: Body): Any {
        if (b.str("hostToken") != game.hostToken) throw invalidHostToken()
        game.lastHeartbeat = mapOf("playerId" to b.str("playerId"), "receiveSmsGranted" to b.bool("receiveSmsGranted"),
            "received" to b.int("received"), "forwarded" to b.int("forwarded"), "queued" to b.int("queued"),
            "note" to b.str("note"), "at" to now())
        return mapOf("ok" to true)
    }

    /** Town search: accent- and case-insensitive substring match on display_name. */
    private fun search(q: String, limit: Int): Any {
        val wanted = normalize(q.trim())
        if (wanted.isEmpty()) return emptyList<Any>()
        return towns.filter { it.first.contains(wanted) }.take(limit).map { it.second }
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val RADIUS_METERS = 75.0
        val GET_ACTIONS = setOf("feed", "observer-feed", "stats")
        val GAME_ROUTE = Regex(".*/games/([^/]+)/(join|location|feed|observer-feed|tag|boundary-event|respawn|leave|sync|stats|heartbeat)")
        val MARKS = Regex("\\p{M}+")

        fun normalize(s: String) = MARKS.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase(Locale.ROOT)

        fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val key = it.substringBefore('=')
            val value = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("MAFIATAG_SERVER_PORT")?.toIntOrNull() ?: 8080
    val server = GameServer(port).start()
    println("Game server on http://127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
