/*
 * Two Compose screens for a photographed page: one lets the user drag the four corners of a frame
 * over the photo, and the other lets them drag out black rectangles over the cropped page. Each
 * shows the bitmap scaled to fit its box and lays a Canvas of the same size over it. A Fit built
 * from the bitmap size and the measured view size converts touch positions into image pixels with
 * toImage, and image points back into view positions with toView for drawing. The quad and the
 * rectangle list live with the caller: gestures report new values through callbacks and the
 * screens redraw from what is passed back. Only short-lived gesture state is kept here.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

/**
 * These converters bridge Compose's Offset, used by gestures and drawing, and the Pt type taken by
 * PageGeometry, Redaction and Fit.
 */
private fun Pt.toOffset() = Offset(x, y)
private fun Offset.toPt() = Pt(x, y)

/** Banner with a hint for the current step. */
@Composable
private fun Hint(text: String, tone: OrbTone = OrbTone.INFO) {
    OrbBanner(text, tone)
}

/**
 * Marking the sheet corners on the photo.
 */
@Composable
fun CropScreen(
    photo: Bitmap,
    quad: Quad,
    onQuad: (Quad) -> Unit,
    onNext: () -> Unit,
    onRetake: () -> Unit,
    busy: Boolean,
    auto: Boolean = false,
) {
    // Converting once per photo keeps the recompositions during a drag from building a new
    // ImageBitmap each time.
    val bitmap = remember(photo) { photo.asImageBitmap() }
    // This stays zero until onSizeChanged measures the box, and the overlay waits for a nonzero
    // width so Fit is never built against an empty view.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // This holds the index 0..3 of the grabbed corner, or -1 when none is grabbed; the canvas also
    // reads it to draw a halo.
    var dragging by remember { mutableStateOf(-1) }
    // A touch must land within 56dp of a corner's on-screen position to grab it; the value is
    // turned into pixels because drag positions arrive in pixels.
    val grabRadiusPx = with(LocalDensity.current) { 56.dp.toPx() }
    // The quad counts as valid exactly when PageGeometry.outputSize returns non-null; this one
    // flag picks the hint, the frame colour and whether Next is enabled.
    val valid = PageGeometry.outputSize(quad) != null
    // pointerInput is keyed only on photo and viewSize, so its coroutine outlives quad changes;
    // these wrappers let the gesture lambdas read the latest quad and callback. Without them every
    // drag step would start again from the quad of the first composition.
    val currentQuad by rememberUpdatedState(quad)
    val currentOnQuad by rememberUpdatedState(onQuad)
    Column(
        modifier = Modifier.fillMaxSize().background(Orb.bg).navigationBarsPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Three cases: valid and auto gives the OK tone, valid alone gives INFO, and an invalid
        // quad gives ERR whatever auto is.
        Hint(
            when {
                valid && auto -> "Углы поставлены по краям листа автоматически. " +
                    "Проверьте и при необходимости поправьте пальцем. " +
                    "Всё, что за рамкой, не отправится."
                valid -> "Край листа не нашёлся сам. Передвиньте четыре угла " +
                    "точно на углы листа. Всё, что за рамкой, не отправится."
                else -> "Углы стоят неправильно: рамка перекручена или слишком " +
                    "мала. Расставьте их по углам листа."
            },
            if (valid && auto) OrbTone.OK else if (valid) OrbTone.INFO else OrbTone.ERR,
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onSizeChanged { viewSize = it }
                .testTag("cropArea"),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            if (viewSize.width > 0) {
                // The gesture block captures this Fit, and a new view size restarts pointerInput
                // through its key, so the captured mapping keeps matching the layout.
                val fit = Fit(photo.width, photo.height, viewSize.width.toFloat(), viewSize.height.toFloat())
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        // The grabbed corner is chosen once, at touch-down.
                        .pointerInput(photo, viewSize) {
                            // At touch-down the corner closest to the touch in view space is
                            // picked and kept only if it lies within the grab radius. For example,
                            // at density 2 the radius is 112px, so a corner 80px away is grabbed
                            // and one 130px away is not, leaving the drag inert and its events
                            // unconsumed. Each move turns the finger position into image pixels,
                            // clamps it to the photo, and reports the quad with that corner
                            // replaced.
                            detectDragGestures(
                                onDragStart = { start ->
                                    val nearest = currentQuad.corners
                                        .mapIndexed { i, c -> i to fit.toView(c) }
                                        .minByOrNull { (_, c) ->
                                            hypot(c.x - start.x, c.y - start.y)
                                        }
                                    dragging = if (nearest != null &&
                                        hypot(nearest.second.x - start.x, nearest.second.y - start.y) <= grabRadiusPx
                                    ) nearest.first else -1
                                },
                                onDragEnd = { dragging = -1 },
                                onDragCancel = { dragging = -1 },
                                onDrag = { change, _ ->
                                    if (dragging < 0) return@detectDragGestures
                                    change.consume()
                                    val pt = PageGeometry.clamp(fit.toImage(change.position.toPt()), photo.width, photo.height)
                                    currentOnQuad(currentQuad.with(dragging, pt))
                                },
                            )
                        },
                ) {
                    // Drawing uses the quad parameter rather than currentQuad, so the frame moves
                    // only after the caller passes the updated quad back.
                    val corners = quad.corners.map { fit.toView(it).toOffset() }
                    // The corners are joined in their stored order 0-1-2-3 and closed, so a badly
                    // ordered quad shows up as a crossed frame.
                    val path = Path().apply {
                        moveTo(corners[0].x, corners[0].y)
                        lineTo(corners[1].x, corners[1].y)
                        lineTo(corners[2].x, corners[2].y)
                        lineTo(corners[3].x, corners[3].y)
                        close()
                    }
                    val ringColor = if (valid) Orb.glow else Orb.err
                    drawPath(path, ringColor, style = Stroke(width = 3.dp.toPx()))
                    // Each corner gets a disc filled with the background colour under a stroked
                    // ring, and the grabbed corner also gets a translucent 40dp halo.
                    corners.forEachIndexed { i, center ->
                        drawCircle(Orb.bg, radius = 14.dp.toPx(), center = center)
                        drawCircle(ringColor, radius = 14.dp.toPx(), center = center, style = Stroke(width = 4.dp.toPx()))
                        if (i == dragging) {
                            drawCircle(ringColor.copy(alpha = 0.3f), radius = 40.dp.toPx(), center = center)
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OrbGhost("Переснять", onRetake, Modifier.weight(1f), enabled = !busy)
            // Next needs a valid quad as well as no work in progress, while Retake needs only the
            // latter.
            OrbPrimary("Дальше", onNext, Modifier.weight(1f), enabled = valid && !busy)
        }
    }
}

/** Blacking out personal data with the finger. */
@Composable
fun RedactScreen(
    page: Bitmap,
    rects: List<PixRect>,
    onAdd: (PixRect) -> Unit,
    onUndo: () -> Unit,
    onRotate: () -> Unit,
    onRetake: () -> Unit,
    onSend: () -> Unit,
    busy: Boolean,
) {
    // As on the crop screen, the ImageBitmap is rebuilt only when the page bitmap changes.
    val bitmap = remember(page) { page.asImageBitmap() }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // These hold the ends of the rectangle being drawn, in image pixels, and both are null when no
    // drag is in progress. Unlike the corner grab, any touch starts a rectangle.
    var drawFrom by remember { mutableStateOf<Pt?>(null) }
    var drawTo by remember { mutableStateOf<Pt?>(null) }
    // The gesture only needs the callback wrapped, since it reads the drag ends from state, not
    // from parameters.
    val currentOnAdd by rememberUpdatedState(onAdd)
    Column(
        modifier = Modifier.fillMaxSize().background(Orb.bg).navigationBarsPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Hint(
            "Проведите пальцем по СНИЛС, номеру полиса и всему, что не нужно в карточке: " +
                "появится чёрный прямоугольник. Закрашенное стирается из снимка по-настоящему, " +
                "а не прикрывается сверху.",
        )
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().onSizeChanged { viewSize = it },
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            if (viewSize.width > 0) {
                val fit = Fit(page.width, page.height, viewSize.width.toFloat(), viewSize.height.toFloat())
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(page, viewSize) {
                            // At the start both ends are set to the touch point, and each move
                            // updates only the end. When the drag ends, Redaction.rect turns the
                            // two points into a rectangle within the page bounds, and a non-null
                            // result goes to onAdd while null adds nothing. Ending or cancelling
                            // the drag clears both ends, so a cancelled drag never adds a
                            // rectangle.
                            detectDragGestures(
                                onDragStart = { start ->
                                    drawFrom = fit.toImage(start.toPt())
                                    drawTo = drawFrom
                                },
                                onDragEnd = {
                                    val from = drawFrom
                                    val to = drawTo
                                    if (from != null && to != null) {
                                        Redaction.rect(from, to, page.width, page.height)?.let(currentOnAdd)
                                    }
                                    drawFrom = null
                                    drawTo = null
                                },
                                onDragCancel = { drawFrom = null; drawTo = null },
                                onDrag = { change, _ ->
                                    change.consume()
                                    drawTo = fit.toImage(change.position.toPt())
                                },
                            )
                        },
                ) {
                    // A rectangle is placed at its top-left corner mapped through toView and sized
                    // by fit.scale; a 100x40 pixel rectangle at scale 0.5 becomes 50x20 in the
                    // view.
                    fun fill(rect: PixRect) {
                        val topLeft = fit.toView(Pt(rect.left.toFloat(), rect.top.toFloat()))
                        drawRect(
                            Color.Black, topLeft.toOffset(),
                            Size(rect.width * fit.scale, rect.height * fit.scale),
                        )
                    }
                    // The saved rectangles are painted first, so the live one stays on top of
                    // them.
                    rects.forEach(::fill)
                    val from = drawFrom
                    val to = drawTo
                    if (from != null && to != null) {
                        // The preview is built by the same Redaction.rect call used when the drag
                        // ends, so what is shown is what would be added; its outline in the
                        // warning colour tells it apart from saved rectangles.
                        val live = Redaction.rect(from, to, page.width, page.height)
                        if (live != null) {
                            fill(live)
                            val topLeft = fit.toView(Pt(live.left.toFloat(), live.top.toFloat()))
                            drawRect(
                                Orb.warn, topLeft.toOffset(),
                                Size(live.width * fit.scale, live.height * fit.scale),
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Undo is enabled only when at least one rectangle exists and nothing is busy.
            OrbGhost("Отменить", onUndo, Modifier.weight(1f), enabled = rects.isNotEmpty() && !busy)
            OrbGhost("Повернуть", onRotate, Modifier.weight(1f), enabled = !busy)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OrbGhost("Переснять", onRetake, Modifier.weight(1f), enabled = !busy)
            // Send depends only on busy, so a page with no rectangles can still be sent.
            OrbPrimary("Отправить", onSend, Modifier.weight(1f), enabled = !busy)
        }
    }
}
