// Stand-in for Zendesk Guide's SectionItem (zendesk.support, not served): a help-centre section in
// a category.
package zendesk.support;

public class SectionItem implements HelpItem {
    private final Long id;
    private final Long categoryId;
    private final String name;

    public SectionItem(Long id, Long categoryId, String name) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
    }

    @Override
    public int getViewType() {
        return TYPE_SECTION;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getParentId() {
        return categoryId;
    }

    @Override
    public String getName() {
        return name;
    }
}
