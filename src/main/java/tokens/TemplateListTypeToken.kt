package tokens

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

/** The type of a list of brand templates, for reading one from JSON */
class TemplateListTypeToken : TypeToken<List<RestrictedTemplate>>()
