/*
 * Anchors the generated resources. readBytes and getUri prepend the module's resource root to a
 * relative path before calling the library.
 */
package dev.escpos.fonts.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/dev.escpos.fonts.generated.resources/" + path)

  fun getUri(path: String): String =
      getResourceUri("composeResources/dev.escpos.fonts.generated.resources/" + path)

  /**
   * These empty objects serve only as receivers for extensions such as Res.font.lato.
   */
  object drawable

  object string

  object array

  object plurals

  object font
}
