/*
 * Captures a screenshot of every Compose @Preview function found in a project's Kotlin sources and
 * writes the images plus an HTML gallery. execute drives one run in order: it locates adb, picks
 * an application ID, takes the first ready device, resolves and checks the installed package, then
 * scans sources, launches each preview through an activity intent, sleeps, and pulls a screencap.
 * Source scanning uses regexes and brace or paren matching: buildComposableIndex first maps
 * composable names to their KDoc and parameters, and scanPreviews uses that map to document the
 * composable each preview wraps. Saved captures become CapturedPreview records, which generateHtml
 * groups by module into cards, inline CSS and script.
 */
package com.skydoves.compose.hotswan.compiler.gradle

import java.io.File
import java.io.FileInputStream
import java.time.LocalDateTime
import java.util.Base64
import java.util.Properties
import java.util.concurrent.TimeUnit
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Gradle task that captures screenshots of all Compose `@Preview` composables
 * on a connected device via ADB and generates an HTML catalog for visual review.
 */
abstract class CapturePreviewsTask : DefaultTask() {

    /**
     * Puts the task in its own group with a description, as shown by Gradle's task listing.
     */
    init {
        group = "hotswan"
        description = "Capture screenshots of all @Preview composables and generate an HTML catalog"
    }

    /** Application ID of the app running on the device. */
    @get:Input
    var applicationId: String = ""

    /** Output directory for captured PNGs and index.html. */
    @get:Input
    abstract val outputDir: Property<String>

    /** Delay between launching each preview and taking the screenshot (ms). */
    @get:Input
    abstract val renderDelayMs: Property<Long>

    /** Include KDoc and parameter documentation in the generated HTML. */
    @get:Input
    abstract val sdkMode: Property<Boolean>

    /** Enable demo mode for a deterministic status bar (clock 12:00, full battery, full signal). */
    @get:Input
    abstract val demoMode: Property<Boolean>

    /** Project root directory for scanning @Preview functions. */
    @get:Input
    abstract val projectRootDir: Property<String>

    /** The `appId` project property that `-PappId=...` sets, or an empty string. */
    private fun detectApplicationId(): String = project.findProperty("appId")?.toString().orEmpty()

    /**
     * Runs the whole pipeline in a fixed order. Each failed precondition (no adb, no application
     * ID, no device, app not running, no previews) logs and returns before index.html is written,
     * although captureDir has already been created by then. A failure for a single preview is only
     * logged, so the loop goes on to the next preview.
     */
    @TaskAction
    fun execute() {
        // Every path is resolved against projectRootDir, not against Gradle's project directory;
        // outputDir falls back to a relative folder under that root when it has no value.
        val projectDir = File(projectRootDir.get())
        val captureDir = File(projectDir, outputDir.getOrElse(".hotswan/preview-captures"))
        // Created before any check so that screenshots and index.html have a place to go; mkdirs
        // returns false without throwing when the folder already exists.
        captureDir.mkdirs()

        // Find ADB
        val adb =
            findAdb() ?: run {
                // Because run is inline, this return leaves execute itself, not just the block.
                logger.error("ADB not found. Set ANDROID_HOME or add adb to PATH.")
                return
            }

        // Configured ID takes priority over detection
        val appId =
            applicationId.ifEmpty {
                // The nested ifEmpty calls give the order: a configured applicationId first, then
                // the -PappId property; since ifEmpty is inline, the inner return ends execute
                // when both are empty.
                detectApplicationId().ifEmpty {
                    logger.error("Application ID not set. Configure it in hotSwanCompiler { } or pass -PappId=...")
                    return
                }
            }

        // listDevices keeps only serials whose state is "device", so unauthorized or offline
        // devices count as no device.
        val devices = listDevices(adb)
        if (devices.isEmpty()) {
            logger.error("No connected devices found.")
            return
        }
        // With several devices attached, the first one adb lists is used for every later command.
        val deviceSerial = devices.first()
        logger.lifecycle("Using device: $deviceSerial")

        // Resolve package name on the device
        val resolvedAppId = resolvePackageName(adb, deviceSerial, appId)
        // resolvedAppId may differ from appId, e.g. base com.app with com.app.debug installed;
        // every device command uses resolvedAppId, while appId only appears in the HTML.
        logger.lifecycle("Resolved package: $resolvedAppId")

        // Verify app is running
        if (!isAppRunning(adb, deviceSerial, resolvedAppId)) {
            logger.error("App '$resolvedAppId' is not running on device. Please run the app first.")
            return
        }

        // Sources are scanned only after the device checks pass, so a missing device fails before
        // the source tree is read.
        val previews = scanPreviews(projectDir)
        if (previews.isEmpty()) {
            logger.lifecycle("No @Preview functions found in project.")
            return
        }

        logger.lifecycle("Found ${previews.size} @Preview function(s)")

        // Demo mode is on when the property has no value; the same default is read again after the
        // loop to switch it off.
        if (demoMode.getOrElse(true)) {
            enableDemoMode(adb, deviceSerial)
        }

        // Holds only the previews whose image was saved; the closing summary compares its size
        // with previews.size.
        val captured = mutableListOf<CapturedPreview>()
        previews.forEachIndexed { index, preview ->
            logger.lifecycle("[${index + 1}/${previews.size}] Capturing: ${preview.displayName}")
            try {
                // am start -S force-stops the app before starting the preview activity, so each
                // preview starts in a fresh process; --es passes the preview's fully qualified
                // name as the "composable" string extra.
                val launchCmd =
                    listOf(
                        adb, "-s", deviceSerial, "shell", "am", "start", "-S", "-n",
                        "$resolvedAppId/com.skydoves.compose.hotswan.preview.HotSwanPreviewActivity",
                        "--es", "composable", preview.fqName,
                    )
                // exec reads the command's output and waits at most 10 seconds without checking
                // the exit code, so a launch that fails only shows up later as a small or wrong
                // screenshot.
                exec(launchCmd)

                // A positive renderDelay from @PreviewScreenshot overrides the task setting, which
                // itself falls back to 2500 ms; e.g. renderDelay = 800 sleeps 800 ms, while 0 uses
                // renderDelayMs.
                val delay = if (preview.renderDelay > 0L) preview.renderDelay else renderDelayMs.getOrElse(2500L)
                // Blocks the task thread for the full delay, so a run takes at least the sum of
                // all delays, e.g. 40 previews at 2500 ms is 100 seconds of sleeping.
                Thread.sleep(delay)

                // The image is named after the function name alone, without package or file name.
                val imageFile = File(captureDir, "${preview.displayName}.png")
                // exec-out passes screencap's binary stdout back as is, and -p asks screencap for
                // PNG output.
                val screencapCmd = listOf(adb, "-s", deviceSerial, "exec-out", "screencap", "-p")
                val process = ProcessBuilder(screencapCmd).start()
                // stdout is read to the end before waitFor so the process never blocks on a full
                // pipe.
                val rawBytes = process.inputStream.readBytes()
                process.waitFor()

                // Drops any bytes before an image signature; when no signature is found the input
                // comes back unchanged.
                val bytes = stripToImageSignature(rawBytes)
                // A result of 100 bytes or fewer counts as a failed capture, e.g. empty output or
                // a short adb error message.
                if (bytes != null && bytes.size > 100) {
                    imageFile.writeBytes(bytes)
                    // Module is the relative source path before "/src/" with slashes turned into
                    // colons; e.g. feature/home/src/main/kotlin/Home.kt gives feature:home.
                    val module = preview.sourceFile.substringBefore("/src/").replace("/", ":")
                    // fileSizeKb uses integer division, so 2047 bytes is recorded as 1 KB and
                    // anything under 1024 bytes as 0.
                    captured.add(
                        CapturedPreview(
                            displayName = preview.displayName,
                            fqName = preview.fqName,
                            sourceFile = preview.sourceFile,
                            imageFileName = imageFile.name,
                            module = module,
                            fileSizeKb = bytes.size / 1024,
                            kdoc = preview.kdoc,
                            parameters = preview.parameters,
                            innerComposableName = preview.innerComposableName,
                        ),
                    )
                    logger.lifecycle("  Saved: ${imageFile.name} (${bytes.size / 1024}KB)")
                    // Acts as continue for forEachIndexed, so the "too small" warning below is
                    // skipped after a save.
                    return@forEachIndexed
                }
                logger.warn("  Screenshot too small, skipping")
            } catch (e: Exception) {
                // Any exception from launching, sleeping, reading or writing is reduced to a
                // warning, and that preview is left out of captured.
                logger.warn("  Failed: ${e.message}")
            }
        }

        // Sends the demo exit broadcast after all previews, whether or not their captures
        // succeeded.
        if (demoMode.getOrElse(true)) {
            disableDemoMode(adb, deviceSerial)
        }

        // Bring the app's main activity back to the foreground
        try {
            // Starts .MainActivity relative to the resolved package; failures are ignored because
            // the captures are already on disk.
            exec(listOf(adb, "-s", deviceSerial, "shell", "am", "start", "-n", "$resolvedAppId/.MainActivity"))
        } catch (_: Exception) {
        }

        // The device model only labels the HTML header and footer; if getprop throws, the device
        // serial is shown instead.
        val deviceModel =
            try {
                val p = ProcessBuilder(adb, "-s", deviceSerial, "shell", "getprop", "ro.product.model").start()
                p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
            } catch (_: Exception) {
                deviceSerial
            }

        // Generate HTML gallery
        val htmlFile = File(captureDir, "index.html")
        // appId here is the configured or detected ID, not resolvedAppId, so the page title shows
        // the base package.
        generateHtml(htmlFile, captured, appId, deviceModel, sdkMode.getOrElse(false))

        logger.lifecycle("")
        // The gap between the two counts is the number of previews that failed or were skipped.
        logger.lifecycle("Captured ${captured.size}/${previews.size} preview(s)")
        logger.lifecycle("HTML catalog: ${htmlFile.absolutePath}")
        logger.lifecycle("Images: ${captureDir.absolutePath}")
    }

    // ── Source scanning for @Preview functions ─────────

    private fun scanPreviews(projectDir: File): List<PreviewInfo> {
        // Collects one PreviewInfo per match of previewFuncRegex, in file-walk order. The regex
        // needs @Preview on its own line, then any further annotation lines and at most one of
        // public, private or internal before fun; group 1 is the function name, and the whole
        // match is later used as the annotation text.
        val previews = mutableListOf<PreviewInfo>()

        // Matches @Preview annotations with their function name (handles further
        // annotations on following lines before the fun declaration)
        val previewFuncRegex =
            Regex(
                """@Preview[^\n]*\n\s*(?:@\w+[^\n]*\n\s*)*(?:(?:public|private|internal)\s+)?fun\s+(\w+)""",
            )

        // Built before the walk so each preview can look up the composable it calls; this reads
        // every source file a second time.
        val composableIndex = buildComposableIndex(projectDir)

        // Only .kt files whose path contains "/src/" and not "/build/" are read; both tests use
        // forward slashes.
        projectDir.walkTopDown()
            .filter { it.extension == "kt" && !it.path.contains("/build/") && it.path.contains("/src/") }
            .forEach { file ->
                try {
                    // readText decodes as UTF-8; an exception anywhere in this file's handling
                    // skips the rest of the file through the catch below.
                    val content = file.readText()
                    // A plain substring test before running any regex; files without the text
                    // "@Preview" are skipped.
                    if (!content.contains("@Preview")) return@forEach

                    val packageMatch =
                        Regex("""^package\s+([\w.]+)""", RegexOption.MULTILINE).find(content)
                    // A file without a package declaration gives a fully qualified name that
                    // begins with the file class.
                    val packageName = packageMatch?.groupValues?.get(1) ?: ""
                    // Top-level functions live in a class named after the file plus Kt, e.g.
                    // HomeScreen.kt gives HomeScreenKt.
                    val fileClassName = file.nameWithoutExtension + "Kt"

                    previewFuncRegex.findAll(content).forEach { match ->
                        val funcName = match.groupValues[1]
                        // E.g. package com.app.ui, file HomeScreen.kt and fun HomePreview give
                        // com.app.ui.HomeScreenKt.HomePreview, the value sent to the preview
                        // activity.
                        val fqName =
                            if (packageName.isNotEmpty()) "$packageName.$fileClassName.$funcName"
                            else "$fileClassName.$funcName"

                        // Relative to projectRootDir and written with the platform's separator;
                        // the HTML shows only the part after the last "/".
                        val relPath = file.relativeTo(projectDir).path
                        // match.value runs from @Preview through the function name, so it contains
                        // every annotation between them, including @PreviewScreenshot.
                        val annotations = match.value

                        // Extract @PreviewScreenshot(renderDelay = N) from the full match
                        val perPreviewDelay = Regex("""@PreviewScreenshot\s*\(\s*renderDelay\s*=\s*(\d+)""")
                            .find(annotations)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

                        // Follow the call chain: find the preview body and extract
                        // custom composable names (not theme wrappers, not Preview*)
                        val bodyStart = content.indexOf('{', match.range.last)
                        // The body runs from the first '{' after the function name to its matching
                        // '}'; when no '{' follows, bodyEnd is -1 and the body below stays empty.
                        val bodyEnd = if (bodyStart >= 0) findMatchingBrace(content, bodyStart) else -1
                        val body =
                            if (bodyStart >= 0 && bodyEnd > bodyStart) {
                                // Excludes both braces; if the brace never closes, bodyEnd is
                                // content.length and the body runs to the end of the file.
                                content.substring(bodyStart + 1, bodyEnd)
                            } else {
                                ""
                            }

                        // Theme wrappers to skip
                        val themeWrappers =
                            setOf("PokedexTheme", "PokedexPreviewTheme", "MaterialTheme", "AppTheme")
                        // Any capitalized identifier followed by '(' counts as a call, which also
                        // catches constructors and ordinary functions; the index lookup below
                        // drops names with no indexed composable.
                        val callRegex = Regex("""\b([A-Z]\w+)\s*\(""")

                        // These stay empty when no call in the body matches an indexed composable,
                        // and then the fallbacks below are used.
                        var innerName = ""
                        var innerKdoc = ""
                        var innerParams: List<ParamInfo> = emptyList()

                        for (callMatch in callRegex.findAll(body)) {
                            val calledName = callMatch.groupValues[1]
                            // Once innerName is set every later call is skipped, so the first
                            // indexed call wins; e.g. a body AppTheme { HomeScreen(state) } skips
                            // AppTheme and picks HomeScreen.
                            if (
                                calledName in themeWrappers ||
                                calledName.startsWith("Preview") ||
                                innerName.isNotEmpty()
                            ) {
                                continue
                            }

                            // A miss here is common, since most capitalized calls are layout or
                            // library functions that were never indexed.
                            val defs = composableIndex[calledName]
                            if (!defs.isNullOrEmpty()) {
                                // A definition in the preview's own file comes first; otherwise
                                // the first indexed one is used, whose order follows the file
                                // walk.
                                val def = defs.find { it.file == file } ?: defs.first()
                                innerName = calledName
                                innerKdoc = def.kdoc
                                innerParams = def.parameters
                            }
                        }

                        // Check for KDoc directly above the @Preview annotation (for previews
                        // that don't wrap a known composable)
                        val beforePreview = content.substring(0, match.range.first)
                        // The last KDoc block in the text before the match is the one closest
                        // above the @Preview annotation.
                        val directKdocMatch =
                            Regex("""/\*\*[\s\S]*?\*/""")
                                .findAll(beforePreview)
                                .lastOrNull()
                        // The KDoc counts only if its closing '/' is less than 50 characters
                        // before @Preview; e.g. a block ending 10 characters earlier qualifies,
                        // while one that belongs to an earlier function usually does not.
                        val directKdoc =
                            if (
                                directKdocMatch != null &&
                                match.range.first - directKdocMatch.range.last < 50
                            ) {
                                // Removes the delimiters and a leading '*' from each line; e.g. "
                                // * Shows the header." becomes "Shows the header.", and lines are
                                // joined again with newlines.
                                directKdocMatch.value
                                    .removePrefix("/**")
                                    .removeSuffix("*/")
                                    .lines()
                                    .joinToString("\n") { it.trim().removePrefix("*").trim() }
                                    .trim()
                            } else ""

                        // Priority: inner composable KDoc > direct KDoc
                        val finalKdoc = innerKdoc.ifEmpty { directKdoc }

                        // When no inner composable was found, parse the preview function's
                        // own parameters
                        val finalParams =
                            if (innerParams.isEmpty()) {
                                // The first '(' after the function name opens the preview's own
                                // parameter list; most previews take none, which gives an empty
                                // list.
                                val sigStart = content.indexOf('(', match.range.last)
                                if (sigStart >= 0) {
                                    // On an unclosed paren sigEnd is content.length, so the rest
                                    // of the file is treated as the signature.
                                    val sigEnd = findMatchingParen(content, sigStart)
                                    val sigContent = content.substring(sigStart + 1, sigEnd)
                                    // finalKdoc is passed so @param lines from the direct KDoc can
                                    // fill in parameter descriptions.
                                    parseParameters(sigContent, finalKdoc)
                                } else emptyList()
                            } else innerParams

                        // annotations is always empty here; the annotation text was used only for
                        // the delay lookup.
                        previews.add(
                            PreviewInfo(
                                fqName = fqName,
                                displayName = funcName,
                                sourceFile = relPath,
                                kdoc = finalKdoc,
                                parameters = finalParams,
                                annotations = emptyList(),
                                innerComposableName = innerName,
                                renderDelay = perPreviewDelay,
                            ),
                        )
                    }
                } catch (_: Exception) {
                    // Skip unreadable files
                }
            }

        // Order follows walkTopDown and, within a file, source order; this is the capture order
        // and the order of the cards.
        return previews
    }

    /**
     * Builds an index of all @Composable functions with their KDoc and parameters.
     * Used to look up documentation for composables called from @Preview functions.
     */
    private fun buildComposableIndex(projectDir: File): Map<String, MutableList<ComposableDef>> {
        // Each name maps to a list, so overloads and same-named composables in different files all
        // keep their own entry.
        val index = mutableMapOf<String, MutableList<ComposableDef>>()
        // The optional word-and-dot before the name lets extension composables match, e.g. fun
        // RowScope.Item is indexed as Item.
        val composableFunRegex =
            Regex(
                """@Composable\s+(?:@\w+[^\n]*\n\s*)*(?:(?:public|private|internal)\s+)?fun\s+(?:\w+\.)?\s*(\w+)""",
            )

        // Uses the same file filter as scanPreviews, so both passes read the same set of files.
        projectDir.walkTopDown()
            .filter { it.extension == "kt" && !it.path.contains("/build/") && it.path.contains("/src/") }
            .forEach { file ->
                try {
                    val content = file.readText()
                    // Files without the text "@Composable" are skipped without running the regex.
                    if (!content.contains("@Composable")) return@forEach

                    composableFunRegex.findAll(content).forEach { match ->
                        val funcName = match.groupValues[1]
                        val beforeFunc = content.substring(0, match.range.first)
                        // Skips a composable directly after a bare @Preview; e.g.
                        // "@Preview\n@Composable" is left out, while "@Preview(showBackground =
                        // true)\n@Composable" ends with ')' and is indexed.
                        if (beforeFunc.trimEnd().endsWith("@Preview")) return@forEach

                        // Non-greedy so each match ends at the first closing delimiter, giving one
                        // match per KDoc block.
                        val kdocRegex = Regex("""/\*\*[\s\S]*?\*/""")
                        val kdocMatch = kdocRegex.findAll(beforeFunc).lastOrNull()
                        // Allows fewer than 80 characters between the end of the KDoc and
                        // @Composable, more than the 50 used for previews.
                        val kdoc =
                            if (
                                kdocMatch != null &&
                                match.range.first - kdocMatch.range.last < 80
                            ) {
                                kdocMatch.value
                                    .removePrefix("/**")
                                    .removeSuffix("*/")
                                    .lines()
                                    .joinToString("\n") { it.trim().removePrefix("*").trim() }
                                    .trim()
                            } else ""

                        // The first '(' after the function name opens its parameter list.
                        val sigStart = content.indexOf('(', match.range.last)
                        val parameters =
                            if (sigStart >= 0) {
                                // If the paren never closes, sigEnd is content.length and the
                                // substring runs to the end of the file.
                                val sigEnd = findMatchingParen(content, sigStart)
                                parseParameters(content.substring(sigStart + 1, sigEnd), kdoc)
                            } else emptyList()

                        // getOrPut creates the list the first time a name is seen, and later
                        // definitions are appended.
                        index
                            .getOrPut(funcName) { mutableListOf() }
                            .add(ComposableDef(file, funcName, kdoc, parameters))
                    }
                } catch (_: Exception) {}
            }

        // Files that failed to read or parse simply add no entries.
        return index
    }

    /** Parses parameters from a function signature string, extracting types, defaults, and KDoc descriptions. */
    private fun parseParameters(
        sig: String,
        kdoc: String,
    ): List<ParamInfo> {
        // A blank signature means no parameters, so "()" gives an empty list.
        if (sig.isBlank()) return emptyList()
        val params = mutableListOf<ParamInfo>()

        // Split by commas respecting nesting
        var depth = 0
        // depth counts open parentheses, angle brackets and braces; start marks where the current
        // parameter begins.
        var start = 0
        // Commas split only at depth 0, so Map<String, Int> and (Int, Int) -> Unit stay whole;
        // e.g. "a: Int, b: Pair<A, B> = x" gives two parameters.
        for (i in sig.indices) {
            when (sig[i]) {
                '(', '<', '{' -> depth++
                ')', '}' -> depth--
                // The '>' of a function type's arrow "->" closes nothing.
                '>' -> if (sig.getOrNull(i - 1) != '-') depth--
                ',' -> {
                    if (depth == 0) {
                        // A blank or colon-free piece gives null and is dropped, e.g. the empty
                        // tail after a trailing comma.
                        parseOneParam(sig.substring(start, i).trim(), kdoc)?.let { params.add(it) }
                        start = i + 1
                    }
                }
            }
        }
        // The text after the last top-level comma is the final parameter and is handled here.
        parseOneParam(sig.substring(start).trim(), kdoc)?.let { params.add(it) }

        return params
    }

    /**
     * Splits at the first colon into name and type plus default, then looks for the first '=' at
     * depth 0; returns null for blank or colon-free text. E.g. "onClick: () -> Unit = {}" gives
     * type "() -> Unit" and default "{}".
     */
    private fun parseOneParam(
        param: String,
        kdoc: String,
    ): ParamInfo? {
        if (param.isBlank()) return null
        // limit = 2 keeps any later colons, e.g. inside a default value, in the second part.
        val parts = param.split(":", limit = 2)
        if (parts.size < 2) return null

        // Everything before the colon becomes the name, so annotations or val or var written
        // before it stay part of the name.
        val name = parts[0].trim()
        val typeAndDefault = parts[1].trim()

        // Find default value after = (but not inside nested generics)
        var depth = 0
        // -1 means no default was found; the type is then the whole text after the colon.
        var eqIdx = -1
        // Uses the same depth rules as parseParameters, so an arrow's '>' does not close a level.
        for (i in typeAndDefault.indices) {
            when (typeAndDefault[i]) {
                '(', '<', '{' -> depth++
                ')', '}' -> depth--
                '>' -> if (typeAndDefault.getOrNull(i - 1) != '-') depth--
            }
            // Checked after depth is updated; e.g. in "Map<K, V> = emptyMap()" the closing '>'
            // brings depth back to 0 before the '=' is reached.
            if (typeAndDefault[i] == '=' && depth == 0) {
                eqIdx = i
                break
            }
        }

        val type = if (eqIdx >= 0) typeAndDefault.substring(0, eqIdx).trim() else typeAndDefault
        // An empty string stands for "no default" and the HTML shows no badge for it.
        val defaultValue = if (eqIdx >= 0) typeAndDefault.substring(eqIdx + 1).trim() else ""

        // Extract @param description from KDoc
        val paramDesc =
            Regex("@param\\s+${Regex.escape(name)}\\s+(.+?)(?=@param|@return|$)", RegexOption.DOT_MATCHES_ALL)
                .find(kdoc)
                ?.groupValues
                ?.get(1)
                ?.trim() ?: ""

        // The description is the text after "@param name" up to the next @param, @return or the
        // end of the KDoc; the \s+ after the name stops "title" from matching "@param titleText".
        // E.g. "@param title The heading\n@param onClick Tap" gives "The heading".
        return ParamInfo(name, type, defaultValue, paramDesc)
    }

    /**
     * Returns the index of the ')' that closes the '(' at openIndex by counting depth; parens
     * inside strings or comments are counted too, and content.length comes back when none closes
     * it, which callers use as a substring end.
     */
    private fun findMatchingParen(
        content: String,
        openIndex: Int,
    ): Int {
        var depth = 1 // openIndex is the '(' position, depth starts at 1
        // Starts after the opening paren, e.g. "(a(b))" from index 0 returns 5.
        for (i in (openIndex + 1) until content.length) {
            when (content[i]) {
                '(' -> depth++
                ')' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
        }
        return content.length
    }

    /**
     * Returns the index of the '}' that closes the '{' at openIndex, e.g. "{ a { b } }" from 0
     * returns 10; returns content.length when it never closes.
     */
    private fun findMatchingBrace(
        content: String,
        openIndex: Int,
    ): Int {
        var depth = 1 // openIndex is the '{' position, depth starts at 1
        for (i in (openIndex + 1) until content.length) {
            when (content[i]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
        }
        return content.length
    }

    private data class ParamInfo(
        val name: String,
        val type: String,
        val defaultValue: String = "",
        val kdocDescription: String = "",
    )

    /**
     * fqName is what the preview activity receives, displayName names the image file, and a
     * renderDelay of 0 means the task setting applies.
     */
    private data class PreviewInfo(
        val fqName: String,
        val displayName: String,
        val sourceFile: String,
        val kdoc: String = "",
        val parameters: List<ParamInfo> = emptyList(),
        val annotations: List<String> = emptyList(),
        val innerComposableName: String = "",
        val renderDelay: Long = 0L,
    )

    /**
     * file lets scanPreviews prefer a definition from the preview's own file over same-named ones
     * elsewhere.
     */
    private data class ComposableDef(
        val file: File,
        val name: String,
        val kdoc: String,
        val parameters: List<ParamInfo>,
    )

    /**
     * An empty module is shown as "app", and fileSizeKb is rounded down.
     */
    private data class CapturedPreview(
        val displayName: String,
        val fqName: String,
        val sourceFile: String,
        val imageFileName: String,
        val module: String = "",
        val fileSizeKb: Int = 0,
        val kdoc: String = "",
        val parameters: List<ParamInfo> = emptyList(),
        val innerComposableName: String = "",
    )

    // ── HTML report generation ─────────────────────────────────────────────

    private fun generateHtml(
        htmlFile: File,
        captures: List<CapturedPreview>,
        appId: String,
        deviceModel: String,
        sdkMode: Boolean = false,
    ) {
        /**
         * Local time in ISO form with the fractional seconds after '.' removed.
         */
        val timestamp = LocalDateTime.now().toString().substringBefore('.')
        /**
         * Empty module names become "app"; toSortedMap orders sections alphabetically by module
         * name.
         */
        val grouped = captures.groupBy { it.module.ifEmpty { "app" } }.toSortedMap()

        /**
         * Each module becomes one section holding a grid of cards; items keep the capture order
         * within it.
         */
        val sectionsHtml =
            grouped.entries.joinToString("\n") { (module, items) ->
                val cardsHtml =
                    items.joinToString("\n") { c ->
                        val docsHtml =
                            if (sdkMode && (c.kdoc.isNotEmpty() || c.parameters.isNotEmpty() || c.innerComposableName.isNotEmpty())) {
                                // The docs block appears only in sdkMode and only when the card
                                // has a wrapped composable, KDoc or parameters to show.
                                buildString {
                                    if (c.innerComposableName.isNotEmpty()) {
                                        append(
                                            """<div class="card-composable"><span class="composable-chip">${escapeHtml(c.innerComposableName)}</span></div>""",
                                        )
                                    }
                                    if (c.kdoc.isNotEmpty()) {
                                        // Lines starting with '@', such as @param tags, are
                                        // dropped and the rest is joined with spaces into one
                                        // paragraph.
                                        val desc =
                                            c.kdoc.lines().filter { !it.startsWith("@") }.joinToString(" ")
                                                .trim()
                                        if (desc.isNotEmpty()) {
                                            append("""<p class="card-doc">${escapeHtml(desc)}</p>""")
                                        }
                                    }
                                    if (c.parameters.isNotEmpty()) {
                                        val paramRows =
                                            c.parameters.joinToString("") { p ->
                                                val badge =
                                                    if (p.defaultValue.isNotEmpty())
                                                        """<code class="default">${escapeHtml(p.defaultValue)}</code>"""
                                                    else ""
                                                // One table row per parameter: name, type with an
                                                // optional default badge, then its @param
                                                // description.
                                                val desc =
                                                    if (p.kdocDescription.isNotEmpty())
                                                        """<span class="param-desc">${escapeHtml(p.kdocDescription)}</span>"""
                                                    else ""
                                                """<tr><td class="param-name">${escapeHtml(p.name)}</td><td class="param-type"><code>${escapeHtml(p.type)}</code> $badge</td><td>$desc</td></tr>"""
                                            }
                                        // More than five parameters start collapsed; the CSS rule
                                        // nth-child(n+6) hides rows from the sixth on until
                                        // toggleParams removes the class.
                                        val wrapperClass =
                                            if (c.parameters.size > 5) {
                                                "params-wrapper collapsed"
                                            } else {
                                                "params-wrapper"
                                            }
                                        // The toggle text shows the total parameter count, e.g.
                                        // "Show all 8 parameters".
                                        val toggleBtn =
                                            if (c.parameters.size > 5) {
                                                """<span class="params-toggle" onclick="toggleParams(this)">Show all ${c.parameters.size} parameters</span>"""
                                            } else {
                                                ""
                                            }
                                        append(
                                            """<div class="$wrapperClass"><table class="params"><thead><tr><th>Parameter</th><th>Type</th><th>Description</th></tr></thead><tbody>$paramRows</tbody></table>$toggleBtn</div>""",
                                        )
                                    }
                                }
                            } else ""

                        """
        <div class="card" data-name="${c.displayName.lowercase()}" data-module="${module.lowercase()}">
          <div class="image-container" onclick="openModal('${c.imageFileName}', '${c.displayName}')">
            <img src="${c.imageFileName}" alt="${c.displayName}" loading="lazy" />
          </div>
          <div class="card-info">
            <div class="card-name">${c.displayName}</div>
            <div class="card-meta">
              <span class="card-source">${c.sourceFile.substringAfterLast("/")}</span>
              <span class="card-size">${c.fileSizeKb}KB</span>
            </div>
            $docsHtml
          </div>
        </div>
        """.trimIndent()
                    }

                """
      <div class="section" data-module="${module.lowercase()}">
        <h2 class="section-title">:$module <span class="section-count">${items.size}</span></h2>
        <div class="grid">$cardsHtml</div>
      </div>
      """.trimIndent()
            }

        // SDK mode adds docs section styles
        val sdkCSS =
            if (sdkMode) {
                """
    .card-doc { color: var(--text2); font-size: 13px; line-height: 1.5; padding: 8px 14px 0; }
    .card-composable { padding: 8px 14px 0; }
    .composable-chip { display: inline-block; background: var(--accent); color: white; font-size: 11px; font-weight: 600; padding: 2px 10px; border-radius: 10px; font-family: 'SF Mono', Monaco, monospace; }
    .params-wrapper.collapsed tbody tr:nth-child(n+6) { display: none; }
    .params-toggle { display: block; text-align: center; padding: 6px; font-size: 12px; color: var(--accent); cursor: pointer; font-weight: 500; }
    .params-toggle:hover { text-decoration: underline; }
    .params { width: 100%; border-collapse: collapse; font-size: 12px; margin: 8px 0; }
    .params th { text-align: left; padding: 6px 14px; color: var(--text2); font-weight: 500; border-bottom: 1px solid var(--border); }
    .params td { padding: 5px 14px; border-bottom: 1px solid var(--border); }
    .param-name { font-weight: 600; font-family: 'SF Mono', Monaco, monospace; }
    .param-type code { background: var(--img-bg); padding: 1px 6px; border-radius: 4px; font-size: 11px; }
    .param-desc { color: var(--text2); }
    .default { background: #fff3cd; color: #856404; margin-left: 4px; padding: 1px 4px; border-radius: 3px; font-size: 10px; }
    .dark .default { background: #4a3f1f; color: #ffd93d; }
    """
            } else {
                ""
            }

        /**
         * Appended to the page title only in sdkMode.
         */
        val sdkLabel = if (sdkMode) " — SDK Documentation" else ""
        /**
         * Counts modules, i.e. the number of grouped sections, for the header stats.
         */
        val sectionCount = grouped.size

        // HotSwan SVG — full SVG markup (40px for the favicon, 44px for the header logo)
        val hotswanSvgRaw = """<svg xmlns="http://www.w3.org/2000/svg" width="40" height="40" fill="none" viewBox="0 0 250 250"><path d="m176 82.9c-8.79-12.83-4.1-29.61 7.75-34.54 4.3 6.62 9.43 10.8 26.15 15.36l27.18 18.53c2.79 1.54 4.970 1.67 4.53-0.26-0.43-1.92-11.63-17.58-15.58-28.65l1.85-8.63c-4.61-16.4-17.05-29.35-38.86-29.71h-1.22c-25.35 0-41.93 21.72-41.93 44.97 0 11.84 3.88 22.91 8.28 32.74l32.8 72.05-54.68-51.830-119.3-50.62 24.94 52.66-26.86-8.08 37.38 47.32h-40.08l54.43 79.08h127.1c23.32 0 46.8-21.17 46.8-48.52 0-11.16-4.23-23.94-9.98-32.62l-50.67-69.25z" fill="url(#p0)"/><path d="m226.1 53.34 1.85-8.63c-0.34-1.18-0.73-2.34-1.17-3.48l-6.54 2.98-17.14-9.08 6.12 12.68v15.91l5.9-10.38h10.98z" fill="#73264A"/><path d="m237.1 82.25c2.79 1.54 4.97 1.67 4.53-0.26-0.43-1.92-11.63-17.58-15.58-28.65h-10.98l24 29.65-1.97-0.74z" fill="url(#p1)"/><path d="m179.6 29.73c-1.39 2.5-5.93 9.25-9.61 14.75-3.26 10.39-2.95 22.76 4.41 36.51l57.27 124.6 0.49-0.89c2.94-5.98 4.52-12.71 4.52-19.95 0-11.16-4.24-23.94-9.99-32.62l-50.67-69.25c-6.92-9.89-5.05-26.58 7.75-34.54-4.53-6.34-4.17-13.13-4.17-18.63z" fill="url(#p2)"/><path d="m147.9 75.06c2.4-10.1 6.37-19.34 18.92-28.91l12.81-16.42c-1.59 2.76-5.56 8.68-9.61 14.75-3.12 10.03-2.7 22.76 4.41 36.51l57.27 124.6-44.7-40.85-32.8-72.05c-3.27-7.27-5.1-12.25-6.3-17.65z" fill="url(#p3)"/><path d="m8.35 154.2 54.43 79.08 48.5-38.03h-8.94c-12.71 0-24.22-5.49-31.63-14.2l-22.28-26.85h-40.08z" fill="url(#p4)"/><path d="m8.35 154.2 69.27 34.05-6.91-7.2-11.59-12.74-10.69-14.11h-40.08z" fill="url(#p5)"/><path d="m11.05 106.9 48.07 61.43 38.95-28.88-10.06-9.51-50.1-14.96-26.86-8.08z" fill="url(#p6)"/><path d="m12.97 62.31 75.04 67.62-50.1-14.96-24.94-52.66z" fill="url(#p7)"/><path d="m13.14 62.31 119.2 50.62-0.67 58.35-2.63-2.26-115.9-106.7z" fill="url(#p8)"/><path d="m59.12 168.3 38.95-28.88 59.72 55.82h-55.45c-12.71 0-24.22-5.49-31.63-14.2l-11.59-12.74z" fill="url(#p9)"/><path d="m132.3 112.9 34.6 82.33h-9.12l-26.15-23.98 0.67-58.35z" fill="url(#p10)"/><path d="m187 164.8-43.45 68.53h46.35c18.02 0 34.6-12.32 41.8-27.68l-44.7-40.85z" fill="url(#p11)"/><path d="m62.78 233.3 48.5-38.03h55.63l-23.37 38.03h-80.76z" fill="url(#p12)"/><defs><linearGradient id="p0" x1="125" x2="125" y1="15" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F6904A"/><stop stop-color="#F79A53" offset="1"/></linearGradient><linearGradient id="p1" x1="228.5" x2="228.5" y1="53.34" y2="83.43" gradientUnits="userSpaceOnUse"><stop stop-color="#F16131"/><stop stop-color="#F0592B" offset="1"/></linearGradient><linearGradient id="p2" x1="199.5" x2="199.5" y1="29.73" y2="205.6" gradientUnits="userSpaceOnUse"><stop stop-color="#F7929C"/><stop stop-color="#F0729A" offset="1"/></linearGradient><linearGradient id="p3" x1="189.8" x2="189.8" y1="29.73" y2="205.6" gradientUnits="userSpaceOnUse"><stop stop-color="#EC5A8F"/><stop stop-color="#F0729A" offset="1"/></linearGradient><linearGradient id="p4" x1="59.81" x2="59.81" y1="154.2" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F15D2A"/><stop stop-color="#F0562B" offset="1"/></linearGradient><linearGradient id="p5" x1="42.99" x2="42.99" y1="154.2" y2="188.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F79A51"/><stop stop-color="#F79752" offset="1"/></linearGradient><linearGradient id="p6" x1="54.56" x2="54.56" y1="106.9" y2="168.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F0729A"/><stop stop-color="#F37C98" offset="1"/></linearGradient><linearGradient id="p7" x1="50.49" x2="50.49" y1="62.31" y2="129.9" gradientUnits="userSpaceOnUse"><stop stop-color="#F0542B"/><stop stop-color="#E84828" offset="1"/></linearGradient><linearGradient id="p8" x1="72.72" x2="72.72" y1="62.31" y2="169" gradientUnits="userSpaceOnUse"><stop stop-color="#F68B48"/><stop stop-color="#F79251" offset="1"/></linearGradient><linearGradient id="p9" x1="108.5" x2="108.5" y1="139.4" y2="195.3" gradientUnits="userSpaceOnUse"><stop stop-color="#E83E74"/><stop stop-color="#E83E76" offset="1"/></linearGradient><linearGradient id="p10" x1="144.8" x2="144.8" y1="112.9" y2="195.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F16034"/><stop stop-color="#F0582C" offset="1"/></linearGradient><linearGradient id="p11" x1="187.6" x2="187.6" y1="164.8" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#E83572"/><stop stop-color="#E83E76" offset="1"/></linearGradient><linearGradient id="p12" x1="114.8" x2="114.8" y1="195.3" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F2748F"/><stop stop-color="#F37691" offset="1"/></linearGradient></defs></svg>"""
        /**
         * Base64-encoded into a data URI for the favicon link, so the page needs no separate icon
         * file.
         */
        val faviconBase64 =
            Base64.getEncoder().encodeToString(
                hotswanSvgRaw.toByteArray(),
            )
        /**
         * The same drawing inlined in the header at 44px, with its own gradient ids.
         */
        val hotswanSvg =
            """<svg width="44" height="44" viewBox="0 0 250 250" xmlns="http://www.w3.org/2000/svg" fill="none"><path d="m176 82.9c-8.79-12.83-4.1-29.61 7.75-34.54 4.3 6.62 9.43 10.8 26.15 15.36l27.18 18.53c2.79 1.54 4.97 1.67 4.53-0.26-0.43-1.92-11.63-17.58-15.58-28.65l1.85-8.63c-4.61-16.4-17.05-29.35-38.86-29.71h-1.22c-25.35 0-41.93 21.72-41.93 44.97 0 11.84 3.88 22.91 8.28 32.74l32.8 72.05-54.68-51.83-119.3-50.62 24.94 52.66-26.86-8.08 37.38 47.32h-40.08l54.43 79.08h127.1c23.32 0 46.8-21.17 46.8-48.52 0-11.16-4.23-23.94-9.98-32.62l-50.67-69.25z" fill="url(#hs0)"/><path d="m226.1 53.34 1.85-8.63c-0.34-1.18-0.73-2.34-1.17-3.48l-6.54 2.98-17.14-9.08 6.12 12.68v15.91l5.9-10.38h10.98z" fill="#73264A"/><path d="m237.1 82.25c2.79 1.54 4.97 1.67 4.53-0.26-0.43-1.92-11.63-17.58-15.58-28.65h-10.98l24 29.65-1.97-0.74z" fill="url(#hs1)"/><path d="m179.6 29.73c-1.39 2.5-5.93 9.25-9.61 14.75-3.26 10.39-2.95 22.76 4.41 36.51l57.27 124.6 0.49-0.89c2.94-5.98 4.52-12.71 4.52-19.95 0-11.16-4.24-23.94-9.99-32.62l-50.67-69.25c-6.92-9.89-5.05-26.58 7.75-34.54-4.53-6.34-4.17-13.13-4.17-18.63z" fill="url(#hs2)"/><path d="m147.9 75.06c2.4-10.1 6.37-19.34 18.92-28.91l12.81-16.42c-1.59 2.76-5.56 8.68-9.61 14.75-3.12 10.03-2.7 22.76 4.41 36.51l57.27 124.6-44.7-40.85-32.8-72.05c-3.27-7.27-5.1-12.25-6.3-17.65z" fill="url(#hs3)"/><path d="m8.35 154.2 54.43 79.08 48.5-38.03h-8.94c-12.71 0-24.22-5.49-31.63-14.2l-22.28-26.85h-40.08z" fill="url(#hs4)"/><path d="m8.35 154.2 69.27 34.05-6.91-7.2-11.59-12.74-10.69-14.11h-40.08z" fill="url(#hs5)"/><path d="m11.05 106.9 48.07 61.43 38.95-28.88-10.06-9.51-50.1-14.96-26.86-8.08z" fill="url(#hs6)"/><path d="m12.97 62.31 75.04 67.62-50.1-14.96-24.94-52.66z" fill="url(#hs7)"/><path d="m13.14 62.31 119.2 50.62-0.67 58.35-2.63-2.26-115.9-106.7z" fill="url(#hs8)"/><path d="m59.12 168.3 38.95-28.88 59.72 55.82h-55.45c-12.71 0-24.22-5.49-31.63-14.2l-11.59-12.74z" fill="url(#hs9)"/><path d="m132.3 112.9 34.6 82.33h-9.12l-26.15-23.98 0.67-58.35z" fill="url(#hs10)"/><path d="m187 164.8-43.45 68.53h46.35c18.02 0 34.6-12.32 41.8-27.68l-44.7-40.85z" fill="url(#hs11)"/><path d="m62.78 233.3 48.5-38.03h55.63l-23.37 38.03h-80.76z" fill="url(#hs12)"/><defs><linearGradient id="hs0" x1="125" x2="125" y1="15" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F6904A"/><stop stop-color="#F79A53" offset="1"/></linearGradient><linearGradient id="hs1" x1="228.5" x2="228.5" y1="53.34" y2="83.43" gradientUnits="userSpaceOnUse"><stop stop-color="#F16131"/><stop stop-color="#F0592B" offset="1"/></linearGradient><linearGradient id="hs2" x1="199.5" x2="199.5" y1="29.73" y2="205.6" gradientUnits="userSpaceOnUse"><stop stop-color="#F7929C"/><stop stop-color="#F0729A" offset="1"/></linearGradient><linearGradient id="hs3" x1="189.8" x2="189.8" y1="29.73" y2="205.6" gradientUnits="userSpaceOnUse"><stop stop-color="#EC5A8F"/><stop stop-color="#F0729A" offset="1"/></linearGradient><linearGradient id="hs4" x1="59.81" x2="59.81" y1="154.2" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F15D2A"/><stop stop-color="#F0562B" offset="1"/></linearGradient><linearGradient id="hs5" x1="42.99" x2="42.99" y1="154.2" y2="188.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F79A51"/><stop stop-color="#F79752" offset="1"/></linearGradient><linearGradient id="hs6" x1="54.56" x2="54.56" y1="106.9" y2="168.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F0729A"/><stop stop-color="#F37C98" offset="1"/></linearGradient><linearGradient id="hs7" x1="50.49" x2="50.49" y1="62.31" y2="129.9" gradientUnits="userSpaceOnUse"><stop stop-color="#F0542B"/><stop stop-color="#E84828" offset="1"/></linearGradient><linearGradient id="hs8" x1="72.72" x2="72.72" y1="62.31" y2="169" gradientUnits="userSpaceOnUse"><stop stop-color="#F68B48"/><stop stop-color="#F79251" offset="1"/></linearGradient><linearGradient id="hs9" x1="108.5" x2="108.5" y1="139.4" y2="195.3" gradientUnits="userSpaceOnUse"><stop stop-color="#E83E74"/><stop stop-color="#E83E76" offset="1"/></linearGradient><linearGradient id="hs10" x1="144.8" x2="144.8" y1="112.9" y2="195.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F16034"/><stop stop-color="#F0582C" offset="1"/></linearGradient><linearGradient id="hs11" x1="187.6" x2="187.6" y1="164.8" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#E83572"/><stop stop-color="#E83E76" offset="1"/></linearGradient><linearGradient id="hs12" x1="114.8" x2="114.8" y1="195.3" y2="233.3" gradientUnits="userSpaceOnUse"><stop stop-color="#F2748F"/><stop stop-color="#F37691" offset="1"/></linearGradient></defs></svg>"""

        // Build flat grid cards (for toggle view)
        val flatCards =
            captures.joinToString("\n") { c ->
                """
        <div class="card" data-name="${c.displayName.lowercase()}" data-module="${c.module.lowercase().ifEmpty { "app" }}">
          <div class="image-container" onclick="openModal('${c.imageFileName}', '${c.displayName}')">
            <img src="${c.imageFileName}" alt="${c.displayName}" loading="lazy" />
          </div>
          <div class="card-info">
            <div class="card-name">${c.displayName}</div>
            <div class="card-meta">
              <span class="card-source">${c.sourceFile.substringAfterLast("/")}</span>
              <span class="card-size">${c.fileSizeKb}KB</span>
            </div>
          </div>
        </div>
      """.trim()
            }

        /**
         * Writes the whole page in one call. The body starts with the dark class; the flat grid
         * repeats every card without docs and is shown only when toggleGrouping adds flat-mode.
         * filterCards lowercases the query and matches it against each card's lowercase data-name
         * or data-module in both views, while the "no results" message counts only the grouped
         * sections.
         */
        htmlFile.writeText(
            """
<!DOCTYPE html>
<html lang="en">
<head>
  <meta charset="UTF-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0">
  <title>Compose HotSwan Preview Catalog$sdkLabel — $appId</title>
  <link rel="icon" type="image/svg+xml" href="data:image/svg+xml;base64,$faviconBase64"/>
  <style>
    :root { --bg: #ffffff; --card-bg: #f8f8f8; --text: #1a1a1a; --text2: #888; --border: #e0e0e0; --img-bg: #f0f4ff; --shadow: rgba(0,0,0,0.08); --shadow-hover: rgba(0,0,0,0.15); --accent: #4080ff; --accent-light: #e8f0ff; }
    .dark { --bg: #1e1e1e; --card-bg: #2a2a2a; --text: #e0e0e0; --text2: #888; --border: #444; --img-bg: #252a35; --shadow: rgba(0,0,0,0.3); --shadow-hover: rgba(0,0,0,0.5); --accent: #5090ff; --accent-light: #2a3a50; }
    * { margin: 0; padding: 0; box-sizing: border-box; }
    body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; background: var(--bg); color: var(--text); line-height: 1.5; max-width: 1400px; margin: 0 auto; padding: 0 20px 40px; transition: background 0.3s, color 0.3s; }

    /* Hero header */
    .hero { position: relative; text-align: center; padding: 40px 0 28px; border-bottom: 1px solid var(--border); margin-bottom: 28px; }
    .hero-logo { display: flex; align-items: center; justify-content: center; gap: 12px; text-decoration: none; color: var(--text); margin-bottom: 8px; }
    .hero-logo:hover { opacity: 0.85; }
    .hero-logo svg { flex-shrink: 0; }
    .hero-title { font-size: 26px; font-weight: 800; letter-spacing: -0.5px; }
    .hero-title .accent { color: inherit; }
    .hero-meta { color: var(--text2); font-size: 13px; margin-top: 4px; }
    .hero-stats { display: flex; justify-content: center; gap: 24px; margin-top: 16px; }
    .stat { display: flex; flex-direction: column; align-items: center; }
    .stat-value { font-size: 24px; font-weight: 700; color: var(--accent); }
    .stat-label { font-size: 11px; color: var(--text2); text-transform: uppercase; letter-spacing: 0.5px; font-weight: 500; }
    .toggle-btn { position: absolute; top: 16px; right: 0; padding: 8px 14px; border: 1px solid var(--border); border-radius: 8px; font-size: 13px; background: var(--card-bg); color: var(--text); cursor: pointer; transition: all 0.2s; }
    .toggle-btn:hover { border-color: var(--accent); }

    /* Toolbar */
    .toolbar { display: flex; justify-content: flex-start; gap: 10px; align-items: center; margin-bottom: 24px; }
    .search { padding: 8px 14px; border: 1px solid var(--border); border-radius: 8px; font-size: 14px; background: var(--card-bg); color: var(--text); width: 260px; outline: none; transition: border 0.2s; }
    .search:focus { border-color: var(--accent); }
    .group-btn { padding: 7px 14px; border: 1px solid var(--border); border-radius: 8px; font-size: 13px; background: var(--card-bg); color: var(--text); cursor: pointer; transition: all 0.2s; white-space: nowrap; }
    .group-btn:hover { border-color: var(--accent); }
    .group-btn.active { background: var(--accent); color: white; border-color: var(--accent); }
    .flat-grid { display: grid; grid-template-columns: repeat(auto-fill, minmax(260px, 1fr)); gap: 16px; display: none; }
    body.flat-mode .section { display: none !important; }
    body.flat-mode .flat-grid { display: grid; }

    .section { margin-bottom: 36px; }
    .section-title { font-size: 18px; font-weight: 600; margin-bottom: 14px; color: var(--text); padding-bottom: 6px; border-bottom: 2px solid var(--accent); display: inline-block; }
    .section-count { font-size: 12px; font-weight: 500; color: var(--text2); margin-left: 6px; }
    .grid { display: grid; grid-template-columns: repeat(auto-fill, minmax(260px, 1fr)); gap: 16px; }
    .card { background: var(--card-bg); border-radius: 12px; overflow: hidden; box-shadow: 0 1px 3px var(--shadow); transition: transform 0.2s, box-shadow 0.2s; }
    .card:hover { transform: translateY(-2px); box-shadow: 0 4px 12px var(--shadow-hover); }
    .card.hidden { display: none; }
    .image-container { background: var(--img-bg); display: flex; align-items: center; justify-content: center; min-height: 180px; border-bottom: 1px solid var(--border); cursor: pointer; position: relative; }
    .image-container::after { content: 'Click to expand'; position: absolute; bottom: 8px; right: 10px; font-size: 10px; color: var(--text2); opacity: 0; transition: opacity 0.2s; }
    .image-container:hover::after { opacity: 1; }
    .image-container img { max-width: 100%; max-height: 400px; object-fit: contain; }
    .card-info { padding: 12px 14px; }
    .card-name { font-weight: 600; font-size: 14px; margin-bottom: 4px; }
    .card-meta { display: flex; justify-content: space-between; align-items: center; }
    .card-source { color: var(--text2); font-size: 11px; font-family: 'SF Mono', Monaco, 'Cascadia Code', monospace; }
    .card-size { color: var(--text2); font-size: 10px; }
    .footer { margin-top: 40px; text-align: center; color: var(--text2); font-size: 12px; line-height: 1.6; }
    .footer a { color: var(--accent); text-decoration: none; font-weight: 600; }
    .footer a:hover { text-decoration: underline; }
    /* Modal */
    .modal { display: none; position: fixed; top: 0; left: 0; width: 100%; height: 100%; background: rgba(0,0,0,0.85); z-index: 1000; justify-content: center; align-items: center; cursor: pointer; }
    .modal.active { display: flex; }
    .modal img { max-width: 90vw; max-height: 90vh; object-fit: contain; border-radius: 8px; }
    .modal-title { position: fixed; top: 20px; left: 50%; transform: translateX(-50%); color: white; font-size: 16px; font-weight: 600; }
    .modal-close { position: fixed; top: 20px; right: 24px; color: white; font-size: 24px; cursor: pointer; z-index: 1001; }
    .no-results { text-align: center; padding: 60px 20px; color: var(--text2); font-size: 15px; display: none; }
    $sdkCSS
  </style>
</head>
<body class="dark">

  <div class="hero">
    <button class="toggle-btn" onclick="toggleTheme()" id="themeBtn">☀️</button>
    <a href="https://catalog-tool.example/" target="_blank" rel="noopener" class="hero-logo">
      $hotswanSvg
      <span class="hero-title">Compose <span class="accent">HotSwan</span> Preview Catalog</span>
    </a>
    <p class="hero-meta">$appId &middot; $deviceModel &middot; $timestamp</p>
    <div class="hero-stats">
      <div class="stat"><span class="stat-value">${captures.size}</span><span class="stat-label">Previews</span></div>
      <div class="stat"><span class="stat-value">$sectionCount</span><span class="stat-label">Modules</span></div>
    </div>
  </div>

  <div class="toolbar">
    <input type="text" class="search" id="search" placeholder="Search previews..." oninput="filterCards()" />
    <button class="group-btn active" id="groupBtn" onclick="toggleGrouping()">Group by Module</button>
  </div>

  $sectionsHtml

  <div class="flat-grid" id="flatGrid">
    $flatCards</div>

  <div class="no-results" id="noResults">No previews match your search.</div>

  <!-- Fullscreen Modal -->
  <div class="modal" id="modal" onclick="closeModal()">
    <span class="modal-close" onclick="closeModal()">×</span>
    <span class="modal-title" id="modalTitle"></span>
    <img id="modalImg" src="" alt="" />
  </div>

  <div class="footer">
    Generated by <a href="https://catalog-tool.example/" target="_blank" style="color:var(--text2);text-decoration:underline;font-weight:600;">Compose HotSwan</a> · $timestamp<br/>
    $deviceModel · ${captures.size} preview(s) captured
  </div>

  <script>
    function filterCards() {
      const q = document.getElementById('search').value.toLowerCase();
      let total = 0;
      // Filter grouped sections
      document.querySelectorAll('.section').forEach(s => {
        let visible = 0;
        s.querySelectorAll('.card').forEach(c => {
          const match = c.dataset.name.includes(q) || c.dataset.module.includes(q);
          c.classList.toggle('hidden', !match);
          if (match) visible++;
        });
        s.style.display = visible > 0 ? '' : 'none';
        total += visible;
      });
      // Filter flat grid
      document.querySelectorAll('.flat-grid .card').forEach(c => {
        const match = c.dataset.name.includes(q) || c.dataset.module.includes(q);
        c.classList.toggle('hidden', !match);
      });
      document.getElementById('noResults').style.display = total === 0 ? 'block' : 'none';
    }

    function toggleGrouping() {
      const btn = document.getElementById('groupBtn');
      document.body.classList.toggle('flat-mode');
      btn.classList.toggle('active');
      btn.textContent = document.body.classList.contains('flat-mode') ? 'Group by Module' : 'Group by Module';
    }

    function toggleTheme() {
      document.body.classList.toggle('dark');
      document.getElementById('themeBtn').textContent = document.body.classList.contains('dark') ? '🌙' : '☀️';
    }

    // Init theme button to match default dark mode
    document.getElementById('themeBtn').textContent = '🌙';

    function toggleParams(el) {
      const wrapper = el.parentElement;
      const collapsed = wrapper.classList.toggle('collapsed');
      const count = wrapper.querySelectorAll('tbody tr').length;
      el.textContent = collapsed ? 'Show all ' + count + ' parameters' : 'Show less';
    }

    function openModal(src, name) {
      document.getElementById('modalImg').src = src;
      document.getElementById('modalTitle').textContent = name;
      document.getElementById('modal').classList.add('active');
      document.body.style.overflow = 'hidden';
    }

    function closeModal() {
      document.getElementById('modal').classList.remove('active');
      document.body.style.overflow = '';
    }

    document.addEventListener('keydown', e => { if (e.key === 'Escape') closeModal(); });
  </script>
</body>
</html>
      """.trimIndent(),
        )
    }

    /**
     * '&' is replaced first so the entities added by later replacements are not escaped again;
     * e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, while single quotes are left as they are.
     */
    private fun escapeHtml(text: String): String =
        text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    // ── ADB helpers ─────────────────────────────────────────────

    /** Looks for adb in the SDK env vars, local.properties, default SDK locations, then PATH. */
    private fun findAdb(): String? {
        // Each SDK path is checked for platform-tools/adb without an .exe suffix, and only an
        // existing file is returned.
        System.getenv("ANDROID_HOME")?.let {
            val adb = File(it, "platform-tools/adb")
            if (adb.exists()) return adb.absolutePath
        }
        // Checked only when ANDROID_HOME is unset or lacks adb.
        System.getenv("ANDROID_SDK_ROOT")?.let {
            val adb = File(it, "platform-tools/adb")
            if (adb.exists()) return adb.absolutePath
        }

        // sdk.dir is read from local.properties in projectRootDir, the file Android builds use to
        // point at the SDK.
        val localProps = File(projectRootDir.get(), "local.properties")
        if (localProps.exists()) {
            val props = Properties()
            // use closes the stream even when load throws; a throw here is not caught and ends the
            // task.
            FileInputStream(localProps).use { props.load(it) }
            props.getProperty("sdk.dir")?.let {
                val adb = File(it, "platform-tools/adb")
                if (adb.exists()) return adb.absolutePath
            }
        }

        // Usual default SDK folders on macOS and on Linux under the user's home.
        val home = System.getProperty("user.home")
        listOf("$home/Library/Android/sdk", "$home/Android/Sdk").forEach {
            val adb = File(it, "platform-tools/adb")
            if (adb.exists()) return adb.absolutePath
        }

        // Last resort: asks where or which for adb on the PATH and takes the first output line; a
        // nonzero exit, empty output or any exception gives null.
        return try {
            // Any os.name containing "win" selects the Windows where command.
            val isWindows = System.getProperty("os.name").lowercase().contains("win")
            val cmd = if (isWindows) arrayOf("where", "adb") else arrayOf("which", "adb")
            val process = ProcessBuilder(*cmd).start()
            val path = process.inputStream.bufferedReader().readText().trim().lines().first()
            if (process.waitFor() == 0 && path.isNotEmpty()) path else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parses "adb devices": skips the header, keeps lines ending in "device" and takes the text
     * before the tab; e.g. "emulator-5554\tdevice" gives emulator-5554, while "unauthorized" or
     * "offline" lines are dropped.
     */
    private fun listDevices(adb: String): List<String> {
        val process = ProcessBuilder(adb, "devices").start()
        val output = process.inputStream.bufferedReader().readText()
        // Output is read to the end first, so waitFor returns once adb exits.
        process.waitFor()
        // Skip the "List of devices attached" header and keep only ready devices
        return output.lineSequence()
            .drop(1)
            .map { it.trim() }
            .filter { it.endsWith("device") }
            .map { it.substringBefore('\t').trim() }
            .filter { it.isNotEmpty() }
            .toList()
    }

    /**
     * Tries pidof first, where any output means a process with exactly that name; otherwise lists
     * process names with ps -A -o NAME and accepts one that starts with the package, e.g. com.app
     * matches com.app:remote.
     */
    private fun isAppRunning(
        adb: String,
        serial: String,
        packageName: String,
    ): Boolean {
        // pidof prints nothing when no process has that exact name.
        val pidof = ProcessBuilder(adb, "-s", serial, "shell", "pidof", packageName).start()
        val pidofOut = pidof.inputStream.bufferedReader().readText().trim()
        pidof.waitFor()
        if (pidofOut.isNotEmpty()) return true

        // Fall back to the process list (covers suffixed process names)
        val ps = ProcessBuilder(adb, "-s", serial, "shell", "ps", "-A", "-o", "NAME").start()
        val psOut = ps.inputStream.bufferedReader().readText()
        ps.waitFor()
        // Lines are trimmed, so leading spaces in the ps columns do not stop a match.
        return psOut.lines().any { it.trim().startsWith(packageName) && it.trim().isNotEmpty() }
    }

    /** Resolves the installed package name, allowing for suffixes such as build-type application ID suffixes. */
    private fun resolvePackageName(
        adb: String,
        serial: String,
        basePackageName: String,
    ): String {
        // Three tries, each run only if the previous found nothing: an exact pidof match returns
        // the base name, then the first running process name starting with it, then the first
        // installed package starting with the base plus a dot, else the base itself.
        val pidof = ProcessBuilder(adb, "-s", serial, "shell", "pidof", basePackageName).start()
        val pidofOut = pidof.inputStream.bufferedReader().readText().trim()
        pidof.waitFor()
        if (pidofOut.isNotEmpty()) return basePackageName

        val ps = ProcessBuilder(adb, "-s", serial, "shell", "ps", "-A", "-o", "NAME").start()
        val psOut = ps.inputStream.bufferedReader().readText()
        ps.waitFor()
        // A running process name is returned whole, so a name with a ':' suffix comes back with
        // that suffix.
        val running =
            psOut.lines()
                .map { it.trim() }
                .firstOrNull { it.startsWith(basePackageName) && it.isNotEmpty() }
        if (running != null) return running

        // Reached only when nothing with that prefix is running, e.g. base com.app with only
        // com.app.debug installed gives com.app.debug.
        val list = ProcessBuilder(adb, "-s", serial, "shell", "pm", "list", "packages").start()
        val listOut = list.inputStream.bufferedReader().readText()
        list.waitFor()
        // Lines look like "package:name"; the dot in the prefix test keeps com.app from matching
        // com.apple.
        return listOut.lines()
            .mapNotNull { line -> line.removePrefix("package:").trim().takeIf { it.isNotEmpty() } }
            .firstOrNull { it.startsWith("$basePackageName.") } ?: basePackageName
    }

    /**
     * Reads stdout to the end, then waits at most 10 seconds; neither the exit code nor stderr is
     * examined, so only a failure to start the process throws.
     */
    private fun exec(cmd: List<String>) {
        val process = ProcessBuilder(cmd).start()
        process.inputStream.readBytes()
        // A timeout returns false here and is ignored, so the caller goes on at once.
        process.waitFor(10L, TimeUnit.SECONDS)
    }

    /**
     * Turns on system UI demo mode: the settings write allows demo mode, then broadcasts enter it,
     * set the clock to 12:00, the battery to 100 and unplugged, wifi and mobile to level 4, and
     * hide notifications.
     */
    private fun enableDemoMode(
        adb: String,
        serial: String,
    ) {
        try {
            // The demo broadcast action, shared by every command below and by disableDemoMode.
            val demo = "com.android.systemui.demo"
            val cmds =
                listOf(
                    listOf(adb, "-s", serial, "shell", "settings", "put", "global", "sysui_demo_allowed", "1"),
                    listOf(adb, "-s", serial, "shell", "am", "broadcast", "-a", demo, "-e", "command", "enter"),
                    listOf(adb, "-s", serial, "shell", "am", "broadcast", "-a", demo, "-e", "command", "clock", "-e", "hhmm", "1200"),
                    listOf(
                        adb, "-s", serial, "shell", "am", "broadcast", "-a", demo, "-e", "command", "battery",
                        "-e", "plugged", "false", "-e", "level", "100",
                    ),
                    listOf(
                        adb, "-s", serial, "shell", "am", "broadcast", "-a", demo, "-e", "command", "network",
                        "-e", "wifi", "show", "-e", "level", "4",
                    ),
                    listOf(
                        adb, "-s", serial, "shell", "am", "broadcast", "-a", demo, "-e", "command", "network",
                        "-e", "mobile", "show", "-e", "datatype", "none", "-e", "level", "4",
                    ),
                    listOf(
                        adb, "-s", serial, "shell", "am", "broadcast", "-a", demo, "-e", "command", "notifications",
                        "-e", "visible", "false",
                    ),
                )
            // Commands run in list order, so the settings write comes before the enter broadcast
            // and enter before the display commands.
            cmds.forEach { exec(it) }
            logger.lifecycle("Demo mode enabled (deterministic status bar)")
        } catch (e: Exception) {
            // A failure here is only a warning; the captures still run with the normal status bar.
            logger.warn("Failed to enable demo mode: ${e.message}")
        }
    }

    /**
     * Sends only the exit broadcast; the sysui_demo_allowed setting written by enableDemoMode is
     * left as it is.
     */
    private fun disableDemoMode(
        adb: String,
        serial: String,
    ) {
        try {
            exec(
                listOf(
                    adb, "-s", serial, "shell", "am", "broadcast", "-a", "com.android.systemui.demo",
                    "-e", "command", "exit",
                ),
            )
            logger.lifecycle("Demo mode disabled")
        } catch (_: Exception) {
        }
    }

    /** Drops any leading noise before the PNG or JPEG signature in screencap output. */
    private fun stripToImageSignature(bytes: ByteArray): ByteArray? {
        // Looks for the PNG signature anywhere in the output; found at 0 the array is returned as
        // is, and found later the bytes before it are cut off, e.g. two stray bytes ahead of it
        // make the result two bytes shorter.
        val pngSig = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        val pngOffset = indexOf(bytes, pngSig)
        if (pngOffset == 0) return bytes
        if (pngOffset > 0) return bytes.copyOfRange(pngOffset, bytes.size)

        // Tried only when no PNG signature occurs, with the same rule for an offset of 0 or later.
        val jpegSig = byteArrayOf(-1, -40, -1)
        val jpegOffset = indexOf(bytes, jpegSig)
        if (jpegOffset == 0) return bytes
        if (jpegOffset > 0) return bytes.copyOfRange(jpegOffset, bytes.size)

        // With no signature the bytes come back unchanged, so the size check in execute decides
        // whether they are kept.
        return bytes
    }

    /**
     * Plain search for the first index where needle occurs in haystack, or -1 when it does not
     * occur.
     */
    private fun indexOf(
        haystack: ByteArray,
        needle: ByteArray,
    ): Int {
        // When haystack is shorter than needle this range is empty, so -1 is returned without
        // indexing past the end.
        outer@ for (i in 0..haystack.size - needle.size) {
            for (j in needle.indices) {
                // A mismatch moves straight on to the next start position through the outer label.
                if (haystack[i + j] != needle[j]) continue@outer
            }
            return i
        }
        return -1
    }
}
