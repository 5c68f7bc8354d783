package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.patch

/**
 * Inline keeps TResponse reified; body is crossinline because it runs inside the patch handler
 * lambda.
 */
public inline fun <reified TResponse> Route.patchOrRaise(
  statusCode: HttpStatusCode,
  crossinline body: suspend Raise<Response>.(RoutingContext) -> TResponse
) {
  patch {
    respondOrRaise(statusCode = statusCode, body = body)
  }
}
