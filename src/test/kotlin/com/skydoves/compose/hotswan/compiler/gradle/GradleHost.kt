package com.skydoves.compose.hotswan.compiler.gradle

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.dsl.LibraryExtension
import com.android.build.api.variant.AndroidComponentsExtension
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

const val HOTSWAN = "com.github.skydoves.compose.hotswan.compiler"
const val COMPOSE = "org.jetbrains.kotlin.plugin.compose"
const val COORDS = "com.github.skydoves.compose.hotswan"

/** A root project with its modules laid out up front, as a settings file would. */
class TestBuild(vararg modules: String, dir: File = Files.createTempDirectory("hotswan").toFile()) {
  val root: Project = ProjectBuilder.builder().withProjectDir(dir).withName("root").build()
  private val projects = modules.associateWith {
    ProjectBuilder.builder().withName(it).withParent(root).withProjectDir(File(dir, it)).build()
  }

  operator fun get(name: String): Project = projects.getValue(name)

  /** Applies the plugins as a build script's plugins block would. */
  fun plugins(name: String, vararg ids: String): Project = get(name).applyPlugins(*ids)

  /** `:app` with the Android, Kotlin and Compose plugins, then this plugin, and its android block. */
  fun app(minSdk: Int? = 24, applicationId: String? = "com.example.app"): Project =
    plugins("app", "com.android.application", "org.jetbrains.kotlin.android", COMPOSE, HOTSWAN).also {
      it.extensions.getByType(ApplicationExtension::class.java).apply {
        namespace = "com.example.app"
        compileSdk = 35
        defaultConfig.minSdk = minSdk
        defaultConfig.applicationId = applicationId
      }
    }

  /** An Android library module with the Kotlin plugin, the other plugins given, and its android block. */
  fun library(name: String, vararg ids: String): Project =
    plugins(name, "com.android.library", "org.jetbrains.kotlin.android", *ids).also {
      it.extensions.getByType(LibraryExtension::class.java).apply {
        namespace = "com.example.$name"
        compileSdk = 35
      }
    }
}

fun Project.applyPlugins(vararg ids: String): Project = also { ids.forEach { pluginManager.apply(it) } }

fun Project.hotSwan(): HotSwanCompilerExtension = extensions.getByType(HotSwanCompilerExtension::class.java)

fun Project.evaluated(): Project = also { (it as ProjectInternal).evaluate() }

/** The declared coordinates of a configuration, or none when it does not exist. */
fun Project.declared(configuration: String): List<String> =
  configurations.findByName(configuration)?.dependencies?.map { "${it.group}:${it.name}:${it.version}" }.orEmpty()

/** Records each variant's minSdk after the callbacks registered before it. Call before evaluation. */
fun Project.minSdks(): Map<String, Int?> = mutableMapOf<String, Int?>().also { seen ->
  val components = extensions.getByType(AndroidComponentsExtension::class.java)
  components.beforeVariants(components.selector().all()) { seen[it.name] = it.minSdk }
}

fun Project.kotlinCompile(name: String): KotlinCompile = tasks.getByName(name) as KotlinCompile

/** The subplugin options that a Kotlin compile task receives for this plugin, as key=value. */
fun KotlinCompile.hotSwanOptions(): List<String> =
  pluginOptions.get().flatMap { config -> config.allOptions()[HOTSWAN].orEmpty().map { "${it.key}=${it.value}" } }
