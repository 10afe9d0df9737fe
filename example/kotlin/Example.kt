/*
 * Stands in for a Gradle run of the sample build and then runs the app's captureAllPreviews task.
 * It builds a root project with `:app` and `:lib` children in-process, applies the plugins and
 * android blocks that the sample's build scripts would, and evaluates each project. It then prints
 * what the plugin configured and runs the task's actions directly. The order of calls matters:
 * `-P` values must be on the root before the app reads them, and `minSdks` must be called before
 * evaluation so its `beforeVariants` callback is registered before the variants are created.
 */
package com.skydoves.compose.hotswan.compiler.gradle.example

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.dsl.LibraryExtension
import com.skydoves.compose.hotswan.compiler.gradle.COORDS
import com.skydoves.compose.hotswan.compiler.gradle.applyPlugins
import com.skydoves.compose.hotswan.compiler.gradle.declared
import com.skydoves.compose.hotswan.compiler.gradle.evaluated
import com.skydoves.compose.hotswan.compiler.gradle.hotSwan
import com.skydoves.compose.hotswan.compiler.gradle.hotSwanOptions
import com.skydoves.compose.hotswan.compiler.gradle.minSdks
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

/**
 * Plays Gradle's part for a sample build that applies the plugin, then runs `captureAllPreviews`.
 *
 * Arguments: an optional sample project folder (default `example/sample`) and `-Pname=value` project
 * properties, as Gradle's command line takes them. The sample's build reads `sdkModeEnabled` and
 * `renderDelayMs`; the task reads `appId` only where no applicationId is configured.
 */
fun main(args: Array<String>) {
  // Blank arguments are dropped, and `-P` entries are separated from folders; only the first
  // folder is used. For example, `["-PrenderDelayMs=800", "demo"]` gives the properties
  // `["-PrenderDelayMs=800"]` and the folders `["demo"]`.
  val (properties, folders) = args.filter { it.isNotBlank() }.partition { it.startsWith("-P") }
  val sampleDir = File(folders.firstOrNull() ?: "example/sample").absoluteFile

  // settings.gradle.kts: include(":app", ":lib")
  val root = ProjectBuilder.builder().withProjectDir(sampleDir).withName(sampleDir.name)
    .withGradleUserHomeDir(File("target/example-gradle-home")).build()
  // Each `-Pname=value` becomes an extra property of the root, which child projects see through
  // `findProperty`. A bare `-Pflag` has no "=", so `substringAfter` falls back to an empty value.
  properties.map { it.removePrefix("-P") }.forEach {
    root.extensions.extraProperties.set(it.substringBefore("="), it.substringAfter("=", ""))
  }
  val app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(File(sampleDir, "app")).build()
  val lib = ProjectBuilder.builder().withName("lib").withParent(root).withProjectDir(File(sampleDir, "lib")).build()

  // app/build.gradle.kts
  app.applyPlugins("com.android.application", "org.jetbrains.kotlin.android", "org.jetbrains.kotlin.plugin.compose",
    "com.github.skydoves.compose.hotswan.compiler")
  app.extensions.getByType(ApplicationExtension::class.java).apply {
    namespace = "com.example.hotswan.sample"
    compileSdk = 35
    defaultConfig.applicationId = "com.example.hotswan.sample"
    defaultConfig.minSdk = 24
  }
  app.hotSwan().preview {
    // A missing property gives `null.toBoolean()`, which is false; only the text "true" (any case)
    // turns SDK mode on. A missing delay falls back to 500, and a non-numeric one throws
    // `NumberFormatException`.
    it.sdkModeEnabled.set(app.findProperty("sdkModeEnabled")?.toString().toBoolean())
    it.renderDelayMs.set(app.findProperty("renderDelayMs")?.toString()?.toLong() ?: 500L)
  }
  // This is called before evaluation so that the map fills as the variants are created during
  // `app.evaluated()`.
  val minSdks = app.minSdks()
  // The root is evaluated before its child, as Gradle does.
  root.evaluated()
  app.evaluated()

  // lib/build.gradle.kts
  lib.applyPlugins("com.android.library", "org.jetbrains.kotlin.android", "org.jetbrains.kotlin.plugin.compose")
  lib.extensions.getByType(LibraryExtension::class.java).apply {
    namespace = "com.example.hotswan.ui"
    compileSdk = 35
    defaultConfig.minSdk = 24
  }
  val libMinSdks = lib.minSdks()
  lib.evaluated()

  // Printing happens only after all three evaluations, so the dependencies and compiler options
  // that the plugin adds during evaluation are present.
  printConfiguration(app, minSdks)
  printConfiguration(lib, libMinSdks)

  // gradle captureAllPreviews
  println()
  println("> Task :app:captureAllPreviews")
  val task = app.tasks.getByName("captureAllPreviews")
  // The actions run without Gradle's task graph, so no dependent tasks or up-to-date checks run
  // first.
  task.actions.forEach { it.execute(task) }
  // The in-process Gradle services leave non-daemon threads behind.
  exitProcess(0)
}

/**
 * For one project, prints the minSdk of each variant, the HotSwan coordinates on each
 * `*Implementation` configuration, and each Kotlin compile task's free arguments, compiler plugin
 * classpath entries and HotSwan options.
 */
private fun printConfiguration(project: Project, minSdks: Map<String, Int?>) {
  println()
  println("Project ${project.path}")
  println("  minSdk: " + minSdks.entries.joinToString { "${it.key}=${it.value}" })
  println("  dependencies declared:")
  // The match is case-sensitive, so configurations such as `debugImplementation` are listed, but
  // plain `implementation` is not.
  project.configurations.filter { it.name.endsWith("Implementation") }.forEach { config ->
    project.declared(config.name).filter { it.startsWith("$COORDS:") }.forEach { println("    ${config.name}: $it") }
  }
  project.tasks.withType(KotlinCompile::class.java).forEach { task ->
    val pluginClasspath = "kotlinCompilerPluginClasspath" + task.name.removePrefix("compile").removeSuffix("Kotlin")
    println("  ${task.name}")
    println("    compiler args: ${task.compilerOptions.freeCompilerArgs.get().joinToString(" ")}")
    println("    compiler plugins: " + project.declared(pluginClasspath).filter { it.startsWith("$COORDS:") }.joinToString())
    // "none" is printed when the task has no HotSwan subplugin options.
    println("    compiler plugin options: " + task.hotSwanOptions().joinToString().ifEmpty { "none" })
  }
}
