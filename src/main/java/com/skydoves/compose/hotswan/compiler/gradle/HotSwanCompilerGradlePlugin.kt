/*
 * Gradle plugin that drives the HotSwan Kotlin compiler plugins. It creates the hotSwanCompiler
 * extension on any project it is applied to. On an Android application it also adds the runtime
 * dependencies, raises the debug minSdk, registers a preview-capture task and applies itself to
 * Compose library subprojects. After evaluation it adds the pre-compiler artifact, orders the pre
 * plugin before the Compose compiler and the main plugin after it, and turns on function key
 * metadata. Kotlin Gradle then calls isApplicable for each compilation and applyToCompilation for
 * accepted ones, which lazily builds the subplugin options.
 */
package com.skydoves.compose.hotswan.compiler.gradle

import com.android.build.api.variant.AndroidComponentsExtension
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilerPluginSupportPlugin
import org.jetbrains.kotlin.gradle.plugin.SubpluginArtifact
import org.jetbrains.kotlin.gradle.plugin.SubpluginOption
import org.jetbrains.kotlin.gradle.tasks.KotlinCompilationTask

class HotSwanCompilerGradlePlugin : KotlinCompilerPluginSupportPlugin {

  override fun getCompilerPluginId(): String = COMPILER_PLUGIN_ID

  override fun getPluginArtifact(): SubpluginArtifact = SubpluginArtifact(
    groupId = GROUP_ID,
    artifactId = COMPILER_ARTIFACT_ID,
    version = BuildConfig.VERSION,
  )

  override fun apply(target: Project) {
    // The extension must exist before the withId and whenEvaluated callbacks run, since every
    // helper looks it up by type.
    target.extensions.create("hotSwanCompiler", HotSwanCompilerExtension::class.java)

    // withId runs the block at once if the application plugin is already applied, or later when it
    // is applied, so library projects never get the task, minSdk change or propagation.
    target.plugins.withId("com.android.application") {
      configureDebugMinSdk(target)
      addClientDependency(target)
      propagateToSubprojects(target)

      // register is lazy, so this block and its reads of ext.preview run only when the task is
      // realized, after build scripts have set the values.
      target.tasks.register("captureAllPreviews", CapturePreviewsTask::class.java) { task ->
        task.projectRootDir.set(target.rootDir.absolutePath)
        val ext = target.extensions.findByType(HotSwanCompilerExtension::class.java)
        if (ext != null) {
          task.outputDir.set(ext.preview.outputDir)
          task.renderDelayMs.set(ext.preview.renderDelayMs)
          task.sdkMode.set(ext.preview.sdkModeEnabled)
          task.demoMode.set(ext.preview.demoMode)
        }
        // Reflection reads android.defaultConfig.applicationId without binding to a concrete
        // extension type. Any failure, or a null or empty id, leaves applicationId untouched by
        // this block.
        try {
          val androidExt = target.extensions.findByName("android")
          if (androidExt != null) {
            val defaultConfig = androidExt.javaClass.getMethod("getDefaultConfig").invoke(androidExt)
            val appId = defaultConfig.javaClass.getMethod("getApplicationId").invoke(defaultConfig) as? String
            if (!appId.isNullOrEmpty()) task.applicationId = appId
          }
        } catch (_: Exception) { }
      }
    }

    whenEvaluated(target) { project ->
      val ext = project.extensions.findByType(HotSwanCompilerExtension::class.java)
      // When disabled, none of the compiler arguments, the pre plugin dependency or the function
      // key metadata setting are added.
      if (ext == null || !ext.enabled.get()) return@whenEvaluated

      val prePluginDep = project.dependencies.create(
        "com.github.skydoves.compose.hotswan:compiler-plugin-pre:${BuildConfig.VERSION}",
      )
      // matching with configureEach also reaches configurations created later, so a name such as
      // kotlinCompilerPluginClasspathMain gets the pre plugin artifact whenever it appears.
      project.configurations
        .matching { config ->
          config.name.startsWith("kotlin") &&
          config.name.contains("CompilerPluginClasspath")
        }
        .configureEach { config ->
          config.dependencies.add(prePluginDep)
        }

      // Add the client-literals dependency to the first available KMP Android
      // source set configuration.
      if (project.plugins.hasPlugin("com.android.kotlin.multiplatform.library")) {
        val coords = "com.github.skydoves.compose.hotswan:client-literals:${BuildConfig.VERSION}"
        // With debugOnly set, androidDebugImplementation is tried first and
        // androidMainImplementation second. The first that exists wins, and if neither exists
        // nothing is added.
        val candidates = if (ext.debugOnly.get()) {
          listOf("androidDebugImplementation", "androidMainImplementation")
        } else {
          listOf("androidMainImplementation")
        }
        val configName = candidates.firstOrNull { project.configurations.findByName(it) != null }
        if (configName != null) {
          project.dependencies.add(configName, coords)
        }
      }

      // The -P value uses the form plugin:<id>:<key>=<value>, so literalPatching set to true is
      // passed as ...compiler.pre:literalPatching=true.
      val literalPatchingArg = "plugin:com.github.skydoves.compose.hotswan.compiler.pre:" +
        "literalPatching=${ext.literalPatching.get()}"

      // The two plugin-order entries form a chain: pre plugin, then the Compose compiler, then the
      // main plugin, whose ID matches COMPILER_PLUGIN_ID. The lambda and SAM flags make the
      // compiler emit classes instead of invokedynamic.
      project.tasks.withType(KotlinCompilationTask::class.java).configureEach { task ->
        task.compilerOptions.freeCompilerArgs.addAll(
          "-Xlambdas=class",
          "-Xsam-conversions=class",
          "-Xcompiler-plugin-order" +
            "=com.github.skydoves.compose.hotswan.compiler.pre" +
            ">androidx.compose.compiler.plugins.kotlin",
          "-Xcompiler-plugin-order" +
            "=androidx.compose.compiler.plugins.kotlin" +
            ">com.github.skydoves.compose.hotswan.compiler",
          // Forward the user-facing `literalPatching` flag to the pre-compiler plugin.
          // The option is namespaced under the pre plugin's ID.
          "-P", literalPatchingArg,
        )
      }
      enableFunctionKeyMeta(project)
    }
  }

  /**
   * Callbacks such as plugins.withId may fire after evaluation has finished. Checking
   * state.executed lets the action run directly then, instead of being registered with
   * afterEvaluate.
   */
  private fun whenEvaluated(project: Project, action: (Project) -> Unit) {
    if (project.state.executed) {
      action(project)
    } else {
      project.afterEvaluate { action(project) }
    }
  }

  /**
   * Enables `@FunctionKeyMeta` annotation generation on all `@Composable` functions.
   *
   * Uses the `composeCompiler` Gradle extension when it exposes the setting,
   * otherwise falls back to `compilerOptions.freeCompilerArgs`.
   */
  private fun enableFunctionKeyMeta(project: Project) {
    val composeExt = project.extensions.findByName("composeCompiler")
    if (composeExt == null) {
      project.logger.info("[HotSwan] composeCompiler extension not found — @FunctionKeyMeta disabled")
      return
    }

    // On success this returns before the fallback, so the flag is set in only one way. A missing
    // getter falls through silently to compiler arguments, while other exceptions are logged at
    // info level and also fall through.
    try {
      val getter = composeExt.javaClass.getMethod("getGenerateFunctionKeyMetaAnnotations")
      val prop = getter.invoke(composeExt) as? Property<Boolean>
      prop?.set(true)
      project.logger.lifecycle("[HotSwan] Enabled generateFunctionKeyMetaAnnotations for targeted recomposition")
      return
    } catch (_: NoSuchMethodException) {
      // The extension has no such property; use the compiler arg below
    } catch (e: Exception) {
      project.logger.info("[HotSwan] Failed to set generateFunctionKeyMetaAnnotations: ${e.message}")
    }

    // Fall back to compiler args
    project.tasks.withType(KotlinCompilationTask::class.java).configureEach { task ->
      task.compilerOptions.freeCompilerArgs.addAll(
        "-P",
        "plugin:androidx.compose.compiler.plugins.kotlin:generateFunctionKeyMetaAnnotations=true",
      )
    }
    project.logger.lifecycle("[HotSwan] Enabled generateFunctionKeyMetaAnnotations via compiler arg for targeted recomposition")
  }

  /**
   * Adds the `client` and `client-literals` runtime dependencies to the Android app module.
   */
  private fun addClientDependency(project: Project) {
    // The extension is created in apply before this is called, so the lookup finds it there.
    val ext = project.extensions.findByType(HotSwanCompilerExtension::class.java) ?: return

    whenEvaluated(project) {
      if (!ext.enabled.get()) return@whenEvaluated

      // With debugOnly set, both runtime libraries go only into debug builds.
      val configName = if (ext.debugOnly.get()) "debugImplementation" else "implementation"
      it.dependencies.add(configName, "com.github.skydoves.compose.hotswan:client:${BuildConfig.VERSION}")
      it.dependencies.add(configName, "com.github.skydoves.compose.hotswan:client-literals:${BuildConfig.VERSION}")
    }
  }

  /**
   * Applies [HotSwanCompilerGradlePlugin] to Android library subprojects that use the
   * Compose compiler plugin, propagates the app's
   * [HotSwanCompilerExtension.applyHotReloadTransformationToLibraries] setting to them,
   * and adds the `client-literals` dependency when HotSwan is enabled.
   */
  private fun propagateToSubprojects(appProject: Project) {
    // If the extension is missing, library subprojects still get the plugin but no copied setting
    // and no dependency.
    val ext = appProject.extensions.findByType(HotSwanCompilerExtension::class.java)

    // Every subproject of the root except the app itself is visited. The nested withPlugin calls
    // fire only once both a library plugin and the Compose plugin are applied, in either order.
    appProject.rootProject.subprojects { sub ->
      if (sub == appProject) return@subprojects

      // Match both classic Android libraries and Android KMP libraries.
      for (libPluginId in listOf("com.android.library", "com.android.kotlin.multiplatform.library")) {
        sub.pluginManager.withPlugin(libPluginId) {
          // Only Compose libraries are handled
          sub.pluginManager.withPlugin("org.jetbrains.kotlin.plugin.compose") {
            if (!sub.plugins.hasPlugin(HotSwanCompilerGradlePlugin::class.java)) {
              // Applying here runs this plugin's apply on the library, which creates its extension
              // so the lookup below can find it.
              sub.pluginManager.apply(HotSwanCompilerGradlePlugin::class.java)
            }
            // Propagate the app's hot reload transformation setting to library modules
            if (ext != null) {
              // The app's value is read at the moment the Compose plugin fires in the library and
              // copied into the library's own extension.
              sub.extensions.findByType(HotSwanCompilerExtension::class.java)
                ?.applyHotReloadTransformationToLibraries
                ?.set(ext.applyHotReloadTransformationToLibraries.get())
            }

            // Add the client-literals runtime dependency to the library module.
            if (ext != null && ext.enabled.get()) {
              val configName = if (ext.debugOnly.get()) "debugImplementation" else "implementation"
              addClientLiteralsDependency(sub, libPluginId, configName)
            }
          }
        }
      }
    }
  }

  private fun addClientLiteralsDependency(
    sub: Project,
    libPluginId: String,
    configName: String,
  ) {
    // For KMP Android libraries, route the dependency to the Android source set
    // configurations.
    val coords = "com.github.skydoves.compose.hotswan:client-literals:${BuildConfig.VERSION}"
    // A KMP library whose candidate configuration exists returns right after adding. Otherwise it
    // falls through to the plain configuration name check below.
    if (libPluginId == "com.android.kotlin.multiplatform.library") {
      // Prefer the debug-scoped configuration when it exists, falling back to
      // `androidMainImplementation`.
      val candidates = if (configName == "debugImplementation") {
        listOf("androidDebugImplementation", "androidMainImplementation")
      } else {
        listOf("androidMainImplementation")
      }
      candidates.firstOrNull { sub.configurations.findByName(it) != null }?.let {
        sub.dependencies.add(it, coords)
        return
      }
    }
    // The dependency is added only when the configuration exists, so modules without it are left
    // unchanged.
    if (sub.configurations.findByName(configName) != null) {
      sub.dependencies.add(configName, coords)
    }
  }


  /**
   * For debug variants only, minSdk is raised to 28 when lower or unset: 24 becomes 28, while 30
   * stays 30. Without the Android components extension, getByType throws, the exception is
   * swallowed, and nothing changes.
   */
  private fun configureDebugMinSdk(project: Project) {
    try {
      val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
      val ext = project.extensions.findByType(HotSwanCompilerExtension::class.java) ?: return
      androidComponents.beforeVariants(
        androidComponents.selector().withBuildType("debug"),
      ) { variantBuilder ->
        if (!ext.enabled.get()) return@beforeVariants
        val currentMinSdk = variantBuilder.minSdk
        if (currentMinSdk != null) {
          if (currentMinSdk < 28) variantBuilder.minSdk = 28
        } else {
          variantBuilder.minSdk = 28
        }
      }
    } catch (_: Exception) { }
  }

  override fun isApplicable(kotlinCompilation: KotlinCompilation<*>): Boolean {
    val project = kotlinCompilation.target.project
    val ext = project.extensions.findByType(HotSwanCompilerExtension::class.java) ?: return false
    if (!ext.enabled.get()) return false

    // This is a name heuristic. A compilation named debug matches, and so does any compilation of
    // a target named android, such as its main. A compilation named releaseUnitTest on a jvm
    // target does not match.
    val isDebugVariant = kotlinCompilation.name.lowercase().contains("debug") ||
      kotlinCompilation.name.lowercase().contains("android") ||
      kotlinCompilation.target.name.lowercase().contains("android")

    return when {
      // Without debugOnly, every compilation of an enabled project is accepted.
      ext.debugOnly.get() -> isDebugVariant
      else -> true
    }
  }

  override fun applyToCompilation(
    kotlinCompilation: KotlinCompilation<*>,
  ): Provider<List<SubpluginOption>> {
    val project = kotlinCompilation.target.project
    val ext = project.extensions.getByType(HotSwanCompilerExtension::class.java)

    // A module is "library-shaped" if it applies either the classic `com.android.library`
    // plugin or the `com.android.kotlin.multiplatform.library` plugin (KMP Android).
    val isLibraryShapedModule = project.plugins.hasPlugin("com.android.library") ||
      project.plugins.hasPlugin("com.android.kotlin.multiplatform.library")
    // The app module is never in library mode. A library module is in library mode unless the
    // app's transformation setting is copied in as true.
    val isLibraryModule = isLibraryShapedModule && !ext.applyHotReloadTransformationToLibraries.get()

    // Add client-literals to every compilation the plugin is applied to.
    kotlinCompilation.dependencies {
      implementation("com.github.skydoves.compose.hotswan:client-literals:${BuildConfig.VERSION}")
    }

    // The provider defers reading the extension until Kotlin Gradle resolves the options, so later
    // build-script changes are still seen.
    return project.provider {
      buildList {
        add(SubpluginOption(key = "enabled", value = ext.enabled.get().toString()))
        add(SubpluginOption(key = "reserveParams", value = ext.reserveParams.get().toString()))
        // Tell the compiler plugin whether this compilation belongs to a library module.
        add(SubpluginOption(key = "libraryMode", value = isLibraryModule.toString()))
      }
    }
  }

  /**
   * GROUP_ID, COMPILER_ARTIFACT_ID and the build version together give the Maven coordinates of
   * the main compiler plugin artifact.
   */
  private companion object {
    /** Kotlin compiler plugin ID. */
    const val COMPILER_PLUGIN_ID = "com.github.skydoves.compose.hotswan.compiler"
    
    /** Maven GroupId for the compiler plugin. */
    const val GROUP_ID = "com.github.skydoves.compose.hotswan"

    /** Maven ArtifactId for the compiler plugin. */
    const val COMPILER_ARTIFACT_ID = "compiler-plugin"
  }
}
