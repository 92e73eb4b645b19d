// Stand-in for Zendesk Guide's HelpItem (zendesk.support, not served): one row of the help centre's
// category, section and article list.
package zendesk.support;

public interface HelpItem {
    int TYPE_CATEGORY = 1;
    int TYPE_SECTION = 2;
    int TYPE_ARTICLE = 3;

    int getViewType();

    Long getId();

    Long getParentId();

    String getName();
}
