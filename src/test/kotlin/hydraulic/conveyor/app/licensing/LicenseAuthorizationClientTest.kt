package hydraulic.conveyor.app.licensing

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.app.startStandIn
import hydraulic.conveyor.licensing.protocol.UsageDomain
import hydraulic.diskcache.DiskCache
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.function.Supplier
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LicenseAuthorizationClientTest {
    @Test
    fun `the licence server stand-in refuses with its reason and nothing is cached`(@TempDir dir: Path) {
        val (server, url) = startStandIn("stubs/LicenseServer.java")
        try {
            val client = LicenseAuthorizationClient(DiskCache(dir), URI(url), KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public)
            val error = assertFailsWith<LicenseAuthorizationClient.LicenseServerError> {
                client.evaluate(UsageDomain("example.com"), Supplier {
                    client.evidenceFromConfig(ConfigFactory.parseString("app.display-name = Example"))
                })
            }
            assertEquals("No licence can be granted: this licence server is a local stand-in that refuses every request.", error.message)
            assertEquals(emptyList(), Files.walk(dir).use { walk -> walk.filter { it.fileName.toString() == "auth.bin" }.toList() })
        } finally {
            server.destroy()
        }
    }
}
