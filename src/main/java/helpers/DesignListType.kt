package helpers

import com.dorderio.app.model.Design
import com.google.gson.reflect.TypeToken

/** Subclassing keeps List<Design> at runtime for Gson despite erasure. */
class DesignListType : TypeToken<List<Design>>()
