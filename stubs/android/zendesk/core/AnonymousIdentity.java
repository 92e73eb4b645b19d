// Stand-in for Zendesk Core's AnonymousIdentity (zendesk.core, not served): a user without name or
// e-mail.
package zendesk.core;

public class AnonymousIdentity implements Identity {
    public AnonymousIdentity() {
    }
}
