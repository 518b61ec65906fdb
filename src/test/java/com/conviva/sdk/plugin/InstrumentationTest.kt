/*
 * Runs AGP's ASM instrumentation for the debug variant, using the factory the plugin registers. It
 * covers the sample app classes and three AndroidX libraries, then checks the emitted bytecode
 * call by call. The shared inputs are instrumented once in instrument(). The PER_CLASS lifecycle
 * lets that method be a non-static @BeforeAll, and the tests read the four outputs from fields.
 * The switch test runs its own instrumentation in a separate project folder. isInstrumentable is
 * called directly, without a build.
 */
package com.conviva.sdk.plugin

import com.conviva.sdk.plugin.Bytecode.TRACKER
import com.conviva.sdk.plugin.Bytecode.code
import com.conviva.sdk.plugin.Bytecode.hooks
import com.conviva.sdk.plugin.Bytecode.method
import com.conviva.sdk.plugin.Bytecode.read
import com.conviva.sdk.plugin.host.HostBuild
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Classes instrumented by AGP's own ASM pipeline, through the factory that the plugin registered. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstrumentationTest {
    /**
     * One temp folder per test class instance holds all copied inputs, projects and outputs.
     */
    private val dir: File = Files.createTempDirectory("instrumentation").toFile()
    private lateinit var app: File
    private lateinit var fragment: File
    private lateinit var navigation: File
    private lateinit var foundation: File
    /**
     * The original fragment classes are kept so that a class the plugin must skip can be compared
     * byte for byte with its output.
     */
    private lateinit var fragmentIn: File

    @BeforeAll
    fun instrument() {
        fragmentIn = Bytecode.aarClasses("fragment-1.3.6", dir)
        val inputs = listOf(
            Bytecode.sampleClasses(dir), fragmentIn,
            Bytecode.aarClasses("navigation-runtime-2.7.7", dir), Bytecode.aarClasses("foundation-android-1.7.5", dir)
        )
        val outputs = instrumented(File(dir, "project"), inputs) {}
        // Outputs come back in input order, so positions 0 to 3 are the app, fragment, navigation
        // and foundation classes.
        app = outputs[0]; fragment = outputs[1]; navigation = outputs[2]; foundation = outputs[3]
    }

    @Test
    fun `click listener classes and lambdas, Java and Kotlin, call onClick with the view on entry`() {
        val activity = read(app, "sample/ClickActivity")
        val onClick = listOf("ALOAD 1", "${TRACKER}ViewInstrumentation.onClick")
        // A listener's onClick passes its view parameter, in slot 1, to the hook before its own
        // code.
        assertEquals(onClick, code(method(activity, "onClick")).take(2))
        val lambda = activity.methods.single { it.name.startsWith("lambda\$onCreate") }
        // The Java lambda captures nothing, so its body method is static and the view sits in slot
        // 0.
        assertEquals(listOf("ALOAD 0", "${TRACKER}ViewInstrumentation.onClick"), code(lambda).take(2))
        val kotlinLambda = read(app, "sample/KotlinClicks").methods.single { it.name.startsWith("bind\$lambda") }
        // The Kotlin click lambda likewise becomes a method whose view parameter is in slot 0.
        assertEquals(listOf("ALOAD 0", "${TRACKER}ViewInstrumentation.onClick"), code(kotlinLambda).take(2))
        // onCreate only registers the listener, so it must carry no hook of its own.
        assertEquals(emptyList<String>(), hooks(method(activity, "onCreate")))
    }

    @Test
    fun `network calls are replaced or wrapped`() {
        // Filtering on a dot keeps only method calls, which are listed as owner.name; loads and
        // returns contain no dot.
        val calls = code(method(read(app, "sample/Network"), "fetch")).filter { "." in it }
        // The expected order follows fetch line by line. openStream is replaced by the hook.
        // openConnection stays and its result is passed to instrument, and getContent is replaced.
        // The built OkHttpClient is handed on. The WebSocket listener is wrapped before
        // newWebSocket and the socket after it. The SSE listener is wrapped before newEventSource.
        assertEquals(
            listOf(
                "${TRACKER}UrlConnectionInstrumentation.openStream",
                "java/net/URL.openConnection", "${TRACKER}UrlConnectionInstrumentation.instrument",
                "${TRACKER}UrlConnectionInstrumentation.getContent",
                "okhttp3/OkHttpClient\$Builder.<init>", "okhttp3/OkHttpClient\$Builder.build",
                "${TRACKER}OkHttp3Instrumentation.instrumentOkHttpClient",
                "${TRACKER}OkHttp3WebSocketInstrumentation.instrumentWebSocketListener",
                "okhttp3/OkHttpClient.newWebSocket", "${TRACKER}OkHttp3WebSocketInstrumentation.wrapWebSocket",
                "okhttp3/sse/EventSources.createFactory",
                "${TRACKER}OkHttp3EventSourceInstrumentation.instrumentEventSourceListener",
                "okhttp3/sse/EventSource\$Factory.newEventSource"
            ),
            calls
        )
    }

    @Test
    fun `WebView calls are redirected, new WebViews and WebView subclasses instrumented`() {
        val show = code(method(read(app, "sample/Web"), "show"))
        // The slot for the new WebView is read from the ASTORE right after its constructor, so the
        // check does not rely on a fixed slot number.
        val created = show.indexOf("android/webkit/WebView.<init>")
        val slot = show[created + 1].removePrefix("ASTORE ")
        assertEquals(
            listOf("ASTORE $slot", "ALOAD $slot", "${TRACKER}WebViewInstrumentation.instrument", "ALOAD $slot"),
            show.subList(created + 1, created + 5)
        )
        // The loadUrl call must go to the hook, with no direct WebView.loadUrl left in show.
        assertTrue("${TRACKER}WebViewInstrumentation.loadUrl" in show && "android/webkit/WebView.loadUrl" !in show)
        val init = code(method(read(app, "sample/Web\$Custom"), "<init>"))
        // A WebView subclass constructor ends by passing this to the hook just before it returns.
        assertEquals(listOf("ALOAD 0", "${TRACKER}WebViewInstrumentation.instrument", "RETURN"), init.takeLast(3))
        // super.loadUrl in an override stays a call to the parent, not a helper that dispatches back into it
        assertEquals(listOf("android/webkit/WebView.loadUrl"), code(method(read(app, "sample/Web\$Custom"), "loadUrl")).filter { "loadUrl" in it })
    }

    @Test
    fun `AndroidX navigation, fragment and Compose classes get their hooks`() {
        // The descriptor picks the NavController constructor that takes a Context.
        val nav = code(method(read(navigation, "androidx/navigation/NavController"), "<init>", "(Landroid/content/Context;)V"))
        assertEquals(listOf("ALOAD 0", "${TRACKER}NavigationInstrumentation.instrument", "RETURN"), nav.takeLast(3))
        val hint = code(method(read(fragment, "androidx/fragment/app/Fragment"), "setUserVisibleHint"))
        // The hook receives this and the boolean argument after the method's own code, just before
        // RETURN.
        assertEquals(listOf("ALOAD 0", "ILOAD 1", "${TRACKER}NavigationInstrumentation.setUserVisibleHint", "RETURN"), hint.takeLast(4))
        val intent = code(method(read(fragment, "androidx/fragment/app/FragmentActivity"), "onNewIntent"))
        assertEquals(listOf("ALOAD 0", "ALOAD 1", "${TRACKER}FragmentInstrumentation.onNewIntent", "RETURN"), intent.takeLast(4))
        // windowed slides a window the size of the pattern over the code and counts exact matches.
        // The value stored in slot 7 is reloaded after wrappedOnClick is called with slots 4 and
        // 6, and this must happen three times.
        val clickable = code(method(read(foundation, "androidx/compose/foundation/ClickableKt"), "clickable-O2vRcR0"))
        val wrap = listOf("ASTORE 7", "ALOAD 4", "ALOAD 6", "${TRACKER}ViewInstrumentation.wrappedOnClick", "ALOAD 7",
            "androidx/compose/foundation/ClickableElement.<init>")
        assertEquals(3, clickable.windowed(wrap.size).count { it == wrap }, clickable.toString())
        // other androidx classes are left alone
        val manager = "androidx/fragment/app/FragmentManager"
        // FragmentManager has no hook, so its output bytes must equal its input bytes.
        assertArrayEquals(Bytecode.bytes(fragmentIn, manager), Bytecode.bytes(fragment, manager))
    }

    @Test
    fun `each switch set to false leaves its part untouched`() {
        // A separate project and input folder keep this run apart from the outputs the other tests
        // share.
        val app = instrumented(File(dir, "off"), listOf(Bytecode.sampleClasses(File(dir, "off-in")))) {
            clickTracking = false
            networkTracking = false
            webViewSync = false
        }.single()
        // With the three switches off, no method of any sample class may call the tracker; the
        // message names the method that fails.
        for (name in listOf("ClickActivity", "KotlinClicks", "Network", "Web", "Web\$Custom")) {
            read(app, "sample/$name").methods.forEach { assertEquals(emptyList<String>(), hooks(it), "$name.${it.name}") }
        }
    }

    @Test
    fun `isInstrumentable keeps excluded packages and plain androidx out, includePackages brings one back`() {
        // Names are given with dots. The plugin's own package, kotlin and plain androidx classes
        // are refused, while media3 shows that not all of androidx is.
        assertFalse(ConvivaPlugin.isInstrumentable("com.conviva.sdk.Foo"))
        assertFalse(ConvivaPlugin.isInstrumentable("kotlin.collections.CollectionsKt"))
        assertFalse(ConvivaPlugin.isInstrumentable("androidx.fragment.app.FragmentManager"))
        assertTrue(ConvivaPlugin.isInstrumentable("androidx.media3.exoplayer.ExoPlayer"))
        // These are the AndroidX classes hooked in the test above, so each must pass.
        for (hooked in listOf("androidx.navigation.NavController", "androidx.fragment.app.Fragment",
                "androidx.fragment.app.FragmentActivity", "androidx.compose.foundation.ClickableKt")) {
            assertTrue(ConvivaPlugin.isInstrumentable(hooked), hooked)
        }
        assertTrue(ConvivaPlugin.isInstrumentable("com.example.app.Main"))
        assertTrue(ConvivaPlugin.isInstrumentable("kotlin.collections.CollectionsKt", listOf("kotlin/**")))
    }

    /** Applies the plugin with [conviva] settings and runs the debug variant's instrumentation over [inputs]. */
    private fun instrumented(projectDir: File, inputs: List<File>, conviva: ConvivaExtension.() -> Unit): List<File> {
        val project = HostBuild.androidApp(projectDir)
        project.pluginManager.apply("com.conviva.sdk.plugin")
        // The settings block runs after the plugin is applied and before evaluation, as a build
        // script's conviva { } block would.
        project.extensions.getByType(ConvivaExtension::class.java).conviva()
        val debug = HostBuild.evaluate(project).single { it.name == "debug" }
        return HostBuild.instrument(project, debug, inputs, File(projectDir, "out"))
    }
}
