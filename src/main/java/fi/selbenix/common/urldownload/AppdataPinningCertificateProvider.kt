/*
 * Finds the preinstalled CA certificates in the Android CA store whose SHA-256 fingerprint matches
 * one of the 16 hard-coded entries in fingerprints, and derives hashes of their public keys for
 * pinning. certificatesMatchingFingerprints scans the keystore, fingerprints each system
 * certificate with certificateSha256Fingerprint and compares the result against the list.
 * certificatePublicKeysMatchingFingerprints builds on that result by hashing each matched
 * certificate's encoded public key. Both results are cached in file-level variables on first use
 * and never refreshed. Both functions are @Synchronized top-level functions, so they share one
 * lock on the file's class, and a first call finishes its scan before another thread can read the
 * caches.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * A cache for the found certificate public keys.
 */
private var foundCertificatePublicKeys: Set<ByteArray>? = null

/**
 * Returns the cached set when there is one. Otherwise it takes the matched certificates, which
 * scans the keystore if that list is not cached yet. It then hashes the encoded public key of each
 * certificate with Helpers.sha256Hash and stores the resulting set. Calling the other synchronized
 * function from here is fine because the monitor is reentrant and both functions lock the same
 * class. If no certificate matched, an empty set is cached, and since only null triggers a
 * rebuild, that empty set is returned on every later call. For example, three matched certificates
 * give a set of three hashes.
 */
@Synchronized
internal fun certificatePublicKeysMatchingFingerprints() =
    foundCertificatePublicKeys ?:
    certificatesMatchingFingerprints()
        .map { Helpers.sha256Hash(it.publicKey.encoded) }
        .toSet()
        .also { foundCertificatePublicKeys = it }

/**
 * A cache for the found certificates.
 */
private var foundCertificates: List<X509Certificate>? = null

/**
 * Try to find the system certificates whose SHA-256 fingerprint is one of [fingerprints].
 */
@Synchronized
@Suppress("TooGenericExceptionCaught")
internal fun certificatesMatchingFingerprints() =
    foundCertificates ?: mutableListOf<X509Certificate>().also { foundCerts ->
        try {
            // A KeyStore must be loaded before aliases() can be called, and the Android CA store
            // takes no stream or password, hence load(null, null). On Android its aliases start
            // with "system:" for preinstalled CAs and "user:" for ones the user added. The
            // contains check below therefore keeps user-installed certificates out of the match.
            KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }.also { ks ->
                ks.aliases().toList().forEach loop@{ alias ->
                    if (alias.contains("system")) {
                        // Note this loads the whole certificate from storage.
                        val cert = ks.getCertificate(alias) as X509Certificate

                        // A certificate whose digest cannot be computed is skipped. return@loop
                        // ends only this alias's lambda, acting like continue, so the scan goes on
                        // with the next alias.
                        val fingerprint = cert.certificateSha256Fingerprint() ?: return@loop
                        // contentEquals compares the 32 digest bytes one by one, because equals on
                        // ByteArray compares identity and would never match. any stops at the
                        // first matching entry.
                        fingerprints.any { fingerprint.contentEquals(it) }.let { isSlowerTest ->
                            if (isSlowerTest) {
                                // Matches are appended in the order the keystore enumerates
                                // aliases, and the cached list keeps that order.
                                foundCerts += cert
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including a failed cast of a keystore entry to X509Certificate, stops
            // the whole scan but is only logged. The list keeps the certificates added before the
            // failure, and the trailing also still caches that partial list, so later calls do not
            // rescan.
            Log.error(e)
        }
    }
        .also { foundCertificates = it }

/**
 * Digests the certificate's full DER encoding, which gives its SHA-256 fingerprint. This differs
 * from the public-key hash built in certificatePublicKeysMatchingFingerprints, which covers only
 * the encoded key.
 */
private fun X509Certificate.certificateSha256Fingerprint(): ByteArray? = try {
    @Suppress("SpellCheckingInspection")
    MessageDigest.getInstance("SHA-256").apply {
        update(encoded)
    }.digest()
} catch (e: Exception) {
    // A failure from MessageDigest.getInstance or from reading the encoding is logged and turned
    // into null. The scan treats that null as no match for this certificate.
    Log.error(e)
    null
}

// SHA-256 fingerprints of the accepted system CA certificates.
@Suppress("SpellCheckingInspection")
private val fingerprints = listOf(
    byteArrayOf(
        0x8e.toByte(), 0xcd.toByte(), 0xe6.toByte(), 0x88.toByte(), 0x4f.toByte(), 0x3d.toByte(), 0x87.toByte(), 0xb1.toByte(),
        0x12.toByte(), 0x5b.toByte(), 0xa3.toByte(), 0x1a.toByte(), 0xc3.toByte(), 0xfc.toByte(), 0xb1.toByte(), 0x3d.toByte(),
        0x70.toByte(), 0x16.toByte(), 0xde.toByte(), 0x7f.toByte(), 0x57.toByte(), 0xcc.toByte(), 0x90.toByte(), 0x4f.toByte(),
        0xe1.toByte(), 0xcb.toByte(), 0x97.toByte(), 0xc6.toByte(), 0xae.toByte(), 0x98.toByte(), 0x19.toByte(), 0x6e.toByte(),
    ),
    byteArrayOf(
        0x1b.toByte(), 0xa5.toByte(), 0xb2.toByte(), 0xaa.toByte(), 0x8c.toByte(), 0x65.toByte(), 0x40.toByte(), 0x1a.toByte(),
        0x82.toByte(), 0x96.toByte(), 0x01.toByte(), 0x18.toByte(), 0xf8.toByte(), 0x0b.toByte(), 0xec.toByte(), 0x4f.toByte(),
        0x62.toByte(), 0x30.toByte(), 0x4d.toByte(), 0x83.toByte(), 0xce.toByte(), 0xc4.toByte(), 0x71.toByte(), 0x3a.toByte(),
        0x19.toByte(), 0xc3.toByte(), 0x9c.toByte(), 0x01.toByte(), 0x1e.toByte(), 0xa4.toByte(), 0x6d.toByte(), 0xb4.toByte()
    ),
    byteArrayOf(
        0x18.toByte(), 0xce.toByte(), 0x6c.toByte(), 0xfe.toByte(), 0x7b.toByte(), 0xf1.toByte(), 0x4e.toByte(), 0x60.toByte(),
        0xb2.toByte(), 0xe3.toByte(), 0x47.toByte(), 0xb8.toByte(), 0xdf.toByte(), 0xe8.toByte(), 0x68.toByte(), 0xcb.toByte(),
        0x31.toByte(), 0xd0.toByte(), 0x2e.toByte(), 0xbb.toByte(), 0x3a.toByte(), 0xda.toByte(), 0x27.toByte(), 0x15.toByte(),
        0x69.toByte(), 0xf5.toByte(), 0x03.toByte(), 0x43.toByte(), 0xb4.toByte(), 0x6d.toByte(), 0xb3.toByte(), 0xa4.toByte(),
    ),
    byteArrayOf(
        0xe3.toByte(), 0x5d.toByte(), 0x28.toByte(), 0x41.toByte(), 0x9e.toByte(), 0xd0.toByte(), 0x20.toByte(), 0x25.toByte(),
        0xcf.toByte(), 0xa6.toByte(), 0x90.toByte(), 0x38.toByte(), 0xcd.toByte(), 0x62.toByte(), 0x39.toByte(), 0x62.toByte(),
        0x45.toByte(), 0x8d.toByte(), 0xa5.toByte(), 0xc6.toByte(), 0x95.toByte(), 0xfb.toByte(), 0xde.toByte(), 0xa3.toByte(),
        0xc2.toByte(), 0x2b.toByte(), 0x0b.toByte(), 0xfb.toByte(), 0x25.toByte(), 0x89.toByte(), 0x70.toByte(), 0x92.toByte(),
    ),
    byteArrayOf(
        0x16.toByte(), 0xaf.toByte(), 0x57.toByte(), 0xa9.toByte(),	0xf6.toByte(), 0x76.toByte(), 0xb0.toByte(), 0xab.toByte(),
        0x12.toByte(), 0x60.toByte(), 0x95.toByte(), 0xaa.toByte(), 0x5e.toByte(), 0xba.toByte(), 0xde.toByte(), 0xf2.toByte(),
        0x2a.toByte(), 0xb3.toByte(), 0x11.toByte(), 0x19.toByte(), 0xd6.toByte(), 0x44.toByte(), 0xac.toByte(), 0x95.toByte(),
        0xcd.toByte(), 0x4b.toByte(),	0x93.toByte(), 0xdb.toByte(), 0xf3.toByte(), 0xf2.toByte(), 0x6a.toByte(), 0xeb.toByte(),
    ),
    byteArrayOf(
        0x17.toByte(), 0x93.toByte(), 0x92.toByte(), 0x7a.toByte(), 0x06.toByte(), 0x14.toByte(), 0x54.toByte(), 0x97.toByte(),
        0x89.toByte(), 0xad.toByte(), 0xce.toByte(), 0x2f.toByte(), 0x8f.toByte(), 0x34.toByte(), 0xf7.toByte(), 0xf0.toByte(),
        0xb6.toByte(), 0x6d.toByte(), 0x0f.toByte(), 0x3a.toByte(), 0xe3.toByte(), 0xa3.toByte(), 0xb8.toByte(), 0x4d.toByte(),
        0x21.toByte(), 0xec.toByte(), 0x15.toByte(), 0xdb.toByte(), 0xba.toByte(), 0x4f.toByte(), 0xad.toByte(), 0xc7.toByte(),
    ),
    byteArrayOf(
        0x52.toByte(), 0xf0.toByte(), 0xe1.toByte(), 0xc4.toByte(), 0xe5.toByte(), 0x8e.toByte(), 0xc6.toByte(), 0x29.toByte(),
        0x29.toByte(), 0x1b.toByte(), 0x60.toByte(), 0x31.toByte(), 0x7f.toByte(), 0x07.toByte(), 0x46.toByte(), 0x71.toByte(),
        0xb8.toByte(), 0x5d.toByte(), 0x7e.toByte(), 0xa8.toByte(), 0x0d.toByte(), 0x5b.toByte(), 0x07.toByte(), 0x27.toByte(),
        0x34.toByte(), 0x63.toByte(), 0x53.toByte(), 0x4b.toByte(), 0x32.toByte(), 0xb4.toByte(), 0x02.toByte(), 0x34.toByte(),
    ),
    byteArrayOf(
        0x3e.toByte(), 0x90.toByte(), 0x99.toByte(), 0xb5.toByte(), 0x01.toByte(), 0x5e.toByte(), 0x8f.toByte(), 0x48.toByte(),
        0x6c.toByte(), 0x00.toByte(), 0xbc.toByte(), 0xea.toByte(), 0x9d.toByte(), 0x11.toByte(), 0x1e.toByte(), 0xe7.toByte(),
        0x21.toByte(), 0xfa.toByte(), 0xba.toByte(), 0x35.toByte(), 0x5a.toByte(), 0x89.toByte(), 0xbc.toByte(), 0xf1.toByte(),
        0xdf.toByte(), 0x69.toByte(), 0x56.toByte(), 0x1e.toByte(), 0x3d.toByte(), 0xc6.toByte(), 0x32.toByte(), 0x5c.toByte(),
    ),
    byteArrayOf(
        0x43.toByte(), 0x48.toByte(), 0xa0.toByte(), 0xe9.toByte(), 0x44.toByte(), 0x4c.toByte(), 0x78.toByte(), 0xcb.toByte(),
        0x26.toByte(), 0x5e.toByte(), 0x05.toByte(), 0x8d.toByte(), 0x5e.toByte(), 0x89.toByte(), 0x44.toByte(), 0xb4.toByte(),
        0xd8.toByte(), 0x4f.toByte(), 0x96.toByte(), 0x62.toByte(), 0xbd.toByte(), 0x26.toByte(), 0xdb.toByte(), 0x25.toByte(),
        0x7f.toByte(), 0x89.toByte(), 0x34.toByte(), 0xa4.toByte(), 0x43.toByte(), 0xc7.toByte(), 0x01.toByte(), 0x61.toByte(),
    ),
    byteArrayOf(
        0xcb.toByte(), 0x3c.toByte(), 0xcb.toByte(), 0xb7.toByte(), 0x60.toByte(), 0x31.toByte(), 0xe5.toByte(), 0xe0.toByte(),
        0x13.toByte(), 0x8f.toByte(), 0x8d.toByte(), 0xd3.toByte(), 0x9a.toByte(), 0x23.toByte(), 0xf9.toByte(), 0xde.toByte(),
        0x47.toByte(), 0xff.toByte(), 0xc3.toByte(), 0x5e.toByte(), 0x43.toByte(), 0xc1.toByte(), 0x14.toByte(), 0x4c.toByte(),
        0xea.toByte(), 0x27.toByte(), 0xd4.toByte(), 0x6a.toByte(), 0x5a.toByte(), 0xb1.toByte(), 0xcb.toByte(), 0x5f.toByte(),
    ),
    byteArrayOf(
        0x31.toByte(), 0xad.toByte(), 0x66.toByte(), 0x48.toByte(), 0xf8.toByte(), 0x10.toByte(), 0x41.toByte(), 0x38.toByte(),
        0xc7.toByte(), 0x38.toByte(), 0xf3.toByte(), 0x9e.toByte(), 0xa4.toByte(), 0x32.toByte(), 0x01.toByte(), 0x33.toByte(),
        0x39.toByte(), 0x3e.toByte(), 0x3a.toByte(), 0x18.toByte(), 0xcc.toByte(), 0x02.toByte(), 0x29.toByte(), 0x6e.toByte(),
        0xf9.toByte(), 0x7c.toByte(), 0x2a.toByte(), 0xc9.toByte(), 0xef.toByte(), 0x67.toByte(), 0x31.toByte(), 0xd0.toByte(),
    ),
    byteArrayOf(
        0x74.toByte(), 0x31.toByte(), 0xe5.toByte(), 0xf4.toByte(), 0xc3.toByte(), 0xc1.toByte(), 0xce.toByte(), 0x46.toByte(),
        0x90.toByte(), 0x77.toByte(), 0x4f.toByte(), 0x0b.toByte(), 0x61.toByte(), 0xe0.toByte(), 0x54.toByte(), 0x40.toByte(),
        0x88.toByte(), 0x3b.toByte(), 0xa9.toByte(), 0xa0.toByte(), 0x1e.toByte(), 0xd0.toByte(), 0x0b.toByte(), 0xa6.toByte(),
        0xab.toByte(), 0xd7.toByte(), 0x80.toByte(), 0x6e.toByte(), 0xd3.toByte(), 0xb1.toByte(), 0x18.toByte(), 0xcf.toByte(),
    ),
    byteArrayOf(
        0x55.toByte(), 0x2f.toByte(), 0x7b.toByte(), 0xdc.toByte(), 0xf1.toByte(), 0xa7.toByte(), 0xaf.toByte(), 0x9e.toByte(),
        0x6c.toByte(), 0xe6.toByte(), 0x72.toByte(), 0x01.toByte(), 0x7f.toByte(), 0x4f.toByte(), 0x12.toByte(), 0xab.toByte(),
        0xf7.toByte(), 0x72.toByte(), 0x40.toByte(), 0xc7.toByte(), 0x8e.toByte(), 0x76.toByte(), 0x1a.toByte(), 0xc2.toByte(),
        0x03.toByte(), 0xd1.toByte(), 0xd9.toByte(), 0xd2.toByte(), 0x0a.toByte(), 0xc8.toByte(), 0x99.toByte(), 0x88.toByte(),
    ),
    byteArrayOf(
        0x06.toByte(), 0x87.toByte(), 0x26.toByte(), 0x03.toByte(), 0x31.toByte(), 0xa7.toByte(), 0x24.toByte(), 0x03.toByte(),
        0xd9.toByte(), 0x09.toByte(), 0xf1.toByte(), 0x05.toByte(), 0xe6.toByte(), 0x9b.toByte(), 0xcf.toByte(), 0x0d.toByte(),
        0x32.toByte(), 0xe1.toByte(), 0xbd.toByte(), 0x24.toByte(), 0x93.toByte(), 0xff.toByte(), 0xc6.toByte(), 0xd9.toByte(),
        0x20.toByte(), 0x6d.toByte(), 0x11.toByte(), 0xbc.toByte(), 0xd6.toByte(), 0x77.toByte(), 0x07.toByte(), 0x39.toByte(),
    ),
    byteArrayOf(
        0xcb.toByte(), 0xb5.toByte(), 0x22.toByte(), 0xd7.toByte(), 0xb7.toByte(), 0xf1.toByte(), 0x27.toByte(), 0xad.toByte(),
        0x6a.toByte(), 0x01.toByte(), 0x13.toByte(), 0x86.toByte(), 0x5b.toByte(), 0xdf.toByte(), 0x1c.toByte(), 0xd4.toByte(),
        0x10.toByte(), 0x2e.toByte(), 0x7d.toByte(), 0x07.toByte(), 0x59.toByte(), 0xaf.toByte(), 0x63.toByte(), 0x5a.toByte(),
        0x7c.toByte(), 0xf4.toByte(), 0x72.toByte(), 0x0d.toByte(), 0xc9.toByte(), 0x63.toByte(), 0xc5.toByte(), 0x3b.toByte(),
    ),
    byteArrayOf(
        0x96.toByte(), 0xbc.toByte(), 0xec.toByte(), 0x06.toByte(), 0x26.toByte(), 0x49.toByte(), 0x76.toByte(), 0xf3.toByte(),
        0x74.toByte(), 0x60.toByte(), 0x77.toByte(), 0x9a.toByte(), 0xcf.toByte(), 0x28.toByte(), 0xc5.toByte(), 0xa7.toByte(),
        0xcf.toByte(), 0xe8.toByte(), 0xa3.toByte(), 0xc0.toByte(), 0xaa.toByte(), 0xe1.toByte(), 0x1a.toByte(), 0x8f.toByte(),
        0xfc.toByte(), 0xee.toByte(), 0x05.toByte(), 0xc0.toByte(), 0xbd.toByte(), 0xdf.toByte(), 0x08.toByte(), 0xc6.toByte(),
    ),
)
