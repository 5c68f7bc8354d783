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
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend inline fun <reified TResponse : Any> RoutingContext.putOrRaiseBlock(
  statusCode: HttpStatusCode,
  crossinline body: suspend Raise<Any>.(context: RoutingContext) -> TResponse,
) {
  // the KType is optional: fall back to null when it cannot be resolved
  val responseTypeInfo = TypeInfo(
    TResponse::class,
    try {
      typeOf<TResponse>()
    } catch (e: Throwable) {
      null
    },
  )

  val raise = DefaultRaise(isTraced = false)

  try {
    val res = raise.body(this)
    // Completing before responding closes this Raise, so a reference leaked from body cannot raise
    // after the response is sent.
    raise.complete()
    call.respondSafely(statusCode, res, responseTypeInfo)
  } catch (e: RaiseCancellationException) {
    raise.complete()
    // Cancellations raised by another Raise are rethrown; only errors raised through this one
    // become responses.
    val raised = e.raisedOrRethrow(raise)
    // Every raised value must be a Response, or this cast throws.
    call.respondSafely(raised as Response)
  } catch (e: Throwable) {
    raise.complete()
    throw e.nonFatalOrThrow()
  }
}
