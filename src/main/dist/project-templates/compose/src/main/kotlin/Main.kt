/*
 * A desktop window with one button that counts its clicks. The count is Compose state remembered
 * across recompositions, so each increment redraws the label, and closing the window exits the
 * application.
 */
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Hello Compose") {
        var clicks by remember { mutableStateOf(0) }
        MaterialTheme {
            Button(onClick = { clicks++ }) {
                Text(if (clicks == 0) "Hello, World!" else "Clicked $clicks times")
            }
        }
    }
}
