// Stand-in for Zendesk's callback type com.zendesk.service.ZendeskCallback (Zendesk is not served):
// receives either the result of a help-centre request or the reason it failed. (The library's
// onError takes an ErrorResponse; nothing here calls or implements it.)
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(String reason);
}
