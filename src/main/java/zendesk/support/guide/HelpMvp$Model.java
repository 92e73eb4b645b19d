/*
 * Declares two article-loading operations, each handing its list to a ZendeskCallback instead of
 * returning it.
 */
package zendesk.support.guide;

import com.zendesk.service.ZendeskCallback;

import java.util.List;

import zendesk.support.ArticleItem;
import zendesk.support.HelpItem;
import zendesk.support.SectionItem;

public interface HelpMvp$Model {
    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] labelNames, ZendeskCallback<List<HelpItem>> callback);

    /**
     * Takes a single SectionItem and yields ArticleItem entries, not HelpItem entries.
     */
    void getArticlesForSection(SectionItem sectionItem, String[] labelNames, ZendeskCallback<List<ArticleItem>> callback);
}
