package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete

/**
 * body must be noinline because the non-inlined DELETE handler lambda captures it.
 */
inline fun <reified TResponse: Any> Route.deleteOrRaise(
    statusCode: HttpStatusCode,
    noinline body: suspend Raise<Response>.(context: RoutingContext) -> TResponse
) {
    // Registers a DELETE handler on this route.
    delete {
        respondOrRaise(statusCode, body)
    }
}
