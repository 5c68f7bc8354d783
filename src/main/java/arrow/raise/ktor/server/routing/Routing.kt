package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.options
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.util.reflect.typeInfo
import kotlin.experimental.ExperimentalTypeInference

/**
 * Registers a DELETE handler; reified TResponse reaches respondOrRaise as a concrete type,
 * statusCode defaulting to OK. body must be noinline because the non-inlined DELETE handler lambda
 * captures it.
 */
public inline fun <reified TResponse: Any> Route.deleteOrRaise(
    statusCode: HttpStatusCode = HttpStatusCode.OK,
    noinline body: suspend Raise<Response>.(context: RoutingContext) -> TResponse
) {
    // Registers a DELETE handler on this route.
    delete {
        respondOrRaise(statusCode, body)
    }
}

/**
 * Registers a GET handler whose body may raise a Response to short-circuit instead of returning
 * TResponse.
 */
public inline fun <reified TResponse : Any> Route.getOrRaise(
    statusCode: HttpStatusCode,
    noinline body: suspend Raise<Response>.(ctx: RoutingContext) -> TResponse
): Route = get {
    // Captured from the reified type so the response serializer knows the full generic type, which
    // erasure would hide at runtime.
    val typeInfo = typeInfo<TResponse>()

    // A raised Response is sent as is; a normal result is sent with the given status code.
    fold(
        block = { body(this@get) },
        recover = { response: Response -> respondSafely(call, response) },
        transform = { res -> respondSafely(call, statusCode, res, typeInfo) }
    )
}

/**
 * Registers a HEAD handler whose body may raise a Response to end early instead of returning.
 */
public fun Route.headOrRaise(statusCode: HttpStatusCode, body: suspend Raise<Response>.(RoutingContext) -> Any): Route =
    head { headOrRaiseBody(statusCode, body) }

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

/**
 * Inline keeps TResponse reified; body is crossinline because it runs inside the patch handler
 * lambda. The registered Route is returned.
 */
public inline fun <reified TResponse> Route.patchOrRaise(
  statusCode: HttpStatusCode,
  crossinline body: suspend Raise<Response>.(RoutingContext) -> TResponse
): Route = patch {
  respondOrRaise(statusCode = statusCode, body = body)
}

/**
 * TResponse is reified so its full type, including generic arguments, can be captured for response
 * serialization; body is noinline because it is stored inside the post handler.
 */
@OptIn(ExperimentalTypeInference::class)
public inline fun <reified TResponse : Any> Route.postOrRaise(statusCode: HttpStatusCode, @BuilderInference noinline body: suspend Raise<Response>.(RoutingContext) -> TResponse): Route = post {
    // Captured once per request, before body runs.
    val responseTypeInfo = typeInfo<TResponse>()
    // A raised Response is sent as-is; a normal result is sent with the given status code.
    fold(
        { body(this@post) },
        { response: Response -> call.respondSafely(response) },
        { res: TResponse -> call.respondSafely(statusCode, res, responseTypeInfo) },
    )
}
