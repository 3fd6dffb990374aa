/*
 * Provides a fixed set of vector icons, each built once when the AdIcons object is first
 * initialized by passing SVG path strings to the private icon function. All icons share a 24 by 24
 * viewport, so path coordinates map one to one onto the default 24dp size. Outline icons stroke
 * every path string separately, and filled variants paint the same shapes solid. The paint is
 * always black, so any other color has to come from how a caller draws the vector.
 */
package com.talsanix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object AdIcons {
    val home = icon("home", arrayOf("M4 10.5 12 4l8 6.5V20h-5.5v-5.5h-5V20H4Z"))
    val play = icon("play", arrayOf("M8 5.5v13l10-6.5Z"))
    /**
     * Same closed triangle as play, but with filled set the shape is painted rather than stroked,
     * so the two icons differ only in paint.
     */
    val playFilled = icon("playFilled", arrayOf("M8 5.5v13l10-6.5Z"), filled = true)
    val modpacks = icon("modpacks", arrayOf("M4 8 12 4l8 4-8 4Z", "M4 12l8 4 8-4", "M4 16l8 4 8-4"))
    /**
     * Same path data as cube, yet each property builds its own separate ImageVector.
     */
    val mods = icon("mods", arrayOf("M4 7.5 12 4l8 3.5v9L12 20l-8-3.5Z", "M4 7.5 12 11l8-3.5", "M12 11v9"))
    val resourcePacks = icon("resourcepacks", arrayOf("M4 4h7v7H4Z", "M13 4h7v7h-7Z", "M4 13h7v7H4Z", "M13 13h7v7h-7Z"))
    /**
     * The first path is a full circle made of two half arcs. From (12, 7.5) an arc of radius 4.5
     * runs 9 units down to (12, 16.5), and a second arc returns, giving a circle centered at (12,
     * 12). The eight short strokes sit outside that radius.
     */
    val shaders = icon(
        "shaders",
        arrayOf(
            "M12 7.5a4.5 4.5 0 1 1 0 9 4.5 4.5 0 0 1 0-9Z",
            "M12 2.5v2",
            "M12 19.5v2",
            "M2.5 12h2",
            "M19.5 12h2",
            "M5.3 5.3l1.4 1.4",
            "M17.3 17.3l1.4 1.4",
            "M5.3 18.7l1.4-1.4",
            "M17.3 6.7l1.4-1.4",
        ),
    )
    val worlds = icon("worlds", arrayOf("M3 18 8.5 10l3.5 5 2.5-3 6.5 6Z", "M3 18h18", "M16.5 5.5a1.8 1.8 0 1 1 0 3.6 1.8 1.8 0 0 1 0-3.6Z"))
    val skins = icon("skins", arrayOf("M9 3.5h6v5H9Z", "M7 9.5h10v7H7Z", "M9 16.5v4", "M15 16.5v4", "M7 9.5 4.5 15", "M17 9.5l2.5 5.5"))
    val globe = icon("globe", arrayOf("M12 3.5a8.5 8.5 0 1 1 0 17 8.5 8.5 0 0 1 0-17Z", "M3.5 12h17", "M12 3.5c2.4 2.3 3.6 5.1 3.6 8.5s-1.2 6.2-3.6 8.5c-2.4-2.3-3.6-5.1-3.6-8.5s1.2-6.2 3.6-8.5Z"))
    /**
     * A segment only 0.01 long, like h.01 here, draws as a dot, because the round caps at width
     * 1.7 make it roughly 1.7 units across.
     */
    val servers = icon("servers", arrayOf("M4 4.5h16v6H4Z", "M4 13.5h16v6H4Z", "M7.5 7.5h.01", "M7.5 16.5h.01", "M11 7.5h6", "M11 16.5h6"))
    val gallery = icon("gallery", arrayOf("M3.5 5h17v14h-17Z", "M3.5 16 9 11l4 4 2.5-2 5 4", "M15.5 8.5h.01"))
    /**
     * The arc from (4, 16) to (20, 16) with radius 8 is exactly a half circle centered at (12,
     * 16), and the needle starts from that center.
     */
    val performance = icon("performance", arrayOf("M4 16a8 8 0 1 1 16 0", "M12 16l4-5", "M4 19.5h16"))
    val settings = icon("settings", arrayOf("M12 9a3 3 0 1 1 0 6 3 3 0 0 1 0-6Z", "M12 2.8v3", "M12 18.2v3", "M2.8 12h3", "M18.2 12h3", "M5.5 5.5l2.1 2.1", "M16.4 16.4l2.1 2.1", "M5.5 18.5l2.1-2.1", "M16.4 7.6l2.1-2.1"))
    val bell = icon("bell", arrayOf("M6 16.5V11a6 6 0 0 1 12 0v5.5l1.5 2h-15Z", "M10 20.5h4"))
    val chevronLeft = icon("chevronLeft", arrayOf("M14.5 6 8.5 12l6 6"))
    val chevronRight = icon("chevronRight", arrayOf("M9.5 6l6 6-6 6"))
    val chevronDown = icon("chevronDown", arrayOf("M6 9.5l6 6 6-6"))
    val plus = icon("plus", arrayOf("M12 5v14", "M5 12h14"))
    val search = icon("search", arrayOf("M10.5 4a6.5 6.5 0 1 1 0 13 6.5 6.5 0 0 1 0-13Z", "M15.5 15.5 20 20"))
    val folder = icon("folder", arrayOf("M3.5 6.5h6l2 2h9v10h-17Z"))
    /**
     * recycleBin points at this same ImageVector instance rather than building a copy.
     */
    val trash = icon("trash", arrayOf("M5 7h14", "M9.5 7V4.5h5V7", "M6.5 7l1 13h9l1-13", "M10 11v5", "M14 11v5"))
    val close = icon("close", arrayOf("M6 6l12 12", "M18 6 6 18"))
    val minimize = icon("minimize", arrayOf("M6 12h12"))
    val maximize = icon("maximize", arrayOf("M6.5 6.5h11v11h-11Z"))
    val restore = icon("restore", arrayOf("M5.5 9.5h9v9h-9Z", "M9.5 9.5V5.5h9v9h-4"))
    val check = icon("check", arrayOf("M5 12.5l4.5 4.5L19 7.5"))
    val refresh = icon("refresh", arrayOf("M19 12a7 7 0 1 1-2.1-5", "M19 4.5V9h-4.5"))
    val download = icon("download", arrayOf("M12 4v11", "M7.5 10.5 12 15l4.5-4.5", "M5 19.5h14"))
    val upload = icon("upload", arrayOf("M12 20V9", "M7.5 13.5 12 9l4.5 4.5", "M5 4.5h14"))
    val star = icon("star", arrayOf("M12 4l2.5 5.2 5.5.6-4.1 3.8 1.2 5.4L12 16.3 6.9 19l1.2-5.4L4 9.8l5.5-.6Z"))
    /**
     * Filled twin of star, built from the identical path string.
     */
    val starFilled = icon("starFilled", arrayOf("M12 4l2.5 5.2 5.5.6-4.1 3.8 1.2 5.4L12 16.3 6.9 19l1.2-5.4L4 9.8l5.5-.6Z"), filled = true)
    val copy = icon("copy", arrayOf("M8.5 8.5h11v11h-11Z", "M15.5 8.5V4.5h-11v11h4"))
    val edit = icon("edit", arrayOf("M4.5 19.5l1-4L15.5 5.5l3 3-10 10Z", "M13.5 7.5l3 3"))
    val backup = icon("backup", arrayOf("M4 5h16v4H4Z", "M5.5 9v10h13V9", "M10 13h4"))
    val info = icon("info", arrayOf("M12 3.5a8.5 8.5 0 1 1 0 17 8.5 8.5 0 0 1 0-17Z", "M12 11v5", "M12 7.8h.01"))
    val warning = icon("warning", arrayOf("M12 4 21 19.5H3Z", "M12 10v4", "M12 17h.01"))
    val external = icon("external", arrayOf("M13.5 4.5h6v6", "M19.5 4.5 11 13", "M17 14v5.5H4.5V7H10"))
    val user = icon("user", arrayOf("M12 4a4 4 0 1 1 0 8 4 4 0 0 1 0-8Z", "M4.5 20a7.5 7.5 0 0 1 15 0"))
    val clock = icon("clock", arrayOf("M12 3.5a8.5 8.5 0 1 1 0 17 8.5 8.5 0 0 1 0-17Z", "M12 7.5V12l3 2"))
    val memory = icon("memory", arrayOf("M6 6.5h12v11H6Z", "M9.5 10h5v4h-5Z", "M9 4v2.5", "M15 4v2.5", "M9 17.5V20", "M15 17.5V20", "M3.5 10H6", "M3.5 14H6", "M18 10h2.5", "M18 14h2.5"))
    val cube = icon("cube", arrayOf("M4 7.5 12 4l8 3.5v9L12 20l-8-3.5Z", "M4 7.5 12 11l8-3.5", "M12 11v9"))
    val toggle = icon("toggle", arrayOf("M7.5 7h9a5 5 0 0 1 0 10h-9a5 5 0 0 1 0-10Z", "M16.5 9.5a2.5 2.5 0 1 1 0 5 2.5 2.5 0 0 1 0-5Z"))
    val sidebar = icon("sidebar", arrayOf("M4 5h16v14H4Z", "M9.5 5v14"))
    val link = icon("link", arrayOf("M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1", "M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1"))
    val export = icon("export", arrayOf("M12 15V4", "M7.5 8.5 12 4l4.5 4.5", "M5 13v6.5h14V13"))
    val duplicate = icon("duplicate", arrayOf("M8.5 8.5h11v11h-11Z", "M15.5 8.5V4.5h-11v11h4", "M14 11.5v5", "M11.5 14h5"))
    val activity = icon("activity", arrayOf("M3.5 12h4l2.5-6 4 12 2.5-6h4"))
    /** The trash can, under the name the remove-to-Recycle-Bin actions use. */
    val recycleBin = trash

    // Builds a 24dp icon from SVG path data, either filled or drawn as a rounded black stroke.
    private fun icon(name: String, paths: Array<String>, filled: Boolean = false): ImageVector {
        // Because viewport and default size are both 24, one path unit equals 1dp at the default
        // size. Drawn at 48dp, everything scales by two, including the 1.7 stroke width.
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Each string becomes its own path with identical paint, so open segments like a chevron
        // stay separate strokes instead of joining the previous shape. Parsing by addPathNodes
        // runs here, during object initialization.
        paths.forEach { data ->
            builder.addPath(
                pathData = addPathNodes(data),
                fill = if (filled) SolidColor(Color.Black) else null,
                stroke = if (filled) null else SolidColor(Color.Black),
                strokeLineWidth = 1.7f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // The result is kept in the calling val, so each icon is built only once.
        return builder.build()
    }
}
