import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowScope
import java.awt.MouseInfo
import java.awt.Point

@Composable
private fun WindowScope.AppTitleBar(onMinimize: () -> Unit, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Dragging the title area moves the window; the final position is persisted.
        val dragHandler = remember(this@AppTitleBar) {
            // Remembered per window scope, so recomposition reuses the same handler instead of
            // building a new one.
            PointerInputEventHandler {
                // Offsets come from screen coordinates via MouseInfo, not from drag deltas. Those
                // deltas are relative to this composable, which moves with the window, so summing
                // them would chase its own movement.
                var startWindowLocation = Point()
                var startPointerLocation = Point()

                // Only a drag that ends normally is saved; a cancelled drag keeps its new location
                // but stores nothing.
                detectDragGestures(
                    onDragStart = {
                        startWindowLocation = window.location
                        startPointerLocation = MouseInfo.getPointerInfo().location
                    },
                    onDragEnd = {
                        WindowPositionStore.save(
                            window.location.x,
                            window.location.y
                        )
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val currentPointerLocation = MouseInfo.getPointerInfo().location
                        window.location = Point(
                            startWindowLocation.x + (currentPointerLocation.x - startPointerLocation.x),
                            startWindowLocation.y + (currentPointerLocation.y - startPointerLocation.y)
                        )
                    }
                )
            }
        }

        // weight(1f) takes all free width, so the drag area spans the bar and pushes the two
        // buttons to the right end.
        Row(
            modifier = Modifier
                .weight(1f)
                .pointerInput(Unit, dragHandler),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                bitmap = if (vpnPrefersDarkTheme()) getWordmarkBitmapEmber() else getWordmarkBitmapAmber(),
                contentDescription = null,
                modifier = Modifier.height(23.dp),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.High
            )
        }

        // The colour is read here because MaterialTheme.colors is only readable in composable
        // scope, not inside onDraw.
        val minimizeColor = MaterialTheme.colors.secondary
        // A 28dp circular hit target around a 12dp icon; clip keeps the click ripple inside the
        // circle.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onMinimize),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(12.dp), onDraw = {
                drawMinimizeIcon(minimizeColor, this)
            })
        }

        val closeColor = MaterialTheme.colors.secondary
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(12.dp), onDraw = {
                drawCloseIcon(closeColor, this)
            })
        }
    }
}
