package app.galderix.deviceattestation

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/**
 * Hardware key attestation. An EC P-256 key is generated inside the Android Keystore with an
 * attestation challenge, and its certificate chain is returned as base64 DER certs (leaf first) for
 * the caller to verify. The private key never leaves the Keystore; signing uses SHA256withECDSA.
 */
class DeviceAttestationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DeviceAttestation")

    /** True iff a key exists under the alias. */
    Function("hasKey") { alias: String -> keyStore().containsAlias(alias) }

    /** Base64 of the encoded public key of the alias' certificate, or null if the alias is absent. */
    Function("publicKey") { alias: String ->
      val cert = keyStore().getCertificate(alias)
      // PublicKey.encoded is the X.509 SubjectPublicKeyInfo form, not a raw EC point.
      cert?.publicKey?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /**
     * Generate an attestation key and return its chain.
     *  - challengeB64 (raw bytes, 1..128): the attestation challenge.
     *  - options.strongBox: try a StrongBox-backed key first.
     *  - options.includeDeviceIds: request ID attestation (brand/manufacturer/model), falling back
     *    to a plain attempt if it fails.
     *  - options.keepAlias: generate under this alias (overwriting it) and keep the key.
     * Resolves { chain, strongBox, idAttestation, claimed, error?, idError? }.
     */
    AsyncFunction("attestKey") { challengeB64: String, options: Map<String, Any?> ->
      attest(
        challengeB64,
        options["strongBox"] == true,
        options["includeDeviceIds"] == true,
        options["keepAlias"] as? String,
      )
    }

    /** Sign Base64 data with the key under the alias; returns the Base64 DER signature. */
    AsyncFunction("sign") { alias: String, dataB64: String ->
      val entry = keyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
        ?: throw IllegalStateException("no key")
      val sig = Signature.getInstance("SHA256withECDSA")
      sig.initSign(entry.privateKey)
      // The data is passed raw. SHA256withECDSA hashes it itself, matching the SHA-256 digest
      // fixed at key generation, and returns a DER-encoded signature.
      sig.update(Base64.decode(dataB64, Base64.NO_WRAP))
      Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }
  }

  private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private class Attempt(val strongBox: Boolean, val ids: Boolean)

  /**
   * Generates an attestation key bound to [challengeB64] and returns its certificate chain. Device ID
   * attestation needs Android 12+; with [wantIds] it is tried first and, if it fails, a plain
   * attestation follows. With [wantStrongBox] StrongBox is tried before the TEE.
   *
   * Failures are returned as a map carrying the per-attempt diagnostics. idAttestation is
   * "included", "not_requested", "unsupported", "refused" or "error" (with idError carrying the
   * exception chain).
   */
  private fun attest(
    challengeB64: String,
    wantStrongBox: Boolean,
    wantIds: Boolean,
    keepAlias: String? = null,
  ): Map<String, Any?> {
    // What the Android API reports about this device (the "claimed" side a verifier compares to).
    val claimed = mapOf(
      "manufacturer" to Build.MANUFACTURER,
      "brand" to Build.BRAND,
      "model" to Build.MODEL,
      "sdkInt" to Build.VERSION.SDK_INT,
    )
    val idsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    /**
     * Used for failures before any attempt runs. "error" means ID attestation was wanted and
     * possible but never got tried.
     */
    val idStateBeforeAttempts = if (!wantIds) "not_requested" else if (idsSupported) "error" else "unsupported"

    val challenge = try {
      Base64.decode(challengeB64, Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
      return failure("bad challenge: ${e.message}", idStateBeforeAttempts, null, claimed)
    }
    /**
     * An empty challenge and one over 128 bytes are rejected before any key is generated.
     */
    if (challenge.isEmpty() || challenge.size > 128) {
      return failure("challenge must be 1..128 bytes", idStateBeforeAttempts, null, claimed)
    }

    // StrongBox levels whose ID attestation was refused; the ids attempt there is skipped.
    val idRefusedForStrongBox = HashSet<Boolean>()
    // One diagnostic per failed attempt, joined into the error if every attempt fails.
    val attemptNotes = mutableListOf<String>()
    // StrongBox first when requested and available, then TEE; at each level ids before plain.
    val strongBoxTries = if (wantStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) listOf(true, false) else listOf(false)
    /**
     * With strongBox and ids on Android 12+, the order is strongbox+ids, strongbox, tee+ids, tee.
     * Without ids it is just strongbox, tee.
     */
    val attempts = buildList {
      for (strongBox in strongBoxTries) {
        if (wantIds && idsSupported) add(Attempt(strongBox, true))
        add(Attempt(strongBox, false))
      }
    }

    var boxUnavailable = false
    var idError: String? = null
    for (attempt in attempts) {
      // After StrongBox reports itself unavailable, every remaining StrongBox attempt (ids or
      // plain) is skipped and the loop goes on to the TEE.
      if (attempt.strongBox && boxUnavailable) continue
      if (attempt.ids && attempt.strongBox in idRefusedForStrongBox) continue

      // Use the caller's alias (the key is kept under it) or a fresh per-attempt alias.
      val alias = keepAlias ?: "galderix_attest_${UUID.randomUUID()}"
      // The caller's alias is overwritten; a fresh alias has nothing to clear.
      if (keepAlias != null) deleteQuietly(alias)
      val label = (if (attempt.strongBox) "strongbox" else "tee") + (if (attempt.ids) "+ids" else "")
      var succeeded = false
      try {
        val chain = generateAndReadChain(alias, challenge, attempt.strongBox, attempt.ids)
        val idAttestation = when {
          !wantIds -> "not_requested"
          !idsSupported -> "unsupported"
          attempt.ids -> "included"
          // The plain attempt at a level runs right after that level's ids attempt, so a refusal
          // recorded there is reported as "refused".
          attempt.strongBox in idRefusedForStrongBox -> "refused"
          else -> "error"
        }
        val resultMap = mutableMapOf<String, Any?>(
          "chain" to chain,
          "strongBox" to attempt.strongBox,
          "idAttestation" to idAttestation,
          "claimed" to claimed,
        )
        // Surface why ID attestation failed on an earlier attempt.
        if (idAttestation == "error" && idError != null) resultMap["idError"] = idError
        succeeded = true
        return resultMap
      } catch (e: Exception) {
        // StrongBoxUnavailableException exists only from API 28, hence the version check. It is
        // not recorded as an ID attestation error, even on an ids attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && e is StrongBoxUnavailableException) {
          boxUnavailable = true
          attemptNotes.add("$label: strongbox unavailable")
          continue
        }
        // Capture the exception chain, not just the top: the outer exception may wrap the real cause.
        val detail = describe(e)
        attemptNotes.add("$label: $detail")
        if (attempt.ids) {
          // A refusal marks this StrongBox level; otherwise keep the first error for diagnosis.
          if (isIdAttestationRefusal(e)) {
            idRefusedForStrongBox.add(attempt.strongBox)
          } else if (idError == null) {
            // Only failures of ids attempts feed idError, and only the first non-refusal one is
            // kept; later errors appear only in the joined error text.
            idError = "$label: $detail"
          }
        }
      } finally {
        // Only a successful key under the caller's alias is kept.
        if (!succeeded || keepAlias == null) deleteQuietly(alias)
      }
    }
    val idState = when {
      !wantIds -> "not_requested"
      !idsSupported -> "unsupported"
      // A refusal at any StrongBox level makes the overall state "refused", even if another level
      // failed for a different reason.
      idRefusedForStrongBox.isNotEmpty() -> "refused"
      else -> "error"
    }
    val error = attemptNotes.joinToString(" | ").ifEmpty { "attestation failed" }
    return failure(error, idState, idError, claimed)
  }

  /**
   * True when a keygen exception reads as a refusal of device ID attestation: somewhere in the cause
   * chain (up to 8 deep) a SecurityException, on Android 13+ ERROR_ID_ATTESTATION_FAILURE, or a Keystore /
   * provider exception whose message names ID attestation.
   */
  private fun isIdAttestationRefusal(e: Throwable): Boolean {
    var cur: Throwable? = e
    var depth = 0
    // The depth cap of 8 keeps a long or cyclic cause chain from looping forever.
    while (cur != null && depth < 8) {
      if (cur is SecurityException) return true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        cur is android.security.KeyStoreException &&
        cur.numericErrorCode == android.security.KeyStoreException.ERROR_ID_ATTESTATION_FAILURE
      ) return true
      // android.security.KeyStoreException (API 33+) is a different class from
      // java.security.KeyStoreException, so both are matched.
      if (cur is KeyStoreException || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && cur is android.security.KeyStoreException) || cur is ProviderException) {
        val m = (cur.message ?: "").lowercase()
        if (m.contains("attest_ids") || m.contains("id attestation") || m.contains("device id") || m.contains("attest ids")) return true
      }
      cur = cur.cause
      depth++
    }
    return false
  }

  /** A human-readable exception chain (outermost → causes), capped, for the on-device diagnostic. */
  private fun describe(e: Throwable): String {
    val parts = mutableListOf<String>()
    var cur: Throwable? = e
    var depth = 0
    while (cur != null && depth < 4) {
      parts.add("${cur.javaClass.simpleName}: ${cur.message}")
      cur = cur.cause
      depth++
    }
    // The chain is cut at 4 levels, and the joined text is cut at 500 characters.
    return parts.joinToString(" <- ").take(500)
  }

  /** A failure result envelope (no chain) carrying the diagnostic, across the error paths. */
  private fun failure(
    error: String,
    idAttestation: String,
    idError: String?,
    claimed: Map<String, Any?>,
  ): Map<String, Any?> {
    val m = mutableMapOf<String, Any?>(
      "chain" to emptyList<String>(),
      "strongBox" to false,
      "idAttestation" to idAttestation,
      "error" to error,
      "claimed" to claimed,
    )
    if (idError != null) m["idError"] = idError
    return m
  }

  /** Generates the P-256 attestation key at [alias] and returns its chain, leaf first. */
  private fun generateAndReadChain(
    alias: String,
    challenge: ByteArray,
    strongBox: Boolean,
    ids: Boolean,
  ): List<String> {
    val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setAttestationChallenge(challenge)
    // setIsStrongBoxBacked is available only from API 28.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setIsStrongBoxBacked(true)
    // Request Device ID attestation (brand/manufacturer/model); needs Android 12+.
    if (ids && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setDevicePropertiesAttestationIncluded(true)
    }

    val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    kpg.initialize(builder.build())
    kpg.generateKeyPair()

    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val chain = ks.getCertificateChain(alias)
      ?: throw IllegalStateException("no certificate chain")
    // An empty chain counts as a failure, so every successful result carries at least the leaf
    // certificate.
    if (chain.isEmpty()) throw IllegalStateException("empty certificate chain")
    return chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
  }

  private fun deleteQuietly(alias: String) {
    try {
      val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    } catch (_: Exception) { /* best-effort cleanup */ }
  }
}
