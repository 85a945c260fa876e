package frl.raymond.nijs

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginFlowTest {
    @Test fun normaliseTrimsSlashesAndAddsHttpsOnlyWithoutAScheme() {
        assertEquals("https://cloud.example/nc", LoginFlow.normalise("  cloud.example/nc// "))
        assertEquals("http://127.0.0.1:8080", LoginFlow.normalise("http://127.0.0.1:8080/"))
        assertEquals("https://cloud.example", LoginFlow.normalise("https://cloud.example"))
    }
}
