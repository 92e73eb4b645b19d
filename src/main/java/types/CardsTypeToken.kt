package types

import com.dorderio.app.model.SavedCard
import com.google.gson.reflect.TypeToken

/** The type of a list of the user's saved cards ([SavedCard]), for reading one from JSON */
class CardsTypeToken : TypeToken<List<SavedCard>>()
