package app.galderix.deviceattestation

import devicekeystore.DeviceKeyStore
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DeviceAttestationModuleTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own definition; the keys
   * themselves live in the installed provider.
   */
  private val module = DeviceAttestationModule().definition()

  private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

  @Suppress("UNCHECKED_CAST")
  private fun attest(challenge: String, vararg options: Pair<String, Any?>) =
    module.call("attestKey", challenge, mapOf(*options)) as Map<String, Any?>

  private fun leaf(result: Map<String, Any?>): X509Certificate {
    val der = Base64.getDecoder().decode((result["chain"] as List<*>).first() as String)
    return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
  }

  /**
   * Counts the entries in whichever "AndroidKeyStore" provider install registered last. load(null)
   * must come before size(), which KeyStore refuses on a store that was never loaded.
   */
  private fun storedKeys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size()

  @Test
  fun attestKeyReturnsChainCarryingChallengeAndKeepsKey() {
    // Every test installs first because the provider is process-wide; a new install drops any keys
    // left by earlier tests.
    DeviceKeyStore.install()
    // 128 bytes is the largest challenge allowed. Holding the values 0 to 127 lets a truncated or
    // shifted copy show up.
    val challenge = ByteArray(128) { it.toByte() }
    val result = attest(b64(challenge), "keepAlias" to "k")
    assertEquals(2, (result["chain"] as List<*>).size)
    assertEquals(false, result["strongBox"])
    assertEquals("not_requested", result["idAttestation"])
    assertFalse(result.containsKey("error"))
    // getExtensionValue gives the extension wrapped in an octet string; parseExtensionValue
    // unwraps it into the key description sequence.
    val description = ASN1Sequence.getInstance(
      JcaX509ExtensionUtils.parseExtensionValue(leaf(result).getExtensionValue(DeviceKeyStore.ATTESTATION_OID.id)),
    )
    // The challenge is element 4 of the key description, after version, security level, version
    // and security level.
    assertArrayEquals(challenge, ASN1OctetString.getInstance(description.getObjectAt(4)).octets)
    assertEquals(true, module.call("hasKey", "k"))
    assertEquals(b64(leaf(result).publicKey.encoded), module.call("publicKey", "k"))
  }

  @Test
  fun hasKeyIsFalseForAnAliasNeverMade() {
    DeviceKeyStore.install()
    assertEquals(false, module.call("hasKey", "never"))
  }

  @Test
  fun publicKeyIsNullForAnAbsentAlias() {
    DeviceKeyStore.install()
    assertNull(module.call("publicKey", "never"))
  }

  @Test
  fun signVerifiesWithThePublicKeyAndNeedsAKey() {
    DeviceKeyStore.install()
    attest(b64(byteArrayOf(1, 2, 3)), "keepAlias" to "k")
    val data = "data to sign".toByteArray()
    val signature = Base64.getDecoder().decode(module.call("sign", "k", b64(data)) as String)
    val publicKey = KeyFactory.getInstance("EC")
      .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(module.call("publicKey", "k") as String)))
    assertTrue(Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey); update(data) }.verify(signature))
    try {
      module.call("sign", "never", b64(data))
      fail("signed without a key")
    } catch (e: IllegalStateException) {
      assertEquals("no key", e.message)
    }
  }

  @Test
  fun badChallengeFailsBeforeAnyKeyIsMade() {
    DeviceKeyStore.install()
    // A challenge that is not Base64 yields an error entry in the returned map rather than a
    // thrown exception.
    val notBase64 = attest("not base64!", "keepAlias" to "k")
    assertTrue(notBase64["error"] as String, (notBase64["error"] as String).startsWith("bad challenge: "))
    assertEquals("not_requested", notBase64["idAttestation"])
    // Zero bytes and 129 bytes lie just outside the allowed 1..128 range.
    for (challenge in listOf(ByteArray(0), ByteArray(129))) {
      val result = attest(b64(challenge), "keepAlias" to "k", "includeDeviceIds" to true)
      assertEquals("challenge must be 1..128 bytes", result["error"])
      assertEquals(emptyList<String>(), result["chain"])
      // ID attestation was wanted and possible on this SDK but never tried.
      assertEquals("error", result["idAttestation"])
    }
    assertEquals(false, module.call("hasKey", "k"))
    // No key was kept under k or under any other alias.
    assertEquals(0, storedKeys())
  }

  @Test
  fun strongBoxFallsBackToTheTeeWhereTheDeviceHasNone() {
    DeviceKeyStore.install(strongBox = false)
    // Asking for StrongBox on a device without it still succeeds; the result reports strongBox
    // false instead of failing.
    assertEquals(false, attest(b64(byteArrayOf(1)), "strongBox" to true)["strongBox"])
    DeviceKeyStore.install(strongBox = true)
    assertEquals(true, attest(b64(byteArrayOf(1)), "strongBox" to true)["strongBox"])
  }

  @Test
  fun deviceIdsAreIncludedOrRefusedByTheDevice() {
    DeviceKeyStore.install(idAttestation = true)
    assertEquals("included", attest(b64(byteArrayOf(1)), "includeDeviceIds" to true)["idAttestation"])
    DeviceKeyStore.install(idAttestation = false)
    val refused = attest(b64(byteArrayOf(1)), "includeDeviceIds" to true)
    // A refused ID attestation still yields the full two-certificate chain. It is reported as
    // "refused", with no idError entry.
    assertEquals("refused", refused["idAttestation"])
    assertEquals(2, (refused["chain"] as List<*>).size)
    assertFalse(refused.containsKey("idError"))
  }

  @Test
  fun keyIsKeptOnlyUnderKeepAliasAndReplacedThere() {
    DeviceKeyStore.install()
    // Without keepAlias the attested key isn't kept.
    attest(b64(byteArrayOf(1)))
    assertEquals(0, storedKeys())
    val first = attest(b64(byteArrayOf(1)), "keepAlias" to "k")
    val second = attest(b64(byteArrayOf(2)), "keepAlias" to "k")
    // Attesting again under k replaces the kept key, so the public key changes and the store still
    // holds one entry.
    assertNotEquals(leaf(first).publicKey, leaf(second).publicKey)
    assertEquals(b64(leaf(second).publicKey.encoded), module.call("publicKey", "k"))
    assertEquals(1, storedKeys())
  }
}
