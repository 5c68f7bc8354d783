package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.put
import io.ktor.util.reflect.typeInfo

/**
 * Registers a PUT handler whose [body] runs inside [Raise].
 *
 * @param statusCode The HTTP status code used when [body] returns a value.
 * @param body A suspending function that returns a value or raises a [Response].
 */
inline fun <reified TResponse : Any> Route.putOrRaise(
  statusCode: HttpStatusCode,
  crossinline body: suspend Raise<Response>.(RoutingContext) -> TResponse,
): Route = put {
  // Captured from the reified type so serialization sees the declared generic type, which the
  // runtime class of the value would lose to erasure.
  val responseTypeInfo = typeInfo<TResponse>()
  // A raised Response is sent as given; only a returned value gets statusCode.
  fold(
    block = { body(this, this@put) },
    recover = { value: Response -> respondSafely(call, value) },
    transform = { value ->
      respondSafely(
        call,
        statusCode,
        value,
        responseTypeInfo,
      )
    }
  )
}
