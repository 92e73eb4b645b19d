// Stand-in for Zendesk Core's Identity (zendesk.core, not served): who the help-centre user is.
package zendesk.core;

public interface Identity {
}
