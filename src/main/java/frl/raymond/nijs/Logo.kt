package frl.raymond.nijs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The logged-out top bar's title: the app's name. */
@Composable
fun Logo() {
    Text(stringResource(R.string.app_name))
}
