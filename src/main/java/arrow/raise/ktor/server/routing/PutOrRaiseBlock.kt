/*
 * Builds a routing handler lambda that hands the given status code and body to respondOrRaise when
 * the route runs.
 */
package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * The body is marked crossinline because it is called inside the returned lambda, not directly in
 * this function.
 */
private inline fun <reified TResponse : Any> putOrRaiseBlock(statusCode: HttpStatusCode, crossinline body: suspend Raise<Response>.(RoutingContext) -> TResponse): suspend RoutingContext.() -> Unit =
  {
    respondOrRaise(statusCode, body)
  }
