package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.options
import io.ktor.util.reflect.typeInfo

/**
 * Registers an OPTIONS handler whose body can raise a Response to stop early.
 */
inline fun <reified TResponse> Route.optionsOrRaise(
  statusCode: HttpStatusCode,
  noinline body: suspend Raise<Response>.(RoutingContext) -> TResponse
): Route = options {
  // Reified type info is captured here so the result can be serialized with its full generic type,
  // which erasure would otherwise lose.
  val responseTypeInfo = typeInfo<TResponse>()
  // A raised Response is sent as it is; a normal result is sent with the given status code.
  fold(
    { body(this@options) },
    { respondSafely(call, it) },
    { respondSafely(call, statusCode, it, responseTypeInfo) },
  )
}
