package app.galderix.deviceattestation

import devicekeystore.DeviceKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start. It plays the device, registering the keystore stand-in, and the app, calling the module's
 * four functions by name as the Expo runtime does for the app's JavaScript; Robolectric is the Android
 * host. Surefire's test pattern leaves it out of the test run; the README shows how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class AttestationExample {
  /**
   * A flag is set only when the property is exactly "true"; if it is absent or holds any other
   * text, the flag is false.
   */
  private fun flag(name: String) = System.getProperty(name) == "true"

  @Test
  fun run() {
    DeviceKeyStore.install(strongBox = flag("device.strongBox"), idAttestation = flag("device.idAttestation"))
    val module = DeviceAttestationModule().definition()
    // The same alias is passed as keepAlias and to the later calls, so they act on the key that
    // attestKey keeps. It defaults to "example".
    val alias = System.getProperty("alias", "example")
    val options = mapOf("strongBox" to flag("strongBox"), "includeDeviceIds" to flag("includeDeviceIds"), "keepAlias" to alias)
    // The order matters: attestKey must run first to make the key that hasKey, publicKey and sign
    // then look up.
    val calls = listOf(
      "attestKey" to listOf(System.getProperty("challenge", ""), options),
      "hasKey" to listOf(alias),
      "publicKey" to listOf(alias),
      "sign" to listOf(alias, System.getProperty("data", "")),
    )
    for ((function, args) in calls) {
      // A thrown failure becomes a printed "error:" line, so one failing call doesn't stop the
      // calls after it.
      val result = try {
        module.call(function, *args.toTypedArray())
      } catch (e: Exception) {
        "error: ${e.message}"
      }
      println("$function: $result")
    }
  }
}
