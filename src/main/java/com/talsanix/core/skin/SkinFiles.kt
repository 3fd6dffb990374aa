/*
 * Checks that a file is a PNG by its header, decodes it, and then checks its size as a skin or a
 * cape. It can also guess a skin's arm model from transparent pixels. validateSkin and
 * validateCape both go through read, so a non-PNG file is rejected before any size check.
 * detectModel takes an image that is already decoded, so callers validate a file first and pass
 * the returned image in.
 */
package com.talsanix.core.skin

import com.talsanix.core.model.SkinModel
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/** Checks skin and cape images and tells a skin's arm style. */
object SkinFiles {

    /** A readable 64×64 (or legacy 64×32) PNG; else IllegalArgumentException with a message for the user. */
    fun validateSkin(file: Path): BufferedImage {
        val image = read(file)
        // Only the width and height are checked. For example, 64×32 and 64×64 pass, but 128×128
        // fails.
        require(image.width == 64 && (image.height == 64 || image.height == 32)) {
            "A skin must be a 64×64 PNG (or an old 64×32 one); this image is ${image.width}×${image.height}."
        }
        return image
    }

    /** A cape texture: a multiple of 64 wide, half as tall. */
    fun validateCape(file: Path): BufferedImage {
        val image = read(file)
        // For example, 64×32 and 128×64 pass, but 96×48 fails because 96 is not a multiple of 64.
        require(image.width >= 64 && image.width % 64 == 0 && image.height * 2 == image.width) {
            "A cape must be a 64×32 PNG (or a larger one of the same shape); this image is ${image.width}×${image.height}."
        }
        return image
    }

    /** ALEX when the slot of the classic arm's fourth column (x 54–55, y 20–31) is fully transparent. */
    fun detectModel(image: BufferedImage): SkinModel {
        // A 64×32 image or one without an alpha channel can't have the transparent column, so it
        // counts as STEVE.
        if (image.height < 64 || !image.colorModel.hasAlpha()) return SkinModel.STEVE
        // Shifting the ARGB value right by 24 leaves only the alpha byte. For example, 0x00FFFFFF
        // gives 0, which counts as transparent.
        val empty = (54..55).all { x -> (20..31).all { y -> image.getRGB(x, y) ushr 24 == 0 } }
        return if (empty) SkinModel.ALEX else SkinModel.STEVE
    }

    /** Read errors are IOExceptions; a file that isn't a PNG image is an IllegalArgumentException. */
    private fun read(file: Path): BufferedImage {
        // Only the first header-length bytes are read. A shorter file gives fewer bytes, so the
        // comparison below fails.
        val head = Files.newInputStream(file).use { it.readNBytes(PNG.size) }
        require(head.contentEquals(PNG)) { "That file isn't a PNG image." }
        // ImageIO.read gives null when no reader accepts the data, and that is reported with the
        // same message as a bad header.
        return ImageIO.read(file.toFile()) ?: throw IllegalArgumentException("That file isn't a PNG image.")
    }

    /**
     * The fixed header that read compares against the file's first bytes.
     */
    private val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
}
