/*
 * Draws one rounded, coloured tile with white text: a small title and a bold value beneath it.
 * While isLoading is true a 20 dp spinner takes the value's place and the title stays. The
 * modifier chain decides the tile's shape, colour and touch target.
 */
package com.syvozo.yardsaleevaluator.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A coloured box with a title over a value; a spinner replaces the value while loading, and the
 * box is clickable only when onClick is given.
 */
@Composable
fun PriceBox(
    title: String,
    value: String,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Order matters here. clip comes before background, so the colour fills only the rounded
    // shape. clickable comes before padding, so the whole tile, padding included, takes touches,
    // and the ripple is clipped to the corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp, horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = title, color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
        if (isLoading) {
            CircularProgressIndicator(
                color = Color.White,
                strokeWidth = 2.dp,
                modifier = Modifier.padding(top = 4.dp).size(20.dp)
            )
        } else {
            Text(
                text = value,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
