package zendesk.support.guide;

import f2.d_2;

import java.util.List;

import zendesk.support.ArticleItem;
import zendesk.support.HelpItem;
import zendesk.support.SectionItem;

public interface HelpMvp$Model {
    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] labelNames, d_2<List<HelpItem>> callback);

    /**
     * Narrower than getArticles: one section item instead of category and section id lists.
     */
    void getArticlesForSection(SectionItem sectionItem, String[] labelNames, d_2<List<ArticleItem>> callback);
}
