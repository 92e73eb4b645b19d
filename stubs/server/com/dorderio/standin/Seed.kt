// Stand-in for the app's backend (part of StandInServer): the small catalogue it starts with
// (formats, templates, campaigns, stickers, backgrounds, stock media, shapes, places, config files).
package com.dorderio.standin

import com.google.gson.JsonObject
import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/** A sticker or stock-media item: an SVG path in a 100×100 box (or a picture) with its colours; a stock item sold one-off has its store price code. */
class CatalogueItem(
    val id: String,
    val name: String,
    val category: String,
    val keywords: List<String>,
    val kind: String,
    val path: String? = null,
    val colors: List<String> = emptyList(),
    val priceCode: String? = null
)

/** A place for the address suggestions. */
class Place(val id: String, val country: String, val state: String, val county: String, val city: String, val district: String, val street: String, val postalCode: String) {
    val label: String get() = listOf(street, district, city, state, postalCode, country).filter { it.isNotEmpty() }.joinToString(", ")
}

class Seed(private val backend: Backend) {
    private val state = backend.state

    fun seed() {
        val now = state.now()
        val shared = Company(1, "dorderio", "Dorderio", now).apply { color = "#3F51B5" }
        state.companies[shared.id] = shared
        seedFormats()
        seedTemplates()
        seedCampaigns()
        seedConfig()
        seedCatalogue()
    }

    private fun format(key: String, name: String, category: String, unit: String, width: Double, height: Double) =
        Format(state.nextId(), 1, key, name, category, unit, width, height).also { state.formats[it.id] = it }

    private fun seedFormats() {
        format("flyer_a4", "Flyer A4", "print", "mm", 210.0, 297.0)
        format("flyer_letter", "Flyer US Letter", "print", "in", 8.5, 11.0)
        format("poster_a3", "Poster A3", "print", "mm", 297.0, 420.0)
        format("business_card", "Business card", "print", "mm", 85.0, 55.0)
        format("instagram_post", "Instagram post", "social", "px", 1080.0, 1080.0)
        format("instagram_story", "Instagram story", "social", "px", 1080.0, 1920.0)
        format("facebook_cover", "Facebook cover", "social", "px", 820.0, 312.0)
        format("presentation", "Presentation", "digital", "px", 1920.0, 1080.0)
        // Only the print sizes (A4 and US Letter, see config/standard_sizes.json) are printed to order
        listOf("poster_a3", "business_card").forEach { formatByKey(it).printable = false }
    }

    private fun formatByKey(key: String) = state.formats.values.first { it.key == key }

    private fun text(text: String, x: Double, y: Double, width: Double, height: Double, size: Double, color: String, bold: Boolean = false, align: String = "center", placeholder: String? = null) =
        jsonObject("type" to "text", "text" to text, "x" to x, "y" to y, "width" to width, "height" to height, "font_size" to size, "color" to color, "bold" to bold, "align" to align, "font_family" to "DejaVu Sans", "placeholder" to placeholder)

    private fun rect(x: Double, y: Double, width: Double, height: Double, fill: String, radius: Double = 0.0) =
        jsonObject("type" to "rect", "x" to x, "y" to y, "width" to width, "height" to height, "fill" to fill, "radius" to radius)

    private fun ellipse(x: Double, y: Double, width: Double, height: Double, fill: String) =
        jsonObject("type" to "ellipse", "x" to x, "y" to y, "width" to width, "height" to height, "fill" to fill)

    private fun photo(x: Double, y: Double, width: Double, height: Double) =
        jsonObject("type" to "photo", "x" to x, "y" to y, "width" to width, "height" to height)

    private fun page(background: String, vararg elements: JsonObject) = jsonObject("background" to background, "elements" to elements.toList())

    private fun template(formatKey: String, name: String, keywords: List<String>, premium: Boolean, vararg pages: JsonObject): Template {
        val id = state.nextId()
        return Template(id, state.newEncodedId(), 1, name, formatByKey(formatKey).id).apply {
            isPremium = premium
            credits = if (premium) 1 else 0
            this.keywords += keywords
            this.pages += pages
            isTemplateSet = pages.size > 1
            photos = pages.sumOf { page -> page.arrOrNull("elements")?.count { it.asJsonObject.str("type") == "photo" } ?: 0 }
            createdAt = state.now()
            state.templates[id] = this
        }
    }

    private fun seedTemplates() {
        template("flyer_a4", "Summer Sale", listOf("sale", "summer", "shop"), false,
            page("#FFF3E0", rect(0.0, 0.0, 1.0, 0.35, "#FF9800"), text("SUMMER SALE", 0.05, 0.1, 0.9, 0.15, 0.08, "#FFFFFF", true),
                text("Up to 50% off", 0.1, 0.45, 0.8, 0.1, 0.05, "#E65100"), text("Your company", 0.1, 0.85, 0.8, 0.08, 0.035, "#5D4037", placeholder = "company_name")))
        template("flyer_a4", "Grand Opening", listOf("opening", "event", "shop"), true,
            page("#1A237E", ellipse(0.2, 0.08, 0.6, 0.42, "#FFD54F"), text("GRAND OPENING", 0.05, 0.55, 0.9, 0.1, 0.07, "#FFFFFF", true),
                text("Join us this Saturday", 0.1, 0.7, 0.8, 0.08, 0.04, "#C5CAE9"), text("Your company", 0.1, 0.88, 0.8, 0.06, 0.03, "#FFD54F", placeholder = "company_name")))
        template("flyer_letter", "Open House", listOf("real estate", "house", "open house"), false,
            page("#FFFFFF", photo(0.05, 0.05, 0.9, 0.45), text("OPEN HOUSE", 0.05, 0.55, 0.9, 0.1, 0.07, "#2E7D32", true),
                text("Sunday 1-4 pm", 0.1, 0.68, 0.8, 0.07, 0.04, "#424242"), text("Your phone", 0.1, 0.86, 0.8, 0.06, 0.03, "#424242", placeholder = "phone")))
        template("poster_a3", "Concert Night", listOf("music", "concert", "event"), true,
            page("#212121", rect(0.1, 0.1, 0.8, 0.5, "#E91E63", 0.1), text("CONCERT NIGHT", 0.05, 0.65, 0.9, 0.1, 0.07, "#FFFFFF", true),
                text("Live music from 8 pm", 0.1, 0.78, 0.8, 0.06, 0.035, "#F8BBD0")))
        template("business_card", "Classic Card", listOf("business", "card", "contact"), false,
            page("#FFFFFF", rect(0.0, 0.0, 0.06, 1.0, "#00796B"), text("Your name", 0.12, 0.2, 0.8, 0.2, 0.12, "#212121", true, "left", "full_name"),
                text("Your occupation", 0.12, 0.45, 0.8, 0.15, 0.08, "#616161", align = "left", placeholder = "occupation"),
                text("you@example.org", 0.12, 0.7, 0.8, 0.15, 0.08, "#00796B", align = "left", placeholder = "email")),
            page("#00796B", text("Your company", 0.1, 0.4, 0.8, 0.2, 0.12, "#FFFFFF", true, placeholder = "company_name")))
        template("instagram_post", "Quote of the Day", listOf("quote", "social", "motivation"), false,
            page("#ECEFF1", text("\u201CDesign is intelligence made visible.\u201D", 0.1, 0.35, 0.8, 0.3, 0.06, "#263238", true)))
        template("instagram_post", "Photo Collage", listOf("photo", "collage", "social"), false,
            page("#FFFFFF", photo(0.02, 0.02, 0.47, 0.47), photo(0.51, 0.02, 0.47, 0.47), photo(0.02, 0.51, 0.96, 0.47)))
        template("instagram_story", "Story Announcement", listOf("story", "announcement", "social"), true,
            page("#6A1B9A", text("NEW", 0.1, 0.3, 0.8, 0.15, 0.1, "#FFFFFF", true), text("Something is coming", 0.1, 0.5, 0.8, 0.1, 0.04, "#E1BEE7")))
        template("facebook_cover", "Cover Banner", listOf("cover", "banner", "social"), false,
            page("#0277BD", text("Welcome to our page", 0.05, 0.35, 0.9, 0.3, 0.18, "#FFFFFF", true)))
        template("presentation", "Pitch Deck", listOf("presentation", "pitch", "business"), true,
            page("#FFFFFF", text("Our pitch", 0.1, 0.35, 0.8, 0.2, 0.12, "#37474F", true)),
            page("#FFFFFF", text("The problem", 0.1, 0.1, 0.8, 0.15, 0.09, "#37474F", true, "left"), rect(0.1, 0.3, 0.8, 0.55, "#CFD8DC")),
            page("#37474F", text("Thank you", 0.1, 0.4, 0.8, 0.2, 0.12, "#FFFFFF", true)))
        // Designs made from these templates may not add pages (a template's own restriction)
        state.templates.values.filter { it.isTemplateSet }.forEach { it.restrictions.addProperty("function_add_page", false) }
    }

    private fun seedCampaigns() {
        fun campaign(name: String, color: String, formatKeys: List<String>, keywords: List<String>) {
            val campaign = Campaign(state.nextId(), 1, name).apply { this.color = color }
            campaign.formatIds += formatKeys.map { formatByKey(it).id }
            campaign.templateIds += state.templates.values.filter { template -> template.keywords.any { it in keywords } }.map { it.id }
            campaign.templateIds.forEach { state.templates[it]?.campaignId = campaign.id }
            state.campaigns[campaign.id] = campaign
        }
        campaign("Sales", "#FF9800", listOf("flyer_a4", "instagram_post"), listOf("sale", "shop"))
        campaign("Events", "#E91E63", listOf("poster_a3", "flyer_a4", "instagram_story"), listOf("event", "concert", "music"))
        campaign("Business", "#00796B", listOf("business_card", "presentation"), listOf("business"))
    }

    private fun seedConfig() {
        state.staticFiles["config/updates_android.json"] = jsonObject(
            "global" to jsonObject("min_sdk" to 21, "excluded_devices" to emptyList<String>(), "excluded_device_regex" to ""),
            "dorderioFlyr" to jsonObject("force_before" to 0, "recommend_before" to 0, "inform_before" to 0, "min_sdk" to 21, "excluded_devices" to emptyList<String>())
        ).toString()
        state.staticFiles["config/languages.json"] = jsonArray(listOf("en", "de", "es", "fr", "it", "nl", "pt")).toString()
        // The remote configuration (the app's ConfigRepository): settings the server changes without an app update
        state.staticFiles["config/config_android.json"] = jsonObject(
            "auth" to jsonObject("dorderioFlyr" to jsonObject("auto_enter" to false), "email_blacklist" to listOf("disposable.example")),
            "animation" to jsonObject("default_in_out_duration_ms" to 1000, "default_page_duration_ms" to 3000),
            "print" to jsonObject("google_pay_enabled" to false),
            // The access key id the app sends with its signed uploads (FileUploadKt reads it from here)
            "s3_key" to "STANDINUPLOADKEY",
            "templates" to jsonObject("business_workspaces_interval" to 2, "redirect_automation_to_editor" to false)
        ).toString()
        // Standard paper sizes by group, size limits by unit and the print sizes (the app's StandardSizesParser)
        fun paper(format: String, name: String, width: Double, height: Double, unit: String) =
            jsonObject("format" to format, "name" to name, "width" to width, "height" to height, "unit" to unit, "in_custom" to true)
        fun limits(min: Double, max: Double) = jsonObject("min_width" to min, "max_width" to max, "min_height" to min, "max_height" to max)
        state.staticFiles["config/standard_sizes.json"] = jsonObject(
            "standard_sizes" to jsonObject(
                "iso" to listOf(paper("a3", "A3", 297.0, 420.0, "mm"), paper("a4", "A4", 210.0, 297.0, "mm"), paper("a5", "A5", 148.0, 210.0, "mm")),
                "us" to listOf(paper("letter", "Letter", 8.5, 11.0, "in"), paper("legal", "Legal", 8.5, 14.0, "in"), paper("tabloid", "Tabloid", 11.0, 17.0, "in"))
            ),
            "limits" to jsonObject("px" to limits(16.0, 8000.0), "mm" to limits(10.0, 1200.0), "cm" to limits(1.0, 120.0), "in" to limits(0.5, 48.0)),
            "print_sizes" to listOf(jsonObject("unit" to "mm", "width" to 210.0, "height" to 297.0), jsonObject("unit" to "in", "width" to 8.5, "height" to 11.0)),
            "max_number_of_grid_photos" to 9
        ).toString()
        // Prices (USD and EUR) by product key, as the payment screens list them
        state.prices["month"] = mapOf("USD" to 9.99, "EUR" to 9.99)
        state.prices["year"] = mapOf("USD" to 79.99, "EUR" to 79.99)
        state.prices["credits.1"] = mapOf("USD" to 5.0, "EUR" to 5.0)
        state.prices["credits.2"] = mapOf("USD" to 8.0, "EUR" to 8.0)
        state.prices["credits.3"] = mapOf("USD" to 20.0, "EUR" to 20.0)
        state.prices["credits.3.offer"] = mapOf("USD" to 8.0, "EUR" to 8.0)
        state.prices["tier_1"] = mapOf("USD" to 4.99, "EUR" to 4.99) // the price tier of the stock sold one-off
        state.discountCodes["WELCOME"] = jsonObject("token" to "", "name" to "Welcome", "description" to "Your first month free", "free_months" to 1)
        state.industries += listOf("Real estate", "Restaurant", "Retail", "Education", "Health", "Events", "Non-profit", "Technology")
    }

    private fun seedCatalogue() {
        val catalogue = backend.catalogue
        val star = "M50 5 L61 38 L95 38 L67 58 L78 92 L50 72 L22 92 L33 58 L5 38 L39 38 Z"
        val heart = "M50 90 C20 70 5 50 5 30 C5 15 17 5 30 5 C40 5 47 11 50 18 C53 11 60 5 70 5 C83 5 95 15 95 30 C95 50 80 70 50 90 Z"
        val circle = "M50 5 C75 5 95 25 95 50 C95 75 75 95 50 95 C25 95 5 75 5 50 C5 25 25 5 50 5 Z"
        val square = "M10 10 L90 10 L90 90 L10 90 Z"
        val triangle = "M50 8 L94 90 L6 90 Z"
        val arrow = "M5 40 L60 40 L60 20 L95 50 L60 80 L60 60 L5 60 Z"
        val hexagon = "M27 8 L73 8 L96 50 L73 92 L27 92 L4 50 Z"
        val speech = "M10 10 L90 10 L90 65 L45 65 L25 90 L28 65 L10 65 Z"
        val shapes = listOf("star" to star, "heart" to heart, "circle" to circle, "square" to square, "triangle" to triangle, "arrow" to arrow, "hexagon" to hexagon, "speech bubble" to speech)
        val palette = listOf("#F44336", "#E91E63", "#3F51B5", "#009688", "#FF9800", "#795548", "#607D8B", "#8BC34A")
        shapes.forEachIndexed { index, (name, path) ->
            val category = if (name in setOf("star", "heart", "arrow", "speech bubble")) "symbols" else "shapes"
            catalogue.stickers += CatalogueItem("st${index + 1}", name.replaceFirstChar { it.uppercase() }, category, listOf(name, category), "sticker", path, listOf(palette[index]))
        }
        catalogue.shapeCategories["basic"] = shapes.filter { it.first in setOf("circle", "square", "triangle", "hexagon") }.map { it.second }
        catalogue.shapeCategories["symbols"] = shapes.filter { it.first in setOf("star", "heart", "arrow", "speech bubble") }.map { it.second }
        listOf(
            Triple("Sunset", "nature", listOf("#FF7043", "#7E57C2")), Triple("Ocean", "nature", listOf("#0288D1", "#26C6DA")),
            Triple("Forest", "nature", listOf("#2E7D32", "#A5D6A7")), Triple("Paper", "texture", listOf("#FAFAFA", "#E0E0E0")),
            Triple("Night", "dark", listOf("#0D47A1", "#000000")), Triple("Candy", "colorful", listOf("#F06292", "#FFF176"))
        ).forEachIndexed { index, (name, category, colors) ->
            catalogue.backgrounds += CatalogueItem("bg${index + 1}", name, category, listOf(name.lowercase(), category), "background", colors = colors)
        }
        listOf(
            Triple("Mountain lake at dawn", "Image", listOf("#90CAF9", "#1565C0")), Triple("Autumn leaves", "Image", listOf("#FFB74D", "#BF360C")),
            Triple("City lights at night", "Image", listOf("#311B92", "#FFD740")), Triple("Green meadow", "Image", listOf("#C5E1A5", "#33691E")),
            Triple("Coffee on a table", "Image", listOf("#D7CCC8", "#4E342E")), Triple("Beach and sea", "Image", listOf("#FFF59D", "#00ACC1")),
            Triple("Abstract waves", "Illustration", listOf("#CE93D8", "#4A148C")), Triple("Geometric pattern", "Illustration", listOf("#80CBC4", "#004D40"))
        ).forEachIndexed { index, (name, type, colors) ->
            catalogue.stock += CatalogueItem("mk${index + 1}", name, type, name.lowercase().split(' ') + type.lowercase(), type, colors = colors, priceCode = "tier_1".takeIf { index % 2 == 1 }) // every other one sold one-off
        }
        shapes.forEachIndexed { index, (name, path) ->
            catalogue.stock += CatalogueItem("mv${index + 1}", "$name vector", "Vector", listOf(name, "vector", "shape", "icon", "logo"), "Vector", path, listOf(palette[index]))
        }
        catalogue.places += listOf(
            Place("pl1", "USA", "NY", "New York", "New York", "Manhattan", "5th Avenue", "10001"),
            Place("pl2", "USA", "CA", "San Francisco", "San Francisco", "Mission", "Valencia Street", "94110"),
            Place("pl3", "GBR", "England", "Greater London", "London", "Westminster", "Baker Street", "NW1 6XE"),
            Place("pl4", "DEU", "Berlin", "Berlin", "Berlin", "Mitte", "Unter den Linden", "10117"),
            Place("pl5", "FRA", "Ile-de-France", "Paris", "Paris", "Le Marais", "Rue de Rivoli", "75004"),
            Place("pl6", "NLD", "Noord-Holland", "Amsterdam", "Amsterdam", "Centrum", "Damrak", "1012"),
            Place("pl7", "ESP", "Madrid", "Madrid", "Madrid", "Centro", "Gran Via", "28013"),
            Place("pl8", "AUS", "NSW", "Sydney", "Sydney", "The Rocks", "George Street", "2000")
        )
    }
}

/** Stickers, backgrounds, stock media, shapes and places the seed puts in; their pictures are drawn on request. */
class Catalogue {
    val stickers = ArrayList<CatalogueItem>()
    val backgrounds = ArrayList<CatalogueItem>()
    val stock = ArrayList<CatalogueItem>()
    val shapeCategories = LinkedHashMap<String, List<String>>()
    val places = ArrayList<Place>()

    fun item(id: String): CatalogueItem? = (stickers + backgrounds + stock).firstOrNull { it.id == id }

    /** The SVG of a path item. */
    fun svg(item: CatalogueItem): String =
        "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100' viewBox='0 0 100 100'><path fill='${item.colors.firstOrNull() ?: "#404E62"}' d='${item.path}'/></svg>"

    /** A picture of the item: the path filled, or a two-colour gradient for photos and backgrounds. */
    fun picture(item: CatalogueItem, width: Int, height: Int): BufferedImage {
        val image = BufferedImage(width, height, if (item.path != null) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        if (item.path != null) {
            g.color = Renderer.parseColor(item.colors.firstOrNull(), Color.DARK_GRAY)
            g.fill(Renderer.svgPath(item.path).createTransformedShape(java.awt.geom.AffineTransform.getScaleInstance(width / 100.0, height / 100.0)))
        } else {
            val from = Renderer.parseColor(item.colors.getOrNull(0), Color.WHITE)
            val to = Renderer.parseColor(item.colors.getOrNull(1), Color.GRAY)
            g.paint = GradientPaint(0f, 0f, from, width.toFloat(), height.toFloat(), to)
            g.fillRect(0, 0, width, height)
            // A few circles so pictures differ from plain gradients
            g.color = Color(255, 255, 255, 60)
            val seed = item.id.hashCode()
            for (i in 0 until 4) {
                val size = (minOf(width, height) * (0.15 + ((seed shr i) and 3) * 0.08)).toInt()
                g.fillOval(((seed * (i + 3)) and 0x7fffffff) % maxOf(1, width - size), ((seed * (i + 7)) and 0x7fffffff) % maxOf(1, height - size), size, size)
            }
        }
        g.dispose()
        return image
    }
}
