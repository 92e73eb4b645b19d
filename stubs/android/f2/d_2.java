// Stand-in for Zendesk's callback type under the shrunk app's name f2.d_2 (Zendesk is not served):
// receives either the result of a help-centre request or the reason it failed.
package f2;

public abstract class d_2<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(String reason);
}
