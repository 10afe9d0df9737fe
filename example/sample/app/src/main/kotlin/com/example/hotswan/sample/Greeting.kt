package com.example.hotswan.sample

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Gives a preview its own render delay in the preview catalog. */
annotation class PreviewScreenshot(val renderDelay: Long)

/**
 * A card that greets someone by name.
 *
 * @param name Who is greeted.
 * @param excited Whether the greeting ends with an exclamation mark.
 * @param padding Space around the text.
 */
@Composable
fun Greeting(
  name: String,
  excited: Boolean = false,
  padding: Dp = 16.dp,
  modifier: Modifier = Modifier,
) {
  Card(modifier = modifier) {
    Text(text = "Hello, $name" + if (excited) "!" else ".", modifier = Modifier.padding(padding))
  }
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
  MaterialTheme {
    Greeting(name = "HotSwan", excited = true)
  }
}

@PreviewScreenshot(renderDelay = 1000)
@Preview
@Composable
fun SlowGreetingPreview() {
  MaterialTheme {
    Greeting(name = "a slow start")
  }
}
