package shared

import com.dorderio.app.model.Company
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * The signed-in user's companies in memory, as the companies list last stored them
 * (`com.dorderio.app.utilities.storeCompanies`): the list as the server sent it and the companies
 * by id. Empty until the stored list is first read, and again after sign-out.
 */
object CompanyCache {
    /** The companies list as the server sent it, one JSON object per company. */
    @Volatile
    var companiesJson: JSONArray = JSONArray()

    /** The companies of [companiesJson] by id. */
    val companyMap: MutableMap<Long, Company> = ConcurrentHashMap()
}
