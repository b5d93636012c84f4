/*
 * Test images for the stand-ins in StubServer: small solid JPEGs whose comment segment (JPEG marker
 * COM) names what they show, as "name" or "name|condition". Part of the stand-ins, not of the app.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object StubImages {
    /** A 64x48 JPEG in a colour taken from the name, carrying the name in a comment segment. */
    fun jpeg(shows: String): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(shows.hashCode() and 0xFFFFFF)
            fillRect(0, 0, 64, 48)
            dispose()
        }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        val text = shows.toByteArray()
        val length = text.size + 2
        // The segment goes straight after the start-of-image marker FF D8.
        return jpeg.copyOfRange(0, 2) +
            byteArrayOf(0xFF.toByte(), 0xFE.toByte(), (length shr 8).toByte(), length.toByte()) +
            text + jpeg.copyOfRange(2, jpeg.size)
    }

    /** The comment of a JPEG's first segments, or null for a JPEG without one; throws for other data. */
    fun read(bytes: ByteArray): String? {
        require(bytes.size > 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) { "Not a JPEG" }
        var at = 2
        while (at + 4 <= bytes.size && bytes[at] == 0xFF.toByte()) {
            val marker = bytes[at + 1].toInt() and 0xFF
            val length = ((bytes[at + 2].toInt() and 0xFF) shl 8) or (bytes[at + 3].toInt() and 0xFF)
            if (marker == 0xFE) return String(bytes, at + 4, length - 2)
            if (marker == 0xDA) break
            at += 2 + length
        }
        return null
    }
}
