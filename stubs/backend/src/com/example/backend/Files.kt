// Stands in for the app's backend (for development and tests): the generated PDF files and the
// self-signed TLS key of the HTTPS file listener.
package com.example.backend

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A minimal one-page PDF (Helvetica) with a title and these lines of text. */
internal fun simplePdf(title: String, lines: List<String>): ByteArray {
    fun esc(s: String) = s.replace("₹", "Rs ")
        .map { c -> if (c.code in 32..126) c.toString() else "?" }.joinToString("")
        .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val wrapped = lines.flatMap { it.chunked(90) }.take(60)
    val content = buildString {
        append("BT\n/F1 16 Tf\n50 800 Td\n(").append(esc(title)).append(") Tj\n")
        append("/F1 11 Tf\n14 TL\n0 -10 Td\n")
        for (l in wrapped) append("T* (").append(esc(l)).append(") Tj\n")
        append("ET\n")
    }.toByteArray(Charsets.ISO_8859_1)
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        null // the content stream
    )
    val out = ByteArrayOutputStream()
    fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    w("%PDF-1.4\n")
    val offsets = mutableListOf<Int>()
    objects.forEachIndexed { i, o ->
        offsets += out.size()
        w("${i + 1} 0 obj\n")
        if (o != null) w(o + "\n") else {
            w("<< /Length ${content.size} >>\nstream\n"); out.write(content); w("endstream\n")
        }
        w("endobj\n")
    }
    val xref = out.size()
    w("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    for (off in offsets) w("%010d 00000 n \n".format(off))
    w("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}

/** A TLS context with a fresh self-signed key for 127.0.0.1/localhost, made by the JDK's keytool. */
internal fun selfSignedTls(): SSLContext {
    val dir = Files.createTempDirectory("backend-tls")
    val store = dir.resolve("standin.p12")
    val pass = randomHex(12)
    try {
        val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()
        val proc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass, "-noprompt"
        ).redirectErrorStream(true).start()
        val log = proc.inputStream.bufferedReader().readText()
        if (!proc.waitFor(60, TimeUnit.SECONDS) || proc.exitValue() != 0) error("keytool failed: $log")
        val ks = KeyStore.getInstance("PKCS12")
        Files.newInputStream(store).use { ks.load(it, pass.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pass.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    } finally {
        Files.deleteIfExists(store)
        Files.deleteIfExists(dir)
    }
}
