/*
 * Defines, as ASM descriptors, pairs of framework or library methods and the static tracker
 * helpers that carry the same behaviour. Most pairs keep the method name, and the helper's
 * descriptor adds the original receiver (or the original return type) as an explicit argument. All
 * values sit in one companion object, so they are built once, on first access, and shared by every
 * user. The WebView entries are produced by a small builder into a lookup map keyed by owner, name
 * and descriptor, not written out one by one.
 */
package com.conviva.sdk.plugin.asm

import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Only a holder for the companion object; nothing here keeps per-instance state.
 */
class AsmConstants {
    companion object {

        // ASM API level used by the class visitors
        const val ASM_API_VERSION = Opcodes.ASM9

        const val LOGGER_NAME = "Conviva"

        // Internal names
        private const val TRACKER_PACKAGE = "com/conviva/instrumentation/tracker/"

        // inject logic to these
        private const val VIEW_INSTRUMENTATION =
            TRACKER_PACKAGE + "ViewInstrumentation"
        /**
         * Each tracker owner is joined to TRACKER_PACKAGE at compile time, which gives
         * slash-separated internal names, the form Type.getObjectType and Handle take.
         */
        private const val NAVIGATION_INSTRUMENTATION =
            TRACKER_PACKAGE + "NavigationInstrumentation"
        private const val URL_CONNECTION_INSTRUMENTATION =
            TRACKER_PACKAGE + "UrlConnectionInstrumentation"
        private const val OKHTTP3_INSTRUMENTATION =
            TRACKER_PACKAGE + "OkHttp3Instrumentation"
        private const val FRAGMENT_INSTRUMENTATION =
            TRACKER_PACKAGE + "FragmentInstrumentation"


        private const val WEBVIEW_INSTRUMENTATION =
            TRACKER_PACKAGE + "WebViewInstrumentation"

        /**
         * Shared owner of the three URL targets below.
         */
        private const val JAVA_NET_URL = "java/net/URL"

        // pass lambda
        private const val LAMBDA_METAFACTORY_OWNER = "java/lang/invoke/LambdaMetafactory"


        // Rewrite to methods
        private const val METHOD_INSTRUMENT = "instrument"

        /**
         * Method names in this group are shared by a target and its helper, so the rewritten call
         * keeps the name.
         */
        private const val METHOD_SET_USER_VISIBLE_HINT = "setUserVisibleHint"

        private const val METHOD_ON_NEW_INTENT = "onNewIntent"

        private const val METHOD_ON_CLICK = "onClick"


        // replace to methods
        const val ANDROID_WEBKIT_WEBVIEW = "android/webkit/WebView"

        // Descriptors
        private const val D_STRING = "Ljava/lang/String;"
        /**
         * These descriptor pieces are private and appear only in buildWebViewRedirects, where they
         * are joined into full method descriptors.
         */
        private const val D_MAP = "Ljava/util/Map;"
        private const val D_BYTE_ARRAY = "[B"

        private const val D_VALUE_CALLBACK = "Landroid/webkit/ValueCallback;"

        private const val D_WEBVIEW = "Landroid/webkit/WebView;"
        // jetpack compose
        val COMPOSE_FOUNDATION_MODIFIER_CLICKABLE = Method(
            Type.getObjectType("androidx/compose/foundation/ClickableKt"),
            "clickable-O2vRcR0",
            "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;",
            false
        )

        /**
         * Takes a String and a Function0 and returns a Function0, the same types as the String and
         * Function0 parameters of the clickable target above.
         */
        val CONVIVA_COMPOSE_ONCLICK_METHOD = Method(
            Type.getObjectType(VIEW_INSTRUMENTATION),
            "wrappedOnClick",
            "(Ljava/lang/String;Lkotlin/jvm/functions/Function0;)Lkotlin/jvm/functions/Function0;",
            true
        )

        // View onClick
        val VIEW_ONCLICK_METHOD: Method = Method(
            Type.getObjectType("android/view/View\$OnClickListener"),
            METHOD_ON_CLICK,
            "(Landroid/view/View;)V",
            false,
            1
        )

        // Urlconnection
        val URL_CONNECTION_OPENSTREAM_METHOD = Method(
            Type.getObjectType(JAVA_NET_URL),
            "openStream",
            "()Ljava/io/InputStream;",
            false
        )

        /**
         * The URL targets have no parameters; their helpers instead take the URL that was the
         * receiver.
         */
        val URL_CONNECTION_OPENCONNECTION_METHOD = Method(
            Type.getObjectType(JAVA_NET_URL),
            "openConnection",
            "()Ljava/net/URLConnection;",
            false
        )

        /**
         * The getContent helper mirrors this by taking the URL and returning Object.
         */
        val URL_CONNECTION_GETCONTENT_METHOD = Method(
            Type.getObjectType(JAVA_NET_URL),
            "getContent",
            "()Ljava/lang/Object;",
            false
        )


        // Navigation
        val NAV_CONTROLLER_INIT = Method(
            Type.getObjectType("androidx/navigation/NavController"),
            "<init>",
            "(Landroid/content/Context;)V",
            false
        )

        /**
         * The helper for this target types the Fragment receiver as Object and keeps the boolean
         * hint after it.
         */
        val FRAGMENT_SETUSERVISIBLEHINT = Method(
            Type.getObjectType("androidx/fragment/app/Fragment"),
            METHOD_SET_USER_VISIBLE_HINT,
            "(Z)V",
            false
        )

        /**
         * Takes a single Object and returns void; declared with false, unlike most helpers here.
         */
        val CONVIVA_NAVIGATION_INSTRUMENT = Method(
            Type.getObjectType(NAVIGATION_INSTRUMENTATION),
            METHOD_INSTRUMENT,
            "(Ljava/lang/Object;)V",
            false
        )

        /**
         * Owned by NavigationInstrumentation, not FragmentInstrumentation, even though the target
         * is on Fragment.
         */
        val CONVIVA_FRAGMENT_SETUSERVISIBLEHINT = Method(
            Type.getObjectType(NAVIGATION_INSTRUMENTATION),
            METHOD_SET_USER_VISIBLE_HINT,
            "(Ljava/lang/Object;Z)V",
            false
        )

        /**
         * Same name and descriptor as the listener's onClick; only the owner and the final flag
         * differ.
         */
        val CONVIVA_ONCLICK_METHOD = Method(
            Type.getObjectType(VIEW_INSTRUMENTATION),
            METHOD_ON_CLICK,
            "(Landroid/view/View;)V",
            true
        )
        /**
         * Receiver-first helper: openStream() on a URL becomes a call that takes the URL and
         * returns the same InputStream type.
         */
        val CONVIVA_URLCONN_OPENSTREAM_METHOD = Method(
            Type.getObjectType(URL_CONNECTION_INSTRUMENTATION),
            "openStream",
            "(Ljava/net/URL;)Ljava/io/InputStream;",
            true
        )

        /**
         * Takes and returns a URLConnection, the type openConnection returns, instead of taking
         * the URL.
         */
        val CONVIVA_URLCONN_OPENCONNECTION_METHOD = Method(
            Type.getObjectType(URL_CONNECTION_INSTRUMENTATION),
            METHOD_INSTRUMENT,
            "(Ljava/net/URLConnection;)Ljava/net/URLConnection;",
            true
        )

        /**
         * Receiver-first, like openStream.
         */
        val CONVIVA_URLCONN_GETCONTENT_METHOD = Method(
            Type.getObjectType(URL_CONNECTION_INSTRUMENTATION),
            "getContent",
            "(Ljava/net/URL;)Ljava/lang/Object;",
            true
        )

        /**
         * Bootstrap handle for the JDK lambda metafactory, which invokedynamic lambda call sites
         * name; its descriptor is the standard six-argument form.
         */
        val LAMBDA_METAFACTORY_HANDLE = Handle(
            Opcodes.H_INVOKESTATIC, LAMBDA_METAFACTORY_OWNER, "metafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;",
            false
        )

        /**
         * The alternate bootstrap takes its extra arguments as an Object array instead of fixed
         * parameters.
         */
        val LAMBDA_ALT_METAFACTORY_HANDLE = Handle(
            Opcodes.H_INVOKESTATIC, LAMBDA_METAFACTORY_OWNER, "altMetafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
            false
        )

        /**
         * build() has no parameters and returns OkHttpClient.
         */
        val OKHTTP_CLIENT_BUILDER__BUILD = Method(
            Type.getObjectType("okhttp3/OkHttpClient\$Builder"),
            "build",
            "()Lokhttp3/OkHttpClient;",
            false
        )

        /**
         * Takes and returns OkHttpClient, so the client that build() returns can be passed through
         * it.
         */
        val CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD = Method(
            Type.getObjectType(OKHTTP3_INSTRUMENTATION),
            "instrumentOkHttpClient",
            "(Lokhttp3/OkHttpClient;)Lokhttp3/OkHttpClient;",
            true
        )

        // Support activity onNewIntent
        val ANDROIDX_FRAGMENTACTIVITY_ONNEWINTENT = Method(
            Type.getObjectType("androidx/fragment/app/FragmentActivity"),
            METHOD_ON_NEW_INTENT,
            "(Landroid/content/Intent;)V",
            false
        )
        /**
         * FragmentActivity's receiver is typed as Object, and the Intent follows it.
         */
        val CONVIVA_ONNEWINTENT = Method(
            Type.getObjectType(FRAGMENT_INSTRUMENTATION),
            METHOD_ON_NEW_INTENT,
            "(Ljava/lang/Object;Landroid/content/Intent;)V",
            true
        )

        // okhttp3
        val OKHTTP_CLIENT_NEW_WEBSOCKET = Method(
            Type.getObjectType("okhttp3/OkHttpClient"),
            "newWebSocket",
            "(Lokhttp3/Request;Lokhttp3/WebSocketListener;)Lokhttp3/WebSocket;",
            false
        )

        /**
         * Full internal names are written out here rather than built from TRACKER_PACKAGE; they
         * give the same package prefix.
         */
        val CONVIVA_OKHTTP_WEBSOCKET_LISTENER = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/OkHttp3WebSocketInstrumentation"),
            "instrumentWebSocketListener",
            "(Lokhttp3/WebSocketListener;)Lokhttp3/WebSocketListener;",
            false
        )
        /**
         * Takes and returns WebSocket, the return type of newWebSocket.
         */
        val CONVIVA_WEBSOCKET_WRAP = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/OkHttp3WebSocketInstrumentation"),
            "wrapWebSocket",
            "(Lokhttp3/WebSocket;)Lokhttp3/WebSocket;",
            false
        )
        /**
         * Factory method on EventSource.Factory; its listener is the second argument.
         */
        val OKHTTP_CLIENT_NEW_EVENTSOURCE = Method(
            Type.getObjectType("okhttp3/sse/EventSource\$Factory"),
            "newEventSource",
            "(Lokhttp3/Request;Lokhttp3/sse/EventSourceListener;)Lokhttp3/sse/EventSource;",
            false
        )

        /**
         * Takes and returns the listener type, so one listener can be exchanged for another.
         */
        val CONVIVA_OKHTTP_EVENTSOURCE_LISTENER = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/OkHttp3EventSourceInstrumentation"),
            "instrumentEventSourceListener",
            "(Lokhttp3/sse/EventSourceListener;)Lokhttp3/sse/EventSourceListener;",
            false
        )

        // Webview
        val CONVIVA_WEBVIEW_INSTRUMENT = Method(
            Type.getObjectType(WEBVIEW_INSTRUMENTATION),
            METHOD_INSTRUMENT,
            "(Landroid/webkit/WebView;)V",
            true
        )

        // webview method call example: view.loadUrl(url) -> WebViewInstrumentation.loadUrl(view, url)
        val WEBVIEW_METHOD_REDIRECTS: Map<Triple<String, String, String>, Method> =
            buildWebViewRedirects()

        /**
         * Returns six entries; each key differs by name or descriptor, so none overwrite another
         * in mapOf. A lookup matches only when the owner is exactly android/webkit/WebView.
         */
        private fun buildWebViewRedirects(): Map<Triple<String, String, String>, Method> {
            // srcDesc must start with "(" because its first character is dropped. Example:
            // "(Ljava/lang/String;)V" gives "Ljava/lang/String;)V", so the helper descriptor is
            // "(Landroid/webkit/WebView;Ljava/lang/String;)V".
            fun redirect(name: String, srcDesc: String): Pair<Triple<String, String, String>, Method> {
                // INVOKEVIRTUAL owner.name(srcDesc)V → INVOKESTATIC helper(Landroid/webkit/WebView;srcDesc)V
                val helperDesc = "($D_WEBVIEW${srcDesc.substring(1)}"
                // The key triple is owner, name and the unchanged source descriptor. The helper
                // keeps the name and the source return type.
                return Triple(ANDROID_WEBKIT_WEBVIEW, name, srcDesc) to Method(
                    Type.getObjectType(WEBVIEW_INSTRUMENTATION),
                    name,
                    helperDesc,
                    true
                )
            }
            // The two loadUrl entries stay separate because their descriptors differ; the second
            // one adds the Map argument.
            return mapOf(
                redirect("loadUrl", "($D_STRING)V"),
                redirect("loadUrl", "($D_STRING${D_MAP})V"),
                redirect("loadData", "($D_STRING$D_STRING$D_STRING)V"),
                redirect("loadDataWithBaseURL",
                    "($D_STRING$D_STRING$D_STRING$D_STRING$D_STRING)V"),
                redirect("postUrl", "($D_STRING$D_BYTE_ARRAY)V"),
                redirect("evaluateJavascript", "($D_STRING$D_VALUE_CALLBACK)V"),
            )
        }
    }

}
