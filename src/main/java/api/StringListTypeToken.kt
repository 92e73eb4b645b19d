package api

import com.google.gson.reflect.TypeToken

/** The type of a list of texts (any collection of them, written as a JSON array), for Gson. */
class StringListTypeToken : TypeToken<Collection<String>>()
