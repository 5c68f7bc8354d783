/*
 * Gives PUT routes a body that can raise a Response. putOrRaise registers the handler and lets
 * Arrow's fold run the body: a raised Response is sent through recover, and a returned value is
 * sent through transform with the given status, both via respondSafely. putOrRaiseBlock does the
 * same work by hand inside a RoutingContext that is already running, with the steps of
 * respondOrRaise. It creates one DefaultRaise per call and completes it on every path before
 * sending or rethrowing.
 */
package arrow.raise.ktor.server.routing

import arrow.core.nonFatalOrThrow
import arrow.core.raise.DefaultRaise
import arrow.core.raise.Raise
import arrow.core.raise.RaiseCancellationException
import arrow.core.raise.fold
import arrow.core.raise.raisedOrRethrow
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.put
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.typeOf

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
    recover = { response: Response -> respondSafely(call, response) },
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
    // The Raise is the receiver and the RoutingContext the argument; a raise inside throws
    // RaiseCancellationException out of this call.
    val res = raise.body(this)
    // Completing before responding closes this Raise, so a reference leaked from body cannot raise
    // after the response is sent.
    raise.complete()
    // Does nothing if the body has already answered the call itself.
    call.respondSafely(statusCode, res, responseTypeInfo)
  } catch (e: RaiseCancellationException) {
    raise.complete()
    // Cancellations raised by another Raise are rethrown; only errors raised through this one
    // become responses.
    val raised = e.raisedOrRethrow<Any?>(raise)
    // Every raised value must be a Response, or this cast throws.
    call.respondSafely(raised as Response)
  } catch (e: Throwable) {
    raise.complete()
    // Other throwables still close the scope; fatal ones are thrown by nonFatalOrThrow itself, and
    // the rest are rethrown as they are.
    throw e.nonFatalOrThrow()
  }
}
