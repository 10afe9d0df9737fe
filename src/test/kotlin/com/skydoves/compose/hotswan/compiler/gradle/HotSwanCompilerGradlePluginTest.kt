/*
 * Checks what the plugin does to real Android projects built with TestBuild. The tests cover
 * extension defaults, the debug minSdk, where the client libraries are declared, how the plugin
 * spreads to Compose and multiplatform libraries, compiler plugin classpaths, arguments and
 * options, and where captureAllPreviews is registered. Each test changes the extension before
 * `evaluated()` and then inspects declared dependencies or task properties, since the plugin
 * applies its settings during evaluation.
 */
package com.skydoves.compose.hotswan.compiler.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HotSwanCompilerGradlePluginTest {

  private val client = "$COORDS:client:1.3.0"
  private val literals = "$COORDS:client-literals:1.3.0"

  @Test
  fun `extension has its defaults and every preview block configures the same object`() {
    val ext = TestBuild("app").app().hotSwan()
    // The defaults are checked in order: enabled, debugOnly and literalPatching are true,
    // reserveParams is 8, and library transformation is on.
    assertEquals(listOf(true, true, true, 8, true), with(ext) {
      listOf(enabled.get(), debugOnly.get(), literalPatching.get(), reserveParams.get(),
        applyHotReloadTransformationToLibraries.get())
    })
    ext.preview { it.renderDelayMs.set(10L) }
    // Both settings survive the second block, so every `preview {}` call changes the same object
    // rather than replacing it; outputDir and demoMode keep their defaults.
    ext.preview { it.sdkModeEnabled.set(true) }
    with(ext.preview) {
      assertEquals(listOf<Any>(".hotswan/preview-captures", 10L, true, true),
        listOf(outputDir.get(), renderDelayMs.get(), sdkModeEnabled.get(), demoMode.get()))
    }
  }

  @Test
  fun `debug minSdk is raised to 28 and release is left alone`() {
    val app = TestBuild("app").app(minSdk = 24)
    // This is registered before evaluation, so it sees each variant's minSdk after the plugin's
    // earlier callback.
    val minSdks = app.minSdks()
    app.evaluated()
    assertEquals(28, minSdks["debug"])
    assertEquals(24, minSdks["release"])
  }

  @Test
  fun `debug minSdk is never lowered, set when unset, and untouched when disabled`() {
    fun debugMinSdk(minSdk: Int?, enabled: Boolean = true): Int? {
      val app = TestBuild("app").app(minSdk = minSdk)
      app.hotSwan().enabled.set(enabled)
      return app.minSdks().also { app.evaluated() }["debug"]
    }
    // 30 stays at 30, because it is never lowered, and unset becomes 28. With the plugin disabled,
    // 24 stays at 24.
    assertEquals(30, debugMinSdk(30))
    assertEquals(28, debugMinSdk(null))
    assertEquals(24, debugMinSdk(24, enabled = false))
  }

  @Test
  fun `client libraries go to debugImplementation`() {
    val app = TestBuild("app").app().evaluated()
    // The client libraries are declared in this order: client first, then client-literals.
    assertEquals(listOf(client, literals), app.declared("debugImplementation"))
    assertFalse(literals in app.declared("implementation"))
  }

  @Test
  fun `client libraries go to implementation without debugOnly and nowhere when disabled`() {
    val build = TestBuild("app")
    build.app().hotSwan().debugOnly.set(false)
    // `build.app()` already applied the plugins, so `build["app"]` returns the same project with
    // debugOnly off.
    assertEquals(listOf(client, literals), build["app"].evaluated().declared("implementation"))

    val disabled = TestBuild("app").app().also { it.hotSwan().enabled.set(false) }.evaluated()
    assertTrue((disabled.declared("implementation") + disabled.declared("debugImplementation")).none { it.startsWith(COORDS) })
  }

  @Test
  fun `a Compose library gets the plugin, the app's library setting and client-literals`() {
    val build = TestBuild("app", "lib")
    // The app is evaluated before the library's plugins are applied, so the library can take over
    // the app's setting of false.
    build.app().hotSwan().applyHotReloadTransformationToLibraries.set(false)
    build["app"].evaluated()
    val lib = build.library("lib", COMPOSE).evaluated()
    assertFalse(lib.hotSwan().applyHotReloadTransformationToLibraries.get())
    // The library gets client-literals only, without client, and no capture task.
    assertEquals(listOf(literals), lib.declared("debugImplementation"))
    assertNull(lib.tasks.findByName("captureAllPreviews"))
  }

  @Test
  fun `a multiplatform library gets client-literals on androidMain and a library without Compose gets nothing`() {
    val build = TestBuild("app", "kmp", "plain")
    build.app().evaluated()
    // HotSwan is not in the list, yet it ends up applied because of the Compose plugin;
    // client-literals goes to `androidMainImplementation`.
    val kmp = build.plugins("kmp", "org.jetbrains.kotlin.multiplatform", "com.android.kotlin.multiplatform.library", COMPOSE)
      .evaluated()
    assertTrue(kmp.plugins.hasPlugin(HotSwanCompilerGradlePlugin::class.java))
    assertEquals(listOf(literals), kmp.declared("androidMainImplementation"))

    val plain = build.library("plain").evaluated()
    assertFalse(plain.plugins.hasPlugin(HotSwanCompilerGradlePlugin::class.java))
    // A library without Compose gets no dependency from the HotSwan group in any configuration.
    assertTrue(plain.configurations.flatMap { it.dependencies }.none { it.group == COORDS })
  }

  @Test
  fun `after evaluation the pre plugin and the compiler args reach every Kotlin compilation`() {
    val app = TestBuild("app").app().also { it.hotSwan().literalPatching.set(false) }.evaluated()
    // The pre plugin reaches both the debug and the release classpath, unlike the main compiler
    // plugin.
    for (config in listOf("kotlinCompilerPluginClasspathDebug", "kotlinCompilerPluginClasspathRelease")) {
      assertTrue("$COORDS:compiler-plugin-pre:1.3.0" in app.declared(config), config)
    }
    // The release task is checked, so these arguments are not limited to debug compilations.
    val args = app.kotlinCompile("compileReleaseKotlin").compilerOptions.freeCompilerArgs.get()
    for (arg in listOf(
      "-Xlambdas=class",
      "-Xsam-conversions=class",
      "-Xcompiler-plugin-order=com.github.skydoves.compose.hotswan.compiler.pre>androidx.compose.compiler.plugins.kotlin",
      "-Xcompiler-plugin-order=androidx.compose.compiler.plugins.kotlin>com.github.skydoves.compose.hotswan.compiler",
      "plugin:com.github.skydoves.compose.hotswan.compiler.pre:literalPatching=false",
      // The Compose compiler Gradle plugin 2.1.0 has no generateFunctionKeyMetaAnnotations property.
      "plugin:androidx.compose.compiler.plugins.kotlin:generateFunctionKeyMetaAnnotations=true",
    )) {
      // The order arguments run pre plugin, then Compose, then the main plugin, and
      // literalPatching=false reaches the pre plugin as an option.
      assertTrue(arg in args, arg)
    }
  }

  @Test
  fun `a disabled plugin adds no pre plugin and no compiler args`() {
    val app = TestBuild("app").app().also { it.hotSwan().enabled.set(false) }.evaluated()
    assertTrue(app.declared("kotlinCompilerPluginClasspathDebug").none { it.startsWith(COORDS) })
    assertFalse("-Xlambdas=class" in app.kotlinCompile("compileDebugKotlin").compilerOptions.freeCompilerArgs.get())
  }

  @Test
  fun `the compiler plugin goes to debug compilations only, with its options`() {
    val app = TestBuild("app").app().also { it.hotSwan().reserveParams.set(4) }.evaluated()
    val plugin = "$COORDS:compiler-plugin:1.3.0"
    assertTrue(plugin in app.declared("kotlinCompilerPluginClasspathDebug"))
    assertFalse(plugin in app.declared("kotlinCompilerPluginClasspathRelease"))
    // The options arrive in this order, with reserveParams passing through as 4; release has none
    // because debugOnly defaults to true.
    assertEquals(listOf("enabled=true", "reserveParams=4", "libraryMode=false"),
      app.kotlinCompile("compileDebugKotlin").hotSwanOptions())
    assertEquals(emptyList<String>(), app.kotlinCompile("compileReleaseKotlin").hotSwanOptions())
  }

  @Test
  fun `without debugOnly the compiler plugin reaches release, and libraryMode follows the library setting`() {
    val build = TestBuild("app", "lib")
    build.app().hotSwan().apply {
      debugOnly.set(false)
      applyHotReloadTransformationToLibraries.set(false)
    }
    assertTrue("$COORDS:compiler-plugin:1.3.0" in build["app"].evaluated().declared("kotlinCompilerPluginClasspathRelease"))
    // With these settings the app reports `libraryMode=false`, while the Compose library's debug
    // compile reports `libraryMode=true`.
    assertEquals("libraryMode=false", build["app"].kotlinCompile("compileReleaseKotlin").hotSwanOptions().last())

    assertEquals("libraryMode=true", build.library("lib", COMPOSE).evaluated().kotlinCompile("compileDebugKotlin").hotSwanOptions().last())
  }

  @Test
  fun `captureAllPreviews is registered on the app only and takes the preview settings and applicationId`() {
    val build = TestBuild("app")
    build.app(applicationId = "com.example.shop").hotSwan().preview {
      it.outputDir.set("catalog")
      it.renderDelayMs.set(10L)
      it.sdkModeEnabled.set(true)
      it.demoMode.set(false)
    }
    val task = build["app"].evaluated().tasks.getByName("captureAllPreviews") as CapturePreviewsTask
    // The task takes the applicationId and all four preview settings, and `projectRootDir` is the
    // root project's absolute path.
    assertEquals(listOf<Any>("com.example.shop", "catalog", 10L, true, false, build.root.rootDir.absolutePath),
      listOf(task.applicationId, task.outputDir.get(), task.renderDelayMs.get(), task.sdkMode.get(),
        task.demoMode.get(), task.projectRootDir.get()))
    // The root gets no capture task; only the app module registers one.
    assertNull(build.root.tasks.findByName("captureAllPreviews"))
  }
}
