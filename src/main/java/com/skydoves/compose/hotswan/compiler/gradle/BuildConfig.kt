package com.skydoves.compose.hotswan.compiler.gradle

/** Shared build-time constants. */
public object BuildConfig {
  /** Bundled HotSwan compiler and runtime version. */
  public const val VERSION: String = "1.3.0"
}
