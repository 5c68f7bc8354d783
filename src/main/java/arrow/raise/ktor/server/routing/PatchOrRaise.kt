package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.patch

/**
 * Registers a PATCH route whose body result goes to respondOrRaise with statusCode; this@patch
 * supplies the RoutingContext.
 */
internal inline fun <reified TResponse : Any> Route.patchOrRaise(
  statusCode: HttpStatusCode,
  noinline body: suspend Raise<Response>.(RoutingContext) -> TResponse,
): Route = patch { call.respondOrRaise(statusCode) { body(this@patch) } }
