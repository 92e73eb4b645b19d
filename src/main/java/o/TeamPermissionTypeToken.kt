package o

import com.dorderio.app.model.TeamPermission
import com.google.gson.reflect.TypeToken

/** Subclassing keeps the TeamPermission type argument at runtime for Gson deserialization. */
class TeamPermissionTypeToken : TypeToken<TeamPermission?>()
