package arrow.raise.ktor.server.routing

import arrow.core.nonFatalOrThrow
import arrow.core.raise.DefaultRaise
import arrow.core.raise.Raise
import arrow.core.raise.RaiseCancellationException
import arrow.core.raise.raisedOrRethrow
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo

/**
 * Runs [body] with a fresh raise scope and responds with its result using [statusCode],
 * or with the raised [Response] if [body] raised one.
 */
internal suspend inline fun RoutingContext.patchOrRaiseBody(
  statusCode: HttpStatusCode,
  crossinline body: (suspend Raise<Any>.(RoutingContext) -> Any)
) {
  val responseTypeInfo = typeInfo<Any>()
  // false means no trace is kept for raised values.
  val raise = DefaultRaise(false)
  try {
    val res = body(raise, this)

    // Complete the scope before responding so a leaked raise instance can no longer raise.
    raise.complete()
    call.respondSafely(statusCode, res, responseTypeInfo)
  } catch (e: RaiseCancellationException) {
    raise.complete()
    // A raise from another scope is rethrown; only this scope's raised value, which must be a
    // Response, is sent.
    val response = e.raisedOrRethrow(raise) as Response
    call.respondSafely(response)
  } catch (e: Throwable) {
    raise.complete()
    throw e.nonFatalOrThrow()
  }
}
