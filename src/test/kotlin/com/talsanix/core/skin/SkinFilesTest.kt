/*
 * Exercises SkinFiles' size checks and arm-style detection on PNGs drawn into the temporary
 * folder, then SkinLibrary's add, list and remove over a library folder inside it. Every image
 * comes from the png helper, so the only difference between a classic and a slim skin is one
 * transparent block. detectModel is shown to read that block as ALEX and its absence as STEVE.
 */
package com.talsanix.core.skin

import com.talsanix.core.model.SkinModel
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SkinFilesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * TYPE_INT_ARGB starts all zero, so any pixel not set stays fully transparent. Every pixel
     * that is set has alpha 0xFF, with colour varying by x and y.
     */
    private fun png(name: String, width: Int, height: Int, slim: Boolean = false): Path {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until width) for (y in 0 until height) {
            // Columns 54–55 over rows 20–31 lie inside the arm area that a 4-pixel-wide arm fills
            // and a 3-pixel-wide arm leaves empty. Skipping them is what marks the skin as slim.
            val slimGap = slim && x in 54..55 && y in 20..31
            if (!slimGap) image.setRGB(x, y, 0xFF000000.toInt() or (x * 4 shl 8) or y)
        }
        return dir.resolve(name).also { ImageIO.write(image, "png", it.toFile()) }
    }

    @Test
    fun `skins and capes are checked by size and skins tell their arm style`() {
        assertEquals(SkinModel.STEVE, SkinFiles.detectModel(SkinFiles.validateSkin(png("classic.png", 64, 64))))
        assertEquals(SkinModel.ALEX, SkinFiles.detectModel(SkinFiles.validateSkin(png("slim.png", 64, 64, slim = true))))
        // A 64×32 image, the older single-layer layout, is accepted and comes out STEVE.
        assertEquals(SkinModel.STEVE, SkinFiles.detectModel(SkinFiles.validateSkin(png("legacy.png", 64, 32))))
        val wrongSize = assertFailsWith<IllegalArgumentException> { SkinFiles.validateSkin(png("big.png", 128, 128)) }
        // The message names the rejected size with a multiplication sign, not the letter x.
        assertTrue("128×128" in wrongSize.message!!)
        // A file with a .png name but text content is refused with IllegalArgumentException.
        val text = dir.resolve("notes.png").also { Files.writeString(it, "not an image") }
        assertFailsWith<IllegalArgumentException> { SkinFiles.validateSkin(text) }
        // A missing file surfaces as IOException instead, so an unreadable path is not reported as
        // a bad image.
        assertFailsWith<IOException> { SkinFiles.validateSkin(dir.resolve("missing.png")) }

        SkinFiles.validateCape(png("cape.png", 64, 32))
        // Capes are accepted at 64×32 and at double that, while a square image is refused.
        SkinFiles.validateCape(png("hd-cape.png", 128, 64))
        assertFailsWith<IllegalArgumentException> { SkinFiles.validateCape(png("square.png", 64, 64)) }
    }

    @Test
    fun `the library keeps each image once, newest first, and forgets removed ones`() {
        val library = SkinLibrary(dir.resolve("library"))
        assertEquals(emptyList(), library.list())
        val first = library.add(png("a.png", 64, 64), "First")
        // Adding the same image again under another name keeps a single entry, and the list below
        // shows the first name.
        library.add(dir.resolve("a.png"), "First again")
        val second = library.add(png("b.png", 64, 64, slim = true), "Second")
        // Newest first: "Second" was added last.
        assertEquals(listOf("Second", "First"), library.list().map { it.name })
        assertEquals(SkinModel.ALEX, second.model)
        assertFailsWith<IllegalArgumentException> { library.add(png("c.png", 32, 32), "Bad") }
        library.remove(first.id)
        assertEquals(listOf(second), library.list())
        // Removing drops the entry and also deletes the file that the entry points to.
        assertTrue(Files.notExists(Path.of(first.file)))
    }
}
