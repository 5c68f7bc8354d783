package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete

/**
 * Registers a DELETE handler; reified TResponse reaches respondOrRaise as a concrete type,
 * statusCode defaulting to OK.
 */
public inline fun <reified TResponse : Any> Route.deleteOrRaise(statusCode: HttpStatusCode = HttpStatusCode.OK, crossinline body: suspend Raise<Response>.(context: RoutingContext) -> TResponse) {
    delete {
        respondOrRaise(statusCode, body)
    }
}
