/*
 * Runs captureAllPreviews end to end on a temporary build with `:app` and `:lib`. Each test writes
 * Kotlin sources, points `local.properties` at an SDK whose adb is a script with chosen
 * environment variables, then configures and evaluates `:app` and runs the task's actions
 * in-process. The assertions check the logged messages and the files under
 * `.hotswan/preview-captures`. `device` must be called before `capture`, because the task finds
 * adb through `sdk.dir`.
 */
package com.skydoves.compose.hotswan.compiler.gradle

import java.io.File
import org.gradle.internal.logging.slf4j.ContextAwareTaskLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CapturePreviewsTaskTest {

  /**
   * JUnit Jupiter creates one instance per test method by default, so each test gets its own
   * temporary directory and no captures are shared.
   */
  private val build = TestBuild("app", "lib")
  private val captures = File(build.root.projectDir, ".hotswan/preview-captures")

  /** Points local.properties at an SDK whose adb is the stand-in, with the given environment. */
  private fun device(vararg env: String) {
    val adb = File(build.root.projectDir, "sdk/platform-tools/adb")
    adb.parentFile.mkdirs()
    val stub = File("stubs/android-sdk/platform-tools/adb").absolutePath
    // The script exports each variable as given and forwards all of its arguments to the adb under
    // `stubs/android-sdk`. For example, `device("A=1", "B=")` writes `export A=1` and `export B=`
    // before the `exec` line.
    adb.writeText("#!/bin/sh\n${env.joinToString("") { "export $it\n" }}exec '$stub' \"\$@\"\n")
    adb.setExecutable(true)
    // `sdk.dir` is the parent of `platform-tools`, which is the `sdk` folder under the root.
    File(build.root.projectDir, "local.properties").writeText("sdk.dir=${adb.parentFile.parent}\n")
  }

  /**
   * `trimIndent` removes the common indentation of the raw strings, so the annotations start at
   * column zero.
   */
  private fun source(path: String, text: String) =
    File(build.root.projectDir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent())

  /** Runs captureAllPreviews as Gradle would and returns what it logged. */
  private fun capture(applicationId: String? = "com.example.app", sdkMode: Boolean = false): String {
    val app = build.app(applicationId = applicationId)
    // The preview settings are set before `evaluated()`, so the task picks them up when it is
    // registered.
    app.hotSwan().preview {
      it.renderDelayMs.set(10L)
      it.sdkModeEnabled.set(sdkMode)
    }
    val task = app.evaluated().tasks.getByName("captureAllPreviews")
    val log = StringBuilder()
    (task.logger as ContextAwareTaskLogger).setMessageRewriter { _, message -> message.also { log.appendLine(it) } }
    task.actions.forEach { it.execute(task) }
    return log.toString()
  }

  @Test
  fun `captures every preview of every module into PNGs and an index`() {
    source("app/src/main/kotlin/com/example/Home.kt", """
      package com.example

      @Preview
      @Composable
      fun HomePreview() {
        Home()
      }
    """)
    source("lib/src/main/kotlin/com/example/ui/Chip.kt", """
      package com.example.ui

      @PreviewScreenshot(renderDelay = 20)
      @Preview(showBackground = true)
      @Composable
      fun ChipPreview() {}
    """)
    device("ADB_STUB_RUNNING=com.example.app")
    capture()
    // The set must match exactly: one PNG per preview from both modules, plus the index, with
    // nothing else.
    assertEquals(setOf("HomePreview.png", "ChipPreview.png", "index.html"), captures.list()!!.toSet())
    val html = File(captures, "index.html").readText()
    for (text in listOf(":app", ":lib", "HomePreview", "ChipPreview", "com.example.app")) assertTrue(text in html, text)
  }

  @Test
  fun `in SDK mode the catalog documents the wrapped composable, or else the preview itself`() {
    source("app/src/main/kotlin/com/example/Card.kt", """
      package com.example

      /**
       * A card with a title.
       *
       * @param title The text on top.
       */
      @Composable
      fun TitleCard(title: String, onClick: () -> Unit, elevation: Dp = 2.dp) {}

      @Preview
      @Composable
      fun TitleCardPreview() {
        AppTheme { TitleCard(title = "Hi") }
      }

      /** The empty state, on its own. */
      @Preview
      @Composable
      fun EmptyPreview(message: String = "Nothing here") {}
    """)
    device("ADB_STUB_RUNNING=com.example.app")
    // In SDK mode, TitleCardPreview's catalog entry shows TitleCard, which is called inside
    // AppTheme, with its KDoc and parameter table, including the default `2.dp`. EmptyPreview
    // wraps nothing, so it documents itself, and its string default is HTML-escaped.
    capture(sdkMode = true)
    val html = File(captures, "index.html").readText()
    for (text in listOf(
      "composable-chip\">TitleCard<", "A card with a title.", "The text on top.",
      "elevation</td>", "<code class=\"default\">2.dp</code>",
      "The empty state, on its own.", "&quot;Nothing here&quot;",
    )) assertTrue(text in html, text)
    // The theme wrapper must not be chosen as the documented composable.
    assertTrue("composable-chip\">AppTheme" !in html)
  }

  @Test
  fun `an app ID passed as -PappId is used when defaultConfig sets none`() {
    source("app/src/main/kotlin/com/example/Home.kt", "@Preview\n@Composable\nfun HomePreview() {}")
    device("ADB_STUB_RUNNING=com.example.cli")
    // `defaultConfig` sets no applicationId here, so the task falls back to `appId` from the
    // root's extra properties.
    build.root.extensions.extraProperties.set("appId", "com.example.cli")
    assertTrue("Resolved package: com.example.cli" in capture(applicationId = null))
    assertTrue(File(captures, "HomePreview.png").isFile)
  }

  /** Runs the capture of one preview, which must stop with the error and nothing captured. */
  private fun assertStops(error: String, preview: String = "@Preview\n@Composable\nfun HomePreview() {}", applicationId: String? = "com.example.app") {
    source("app/src/main/kotlin/com/example/Home.kt", preview)
    assertTrue(error in capture(applicationId), error)
    // `list()!!` requires the captures folder to exist; it must also be empty.
    assertEquals(emptyList<String>(), captures.list()!!.toList())
  }

  @Test
  fun `stops with nothing captured when no device is attached`() {
    // An empty `ADB_STUB_DEVICE` makes adb report no device.
    device("ADB_STUB_RUNNING=com.example.app", "ADB_STUB_DEVICE=")
    assertStops("No connected devices found.")
  }

  @Test
  fun `stops with nothing captured when the app is not running`() {
    device("ADB_STUB_RUNNING=com.example.other")
    assertStops("App 'com.example.app' is not running on device.")
  }

  @Test
  fun `stops with no catalog when the project has no preview`() {
    device("ADB_STUB_RUNNING=com.example.app")
    // The source has a composable but no `@Preview`, so there is nothing to capture.
    assertStops("No @Preview functions found in project.", preview = "@Composable\nfun Home() {}")
  }

  @Test
  fun `stops with nothing captured when no app ID is configured or passed`() {
    device("ADB_STUB_RUNNING=com.example.app")
    assertStops("Application ID not set.", applicationId = null)
  }
}
