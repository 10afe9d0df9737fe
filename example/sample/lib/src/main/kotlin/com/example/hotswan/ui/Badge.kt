package com.example.hotswan.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/** The unread badge of the inbox tab, with a count that fits in two digits. */
@Preview
@Composable
fun UnreadBadgePreview(count: Int = 42) {
  Badge { Text(text = count.toString()) }
}
