package arrow.raise.ktor.server.response

import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.TypeInfo

/**
 * The value a route body raises to end early. It is sent as it is: [statusCode], and [content]
 * with [typeInfo] when there is content.
 */
public class Response(
  public val statusCode: HttpStatusCode,
  public val content: Any? = null,
  public val typeInfo: TypeInfo = TypeInfo(Any::class, null),
)
