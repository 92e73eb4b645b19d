// Stand-in for Zendesk Guide's SearchArticle (zendesk.support, not served): an article found by a
// help-centre search, with the section and category it sits in.
package zendesk.support;

public class SearchArticle {
    private final ArticleItem article;
    private final SectionItem section;
    private final String categoryName;

    public SearchArticle(ArticleItem article, SectionItem section, String categoryName) {
        this.article = article;
        this.section = section;
        this.categoryName = categoryName;
    }

    public ArticleItem getArticle() {
        return article;
    }

    public SectionItem getSection() {
        return section;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
