/*
 * Stand-in for the phone's Android Keystore: its secure hardware (the TEE, and StrongBox where the
 * phone has one), which Android registers as the "AndroidKeyStore" provider at process start and which
 * can't run here. Only what the module calls: KeyPairGenerator "EC" initialized with a
 * KeyGenParameterSpec, and KeyStore "AndroidKeyStore". A key is an ordinary software EC key; its chain,
 * leaf first, has a leaf that carries the attestation challenge in a key description under the key
 * attestation OID, signed by this stand-in's own attestation key, whose self-signed certificate follows.
 */
package devicekeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.ProviderException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Enumeration

/**
 * One device. [strongBox]: it has StrongBox; without it a StrongBox-backed key is refused with
 * StrongBoxUnavailableException. [idAttestation]: it supports device ID attestation; without it a
 * key that includes the device properties is refused with CANNOT_ATTEST_IDS. Both off, as on the emulator.
 */
class DeviceKeyStore(
  val strongBox: Boolean = false,
  val idAttestation: Boolean = false,
) : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {

  private class Entry(val privateKey: PrivateKey, val chain: List<X509Certificate>)

  private val keyEntries = HashMap<String, Entry>()
  private var serial = 0L
  private val attestationKey = ecKeyPair(ECGenParameterSpec("secp256r1"))
  private val attestationCert = certificate(ISSUER, attestationKey.public, null)

  init {
    putService(service("KeyStore", "AndroidKeyStore") { Store() })
    putService(service("KeyPairGenerator", "EC") { Generator() })
  }

  private fun service(type: String, algorithm: String, create: () -> Any) =
    object : Service(this, type, algorithm, DeviceKeyStore::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?) = create()
    }

  private fun ecKeyPair(curve: AlgorithmParameterSpec?): KeyPair =
    KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()

  /** A certificate for [key], issued by the attestation key, with [keyDescription] under the attestation OID. */
  private fun certificate(subject: String, key: PublicKey, keyDescription: ASN1Encodable?): X509Certificate {
    val now = Date()
    val builder = JcaX509v3CertificateBuilder(
      X500Name(ISSUER), BigInteger.valueOf(++serial),
      now, Date(now.time + 365L * 24 * 3600 * 1000), X500Name(subject), key,
    )
    if (keyDescription != null) builder.addExtension(ATTESTATION_OID, false, keyDescription)
    val signer = JcaContentSignerBuilder("SHA256withECDSA").build(attestationKey.private)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
  }

  /** The key description: versions, security levels and the challenge, with empty authorization lists. */
  private fun keyDescription(spec: KeyGenParameterSpec): ASN1Encodable {
    val securityLevel = ASN1Enumerated(if (spec.isStrongBoxBacked) 2 else 1)
    // The authorization lists stay empty here even when device IDs are included. On a real device
    // they list the key's properties, and the device IDs when those are attested.
    return DERSequence(
      arrayOf(
        ASN1Integer(300), securityLevel, ASN1Integer(300), securityLevel,
        DEROctetString(spec.attestationChallenge ?: ByteArray(0)), DEROctetString(ByteArray(0)),
        DERSequence(), DERSequence(),
      ),
    )
  }

  private inner class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw InvalidAlgorithmParameterException("initialize with a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("not a KeyGenParameterSpec")
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      if (spec.isStrongBoxBacked && !strongBox) throw StrongBoxUnavailableException("no StrongBox on this device")
      if (spec.isDevicePropertiesAttestationIncluded && !idAttestation) {
        throw ProviderException("Failed to generate key pair: CANNOT_ATTEST_IDS")
      }
      // This pair is an ordinary software key, so its private key's encoded bytes can be read.
      // Android Keystore private keys return null from getEncoded.
      val pair = ecKeyPair(spec.algorithmParameterSpec)
      val leaf = certificate("CN=Android Keystore Key", pair.public, keyDescription(spec))
      keyEntries[spec.keystoreAlias] = Entry(pair.private, listOf(leaf, attestationCert))
      return pair
    }
  }

  private inner class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = alias in keyEntries
    override fun engineGetCertificate(alias: String): Certificate? = keyEntries[alias]?.chain?.first()
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
      keyEntries[alias]?.chain?.toTypedArray()
    override fun engineDeleteEntry(alias: String) { keyEntries.remove(alias) }
    override fun engineSize() = keyEntries.size
    // The keystore needs no password, so getEntry(alias, null) gives the key.
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      keyEntries[alias]?.let { KeyStore.PrivateKeyEntry(it.privateKey, it.chain.toTypedArray()) }

    /**
     * These calls throw UnsupportedOperationException here, while Android Keystore answers them.
     * For example, getKey returns the private key, aliases lists the stored aliases and
     * getCreationDate gives when the key was made.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key = unsupported()
    override fun engineGetCreationDate(alias: String): Date = unsupported()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineAliases(): Enumeration<String> = unsupported()
    override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
    override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
    override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the module")
  }

  companion object {
    private const val ISSUER = "CN=Keystore stand-in attestation"

    /** The Android key attestation extension. */
    val ATTESTATION_OID = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

    /** Registers a new device, with no keys, as the "AndroidKeyStore" provider, replacing any earlier one. */
    fun install(strongBox: Boolean = false, idAttestation: Boolean = false): DeviceKeyStore {
      Security.removeProvider("AndroidKeyStore")
      return DeviceKeyStore(strongBox, idAttestation).also { Security.addProvider(it) }
    }
  }
}
