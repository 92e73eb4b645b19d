package svg

/** An SVG document, given by its text, for the app to draw. */
class SvgSource(val svg: String)
