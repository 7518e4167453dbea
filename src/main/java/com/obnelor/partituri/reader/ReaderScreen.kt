/*
 * Shows a PDF score full-screen for reading and handwriting on it. ReaderScreen resets all state
 * per score, and ReaderScreenFor opens the page provider and the annotation file on IO. It builds
 * an AnnotationSession only when the annotation read succeeded, and flushes that session on pause
 * and on disposal. Pedal keys reach the pager through a shared PedalTarget, whose go callback
 * ReaderContent installs while its pager exists. ReaderContent lays pages out as spreads of 1 to 3
 * in a HorizontalPager, keeps position and layout in SharedPreferences, prefetches renders into a
 * BitmapCache and zooms whole spreads, while PageView shows each page from the cache or renders it
 * on demand.
 */
package com.obnelor.partituri.reader

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.annotations.Tool
import com.obnelor.partituri.export.ShareMenu
import com.obnelor.partituri.ink.AnnotationSession
import com.obnelor.partituri.ink.InkLayer
import com.obnelor.partituri.ink.InkSettings
import com.obnelor.partituri.ink.InkToolbar
import com.obnelor.partituri.ink.StylusGuard
import com.obnelor.partituri.library.Score
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Preferințele lectorului: numărul de pagini pe ecran (1..3, implicit 1) și
// poziția de lectură per partitură.
private const val PREFS_NAME = "reader"
/**
 * The stored value is clamped to 1..3 wherever it is read, so an out-of-range stored number never
 * reaches the layout.
 */
private const val PREF_PAGES_PER_SCREEN = "pages_per_screen"
/**
 * Always goes through applicationContext, so the same preference file is reached whichever Context
 * the composition supplies.
 */
private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/**
 * Handed to AnnotationSession as a delay in milliseconds.
 */
private const val ANNOTATION_FLUSH_DELAY_MS = 1000L

// Urcă prin ContextWrapper-e până la Activity; null dacă nu există.
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        // A Context that is neither an Activity nor a ContextWrapper ends the walk and yields
        // null.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * The caller's pageOverlay is composed before the ink layer in the same page Box, so ink strokes
 * draw on top of it.
 */
@Composable
fun ReaderScreen(
    score: Score,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Overlay desenat peste fiecare pagină randată; primește indexul paginii.
     */
    pageOverlay: @Composable (pageIndex: Int) -> Unit = {},
) {
    // Starea lectorului se reconstruiește de la zero pentru fiecare partitură.
    key(score.id) {
        // Because of key(score.id), switching scores disposes everything remembered for the
        // previous score and runs its dispose hooks, which close the provider and flush the
        // session.
        ReaderScreenFor(score, onBack, modifier, pageOverlay)
    }
}

@Composable
private fun ReaderScreenFor(
    score: Score,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    pageOverlay: @Composable (pageIndex: Int) -> Unit = {},
) {
    // System back is routed to onBack while this screen is composed; the top-left TextButton below
    // calls the same callback on tap.
    BackHandler(onBack = onBack)
    ImmersiveMode()

    val file = score.file
    // Deschiderea PDF-ului rulează pe Dispatchers.IO, nu în compoziție.
    // Provider-ul ține fișierul deschis cât trăiește compoziția și se închide la ieșire.
    val providerResult by produceState<Result<PdfPageProvider>?>(null, file) {
        // openPageProvider yields a Result, so a failure to open arrives as a failed value instead
        // of escaping the producer; a null state means still loading.
        val result = withContext(Dispatchers.IO) { openPageProvider(score) }
        value = result
        // The producer stays suspended until the composition leaves or file changes; only a
        // successful result has a provider to close.
        awaitDispose { result.getOrNull()?.close() }
    }

    val context = LocalContext.current
    // Adnotările se încarcă de pe disc pe Dispatchers.IO; dacă citirea eșuează,
    // scrisul este blocat ca să nu fie suprascrise.
    val annotationFile = remember(score.id) { File(context.filesDir, "annotations/${score.id}.json") }
    // A null state means the read is still pending; a successful result maps page index to that
    // page's annotations.
    val annotationsResult by produceState<Result<Map<Int, PageAnnotations>>?>(null, score.id) {
        value = withContext(Dispatchers.IO) { readAnnotations(annotationFile) }
    }
    // Sesiunea de adnotări există doar când citirea a reușit.
    val scope = rememberCoroutineScope()
    // Rebuilt only when annotationsResult changes; while loading or after a failed read this is
    // null, which hides the ink layer, toolbar and share menu and turns every flush call into a
    // no-op.
    val annotationSession = remember(annotationsResult) {
        annotationsResult?.getOrNull()?.let { seed ->
            AnnotationSession(annotationFile, scope, ANNOTATION_FLUSH_DELAY_MS, seed)
        }
    }
    // Salvează adnotările când activitatea intră în pauză și la ieșirea din lector.
    DisposableEffect(annotationSession) {
        // The lifecycle comes from the hosting Activity only if it is a LifecycleOwner; otherwise
        // only the flush on dispose runs.
        val owner = context.findActivity() as? LifecycleOwner
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) annotationSession?.flush()
        }
        owner?.lifecycle?.addObserver(observer)
        onDispose {
            owner?.lifecycle?.removeObserver(observer)
            // Because the effect is keyed on the session, this also flushes an old session when a
            // new one replaces it.
            annotationSession?.flush()
        }
    }

    // Instrumentele de scris supraviețuiesc recreărilor — listSaver serializează
    // enum-ul Tool și indecșii ca listă de Int.
    val inkSaver = listSaver(
        save = {
            listOf(it.tool.ordinal, if (it.eraser) 1 else 0, it.colorIndex, it.widthIndex)
        },
        restore = {
            InkSettings(Tool.entries[it[0]], it[1] == 1, it[2], it[3])
        },
    )
    // Restore indexes Tool.entries by the saved ordinal, so saved state matches only while the
    // Tool enum keeps its order. For example, tool ordinal 2 with the eraser on, colour 0 and
    // width 1 is saved as [2, 1, 0, 1].
    var ink by rememberSaveable(stateSaver = inkSaver) { mutableStateOf(InkSettings()) }
    // One StylusGuard per reader screen, handed to ReaderContent's palm-guard modifier.
    val guard = remember { StylusGuard() }

    // Exposes session.registerPending as a plain function so InkLayer can register hooks without
    // holding the session; it is null when no session exists.
    val registerPending = remember(annotationSession) {
        annotationSession?.let { session -> { hook: () -> Unit -> session.registerPending(hook) } }
    }

    // Overlay-ul paginii: cel primit din afară, plus stratul de adnotări când
    // sesiunea există.
    val pagerOverlay: @Composable (pageIndex: Int) -> Unit = { pageIndex ->
        pageOverlay(pageIndex)
        annotationSession?.let { session ->
            InkLayer(
                session.page(pageIndex),
                ink.tool,
                ink.strokeColor(),
                ink.strokeWidth(),
                ink.eraser,
                Modifier.fillMaxSize(),
                { stroke -> session.commit(pageIndex, stroke) },
                { session.erased(pageIndex) },
                registerPending,
            )
        }
    }

    // Ținta pedalei: ReaderContent îi setează acțiunea de întoarcere a paginii.
    val pedalTarget = remember { PedalTarget() }

    val pedalFocus = remember { FocusRequester() }
    // Lectorul cere focusul ca să primească tastele pedalei.
    LaunchedEffect(Unit) { pedalFocus.requestFocus() }

    Box(
        modifier
            .fillMaxSize()
            .background(Color(0xFF1B1A19))
            .focusRequester(pedalFocus)
            .focusable()
            .onPreviewKeyEvent { event ->
                val action = pedalAction(event.key.nativeKeyCode)
                // go is read when the key arrives, so keys pressed while no pager is installed
                // (loading, PDF failure, or during a key(perScreen) recreation) are not consumed.
                val go = pedalTarget.go
                if (action != null && go != null) {
                    // Only the first KeyDown turns a page, so holding a pedal down moves exactly
                    // one step.
                    if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) go(action)
                    // Tastele pedalei sunt consumate și la repetare sau eliberare.
                    true
                } else {
                    // Keys that pedalAction does not map pass on to other handlers.
                    false
                }
            },
    ) {
        // The spinner stays until both results arrive, so the pager never shows while the
        // annotation state is unknown; a PDF failure takes precedence, but an annotation failure
        // alone still shows the pages.
        when {
            providerResult == null || annotationsResult == null ->
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            // The !! cannot fail here because the first branch already handled null.
            providerResult!!.isFailure ->
                Text("Nu se poate deschide fișierul PDF.",
                    modifier = Modifier.align(Alignment.Center).padding(24.dp), color = Color.White)
            else -> ReaderContent(score, providerResult!!.getOrThrow(), pedalTarget, pagerOverlay, guard)
        }
        // In this case annotationSession is null, so the toolbar and share menu below stay hidden
        // while this warning shows.
        if (annotationsResult?.isFailure == true) {
            Text(
                "Adnotările nu au putut fi citite; scrisul este dezactivat ca să nu fie suprascrise.",
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                color = Color(0xFFFFC857),
            )
        }
        // Bara de instrumente și meniul de partajare apar doar când PDF-ul și
        // adnotările s-au încărcat.
        if (annotationSession != null && providerResult?.isSuccess == true) {
            // Undo and redo go straight to the session; a new InkSettings value reaches InkLayer
            // when pagerOverlay recomposes.
            InkToolbar(
                ink,
                { ink = it },
                { annotationSession.undo() },
                { annotationSession.redo() },
                Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
            )
        }
        // flushAndSnapshot is passed as a lambda, so the share menu triggers the flush only when
        // it calls it.
        if (annotationSession != null && providerResult?.isSuccess == true) {
            ShareMenu(
                score,
                annotationFile,
                { annotationSession.flushAndSnapshot() },
                Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
            )
        }
        // Butonul de înapoi nu preia focusul, ca tastele pedalei să rămână la lector.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(4.dp).focusProperties { canFocus = false }, content = ComposableSingletonsReaderScreen.backLabel)
    }
}

@Composable
private fun ReaderContent(
    score: Score,
    provider: PdfPageProvider,
    pedalTarget: PedalTarget,
    pageOverlay: @Composable (pageIndex: Int) -> Unit,
    guard: StylusGuard,
) {
    val context = LocalContext.current
    val pageCount = provider.pageCount
    // The saved position is stored per score id, so different scores never share a position.
    val positionKey = "page_${score.id}"

    // Numărul de pagini pe ecran (1..3) și poziția (indexul primei pagini
    // afișate), citite din preferințe.
    val perScreenState = remember { mutableIntStateOf(prefs(context).getInt(PREF_PAGES_PER_SCREEN, 1).coerceIn(1, 3)) }
    var perScreen by perScreenState
    // Clamped to the current page count, so a position saved against a longer file cannot point
    // past the end; an empty document gives 0.
    var position by remember {
        mutableIntStateOf(prefs(context).getInt(positionKey, 0).coerceIn(0, maxOf(0, pageCount - 1)))
    }

    // Cache pentru bitmap-urile randate, per provider.
    val cache = remember(provider) { BitmapCache() }
    // Page-turn animations from pedals and edge taps run in this scope, which outlives any single
    // pager recreated by key(perScreen).
    val pedalScope = rememberCoroutineScope()

    // Zoom-ul și pan-ul se aplică întregului spread; schimbarea paginii îi resetează.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // Lățimea pager-ului, folosită la dimensionarea randărilor.
    var viewportWidthPx by remember { mutableIntStateOf(0) }
    // Ceiling division: 7 pages at 2 per screen gives (7 + 1) / 2 = 4 spreads, the last holding
    // page 6 alone.
    val spreadCount = (pageCount + perScreen - 1) / perScreen

    Box(Modifier.fillMaxSize()) {
        // La schimbarea numărului de pagini pe ecran pager-ul se recreează,
        // pornind de la spread-ul care conține poziția curentă.
        key(perScreen) {
            // position is a page index, so its spread is position / perScreen: switching to 3 per
            // screen at page 4 opens spread 1, which holds pages 3 to 5.
            val safePage = (position / perScreen).coerceIn(0, maxOf(0, spreadCount - 1))
            val pagerState = rememberPagerState(initialPage = safePage, pageCount = { spreadCount })

            // La fiecare spread nou: salvează poziția și resetează zoom-ul și pan-ul.
            LaunchedEffect(pagerState.currentPage) {
                // Stores the first page of the spread, so after that switch position becomes 3,
                // not 4.
                position = pagerState.currentPage * perScreen
                // apply() writes to disk asynchronously, so saving on every page turn does not
                // block the UI.
                prefs(context).edit().putInt(positionKey, position).apply()
                zoom = 1f
                pan = Offset.Zero
            }

            // Renders at twice the width of one page slot, capped at 2200 px: a 1080 px viewport
            // at 2 per screen gives 1080 / 2 * 2 = 1080. Before measurement the width is 0, which
            // clamps to 1, and the render code treats 1 as not measured yet.
            val renderWidth = (viewportWidthPx / perScreen * 2).coerceIn(1, 2200)
            // Pre-randează paginile spread-ului anterior, ale celui curent și ale
            // următoarelor două.
            LaunchedEffect(pagerState.currentPage, renderWidth) {
                if (renderWidth <= 1) return@LaunchedEffect
                val first = pagerState.currentPage * perScreen
                // With perScreen 2 on spread 3 (first = 6), this visits pages 4 to 11; indexes
                // outside the document are skipped.
                for (i in first - perScreen..first + perScreen * 3 - 1) {
                    // The cache key includes the width, so after a resize every page is rendered
                    // afresh.
                    if (i < 0 || i >= pageCount || cache.get(PageKey(i, renderWidth)) != null) continue
                    val result = runCatching { provider.render(i, renderWidth) }
                    val error = result.exceptionOrNull()
                    // Cancellation, from a page change or a width change restarting the effect, is
                    // rethrown to stop the loop; any other render failure only skips that page,
                    // and PageView then tries to render it itself.
                    if (error is CancellationException) throw error
                    result.getOrNull()?.let { cache.putSafe(PageKey(i, renderWidth), it) }
                }
            }

            // Întoarce pagina animat, spre spread-ul care conține pagina țintă.
            fun go(action: PageAction) = readerContentGo(pagerState, pageCount, pedalScope, perScreenState, action)
            // Keyed on pagerState and perScreen so the installed go always drives the live pager;
            // clearing it on dispose keeps pedal keys away from a discarded pager.
            DisposableEffect(pagerState, perScreen) {
                pedalTarget.go = { action -> go(action) }
                onDispose { pedalTarget.go = null }
            }

            // graphicsLayer comes after the gesture modifiers, so touch positions are read in the
            // unscaled box while the pager and its pages are drawn scaled together.
            Box(Modifier.fillMaxSize()
                .onSizeChanged { viewportWidthPx = it.width }
                // Zoom cu degetele și atingeri pe margini pentru pagina următoare/anterioară.
                .stylusPalmGuard(guard).fingerZoomAndEdgeTaps(
                    scale = { zoom },
                    offset = { pan },
                    onTransform = { newScale, newOffset -> zoom = newScale; pan = newOffset },
                    onEdgeTap = { next -> go(if (next) PageAction.NEXT else PageAction.PREVIOUS) },
                )
                .graphicsLayer { scaleX = zoom; scaleY = zoom; translationX = pan.x; translationY = pan.y }) {
                // One neighbouring spread on each side stays composed, so its PageViews start from
                // the cache early; swiping is off once zoom exceeds 1.01, so drags while zoomed
                // are not taken by the pager.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = zoom <= 1.01f,
                ) { spreadIndex ->
                    // Paginile spread-ului, de la stânga la dreapta.
                    Row(Modifier.fillMaxSize()) {
                        // Every spread always has perScreen equal-weight slots, so a short last
                        // spread keeps pages at the same width and leaves the extra slots empty.
                        for (j in 0 until perScreen) {
                            val i = spreadIndex * perScreen + j
                            Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
                                if (i < pageCount) PageView(i, renderWidth, cache, provider, pageOverlay)
                            }
                        }
                    }
                }
            }
            // Comută între 1, 2 și 3 pagini pe ecran și salvează alegerea.
            TextButton(
                onClick = { perScreen = perScreen % 3 + 1; prefs(context).edit().putInt(PREF_PAGES_PER_SCREEN, perScreen).apply() },
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).focusProperties { canFocus = false },
            ) { Text("Pagini pe ecran: $perScreen", color = Color.White.copy(alpha = 0.7f)) }
        } // end key(perScreen)
    }
}

// ==========================================================================================
// Pagină (randare asincronă, din cache când există)
// ==========================================================================================
@Composable
private fun PageView(
    idx: Int,
    widthPx: Int,
    cache: BitmapCache,
    provider: PdfPageProvider,
    pageOverlay: @Composable (Int) -> Unit,
) {
    // Initial from cache — instant if the neighbor prefetch already ran.
    val initial = cache.get(PageKey(idx, widthPx))
    // Starts from the cached bitmap and renders only when nothing was cached and the width has
    // been measured; a change of idx or widthPx restarts it. A restart keeps the old value, so the
    // cache is looked up again for the new idx and widthPx.
    val bitmap by produceState(initial, idx, widthPx) {
        cache.get(PageKey(idx, widthPx))?.let { value = it; return@produceState }
        if (widthPx <= 1) return@produceState
        // Render errors are dropped here, so the value is left as it was.
        val rendered = runCatching { provider.render(idx, widthPx) }.getOrNull()
        // The render is also cached, so the prefetch loop and later recompositions reuse it.
        if (rendered != null) { cache.putSafe(PageKey(idx, widthPx), rendered); value = rendered }
    }
    // A failed render leaves the bitmap null and the spinner keeps spinning.
    if (bitmap == null) {
        CircularProgressIndicator(color = Color.White.copy(alpha = 0.5f))
    } else {
        val display = bitmap!!
        // Aspect ratio taken from the actual render; the overlay is drawn on top
        // of the page image.
        Box(Modifier.aspectRatio(display.width.toFloat() / display.height)) {
            // The content description numbers pages from 1, while idx counts from 0.
            Image(display.asImageBitmap(), contentDescription = "Pagina ${idx + 1}", modifier = Modifier.fillMaxSize())
            pageOverlay(idx)
        }
    }
}

/**
 * Keyed on guard, so passing a different StylusGuard restarts the handler; the loop runs over the
 * whole event stream inside one awaitPointerEventScope rather than once per gesture.
 */
private fun Modifier.stylusPalmGuard(guard: StylusGuard): Modifier =
    pointerInput(guard) { awaitPointerEventScope { stylusPalmGuardLoop(guard) } }

private fun Modifier.fingerZoomAndEdgeTaps(
    scale: () -> Float,
    offset: () -> Offset,
    onTransform: (Float, Offset) -> Unit,
    onEdgeTap: (Boolean) -> Unit,
): Modifier = pointerInput(Unit) {
    // Keyed on Unit, the handler never restarts, so scale and offset are lambdas that read the
    // current zoom and pan; awaitEachGesture runs the loop again for every new gesture.
    awaitEachGesture { fingerZoomLoop(scale, offset, onTransform, onEdgeTap) }
}

/**
 * Ascunde barele de sistem cât timp lectorul e afișat; la ieșire le readuce.
 */
@Composable
private fun ImmersiveMode() {
    val view = LocalView.current
    DisposableEffect(view) {
        // The same ContextWrapper walk as findActivity; with no Activity there is no window or
        // controller, and the bars stay as they were.
        val window = generateSequence<Context>(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        if (controller != null) {
            // A swipe from the edge shows the bars only temporarily instead of leaving immersive
            // mode.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Also runs when the view changes and the effect restarts, so the bars are shown again
        // before being hidden on the new view.
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
