package zendesk.support.guide;

import f2.d_2;

import java.util.List;

import zendesk.support.HelpCenterSettings;
import zendesk.support.SearchArticle;

/**
 * Both operations return void; results reach the caller only through callback.
 */
public interface HelpCenterMvp$Model {
    void getSettings(d_2<HelpCenterSettings> callback);

    void search(List<Long> categoryIds, List<Long> sectionIds, String query, String[] labelNames, d_2<List<SearchArticle>> callback);
}
