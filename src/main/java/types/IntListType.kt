package types

import com.google.gson.reflect.TypeToken

/** The type of a list of whole numbers (colours …), for storing one as JSON */
class IntListType : TypeToken<List<Int>>()
