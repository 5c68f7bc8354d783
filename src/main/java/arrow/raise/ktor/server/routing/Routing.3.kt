package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.util.reflect.typeInfo

/**
 * Registers a GET handler whose body may raise a Response to short-circuit instead of returning
 * TResponse.
 */
public inline fun <reified TResponse : Any> Route.getOrRaise(
    statusCode: HttpStatusCode,
    noinline body: suspend Raise<Response>.(ctx: RoutingContext) -> TResponse
): Route = get {
    // Captured from the reified type so the response serializer knows the full generic type, which
    // erasure would hide at runtime.
    val typeInfo = typeInfo<TResponse>()

    // A raised Response is sent as is; a normal result is sent with the given status code.
    fold(
        block = { body(this@get) },
        recover = { res: Response -> respondSafely(call, res) },
        transform = { res -> respondSafely(call, statusCode, res, typeInfo) }
    )
}
