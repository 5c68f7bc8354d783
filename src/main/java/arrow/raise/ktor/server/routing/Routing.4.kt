package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.options
import kotlin.experimental.ExperimentalTypeInference

/**
 * Adds an OPTIONS routing point using a [Raise] context and responds to it using the [body].
 *
 * A [Response] raised from the [body] block is responded with as is, while a returned value
 * is responded with using the given [statusCode].
 *
 * @param TResponse type of the value returned by [body].
 * @param statusCode to respond with when returning [TResponse].
 * @param body to execute in case the request is matched.
 */
@OptIn(ExperimentalTypeInference::class)
public inline fun <reified TResponse : Any> Route.optionsOrRaise(
  statusCode: HttpStatusCode,
  @BuilderInference noinline body: suspend Raise<Response>.(RoutingContext) -> TResponse
): Route = options {
  // The body is handed on as a value rather than called here, which is why it is noinline; it runs
  // inside the OPTIONS handler's RoutingContext, so that context becomes its argument.
  respondOrRaise(statusCode, body)
}
