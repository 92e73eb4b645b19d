// Stand-in for Zendesk Guide's ArticleItem (zendesk.support, not served): a help-centre article in a
// section.
package zendesk.support;

public class ArticleItem implements HelpItem {
    private final Long id;
    private final Long sectionId;
    private final String name;

    public ArticleItem(Long id, Long sectionId, String name) {
        this.id = id;
        this.sectionId = sectionId;
        this.name = name;
    }

    @Override
    public int getViewType() {
        return TYPE_ARTICLE;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getParentId() {
        return sectionId;
    }

    @Override
    public String getName() {
        return name;
    }
}
