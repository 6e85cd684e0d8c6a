package com.landalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CountPill(count: Int, icon: ImageVector, color: Color) {
    // Background comes before padding so the 10% tint also fills the padded area. Swapping the two
    // would shrink the fill to the content only.
    Row(
        modifier = Modifier
            .background(color.copy(alpha = 0.10f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description means screen readers skip the icon, so only the count is
        // announced.
        Icon(icon, null, Modifier.size(14.dp), tint = color)
        Text(count.toString(), color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun setReviewGroup(state: MutableState<SummaryReviewGroup>, value: SummaryReviewGroup) { state.value = value }
private fun setReviewText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Writes longValue so the Long is not boxed.
 */
private fun setReviewColor(state: MutableLongState, value: Long) { state.longValue = value }
