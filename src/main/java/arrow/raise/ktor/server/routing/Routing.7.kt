package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.util.reflect.typeInfo

/**
 * TResponse is reified so its full type, including generic arguments, can be captured for response
 * serialization; body is noinline because it is stored inside the post handler.
 */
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
