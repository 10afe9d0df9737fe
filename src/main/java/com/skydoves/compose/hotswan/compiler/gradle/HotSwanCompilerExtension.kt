package com.skydoves.compose.hotswan.compiler.gradle

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Configuration DSL for the HotSwan compiler plugin.
 */
public abstract class HotSwanCompilerExtension @Inject constructor(objects: ObjectFactory) {
  /**
   * Whether the compiler plugin is applied. Defaults to `true`.
   */
  public val enabled: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

  /**
   * Whether to restrict transformation to debug source sets. Defaults to `true`.
   */
  public val debugOnly: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

  /**
   * Whether supported Kotlin literals in Compose lambdas should be captured in
   * `HotSwanLiteralStore` and patched through Composer compare/updateRemembered hooks.
   * Defaults to `true`.
   */
  public val literalPatching: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

  /**
   * Appended to every composable's `$changed` parameter so structural source edits are more likely
   * to hit spare dirty-flag slots at runtime. Defaults to `8`.
   */
  public val reserveParams: Property<Int> = objects.property(Int::class.java).convention(8)

  /**
   * Also extend Composable functions/classes declared in third-party libraries (non-project
   * dependencies). Enables hot reload of preview trees that reference library composables, at the
   * cost of running IR transformation over library classes. Defaults to `true`.
   */
  public val applyHotReloadTransformationToLibraries: Property<Boolean> =
    objects.property(Boolean::class.java).convention(true)

  /** Configuration for internal Studio preview IR generation. */
  public val preview: PreviewExtension = PreviewExtension(objects)

  /** Configures internal preview generation options. */
  public fun preview(action: Action<PreviewExtension>) {
    // The action always receives the one PreviewExtension created with this extension, never a new
    // copy, so repeated preview blocks all configure the same properties. A later block replaces
    // only the values it sets, and any property left unset keeps its convention, such as the 2500
    // ms render delay or the ".hotswan/preview-captures" output directory.
    action.execute(preview)
  }

  /** Internal preview IR generation options. */
  public class PreviewExtension(objects: ObjectFactory) {
    /** Output directory for preview capture metadata and synthesized main functions. */
    public val outputDir: Property<String> =
      objects.property(String::class.java).convention(".hotswan/preview-captures")

    /** Delay before performing a preview capture. */
    public val renderDelayMs: Property<Long> = objects.property(Long::class.java).convention(2500L)

    /** Whether preview IR generation should build against an SDK jar. */
    public val sdkModeEnabled: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /** Whether preview IR generation should emit demo mode metadata. */
    public val demoMode: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
  }
}
