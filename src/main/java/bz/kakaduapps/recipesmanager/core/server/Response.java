/*
 * Holds the outcome of a server call: a copy of the request's type, URL and sent entity, plus the
 * answer, status and code, which are set after creation. The constructor is private and both
 * factories are package-private, so only code in core.server creates instances. Callers such as
 * SyncIntentService read getAnswer and check its class before casting it.
 */
package bz.kakaduapps.recipesmanager.core.server;

import bz.kakaduapps.recipesmanager.core.entity.Entity;
import bz.kakaduapps.recipesmanager.core.entity.response.BaseResponseEntity;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestStatus;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;

public class Response {

    private final RequestType type;
    private final String url;
    private final Entity sendEntity;

    private BaseResponseEntity answer;
    private RequestStatus status;
    private int codeAnswer;

    private Response(RequestType type, Entity sendEntity, String url) {
        this.type = type;
        this.sendEntity = sendEntity;
        this.url = url;
    }

    static Response createRequest(RequestType type, Entity sendEntity, String url) {
        return new Response(type, sendEntity, url);
    }

    /**
     * Copies only the type, the sent entity and the URL. The token, answer type, status and code
     * of the Request are not carried over.
     */
    static Response createRequest(Request request) {
        return new Response(request.getType(), request.getSendEntity(), request.getUrl());
    }

    public RequestType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public BaseResponseEntity getAnswer() {
        return answer;
    }

    public void setAnswer(BaseResponseEntity answer) {
        this.answer = answer;
    }

    public RequestStatus getStatus() {
        return status;
    }

    public void setStatus(RequestStatus status) {
        this.status = status;
    }

    public int getCodeAnswer() {
        return codeAnswer;
    }

    public void setCodeAnswer(int codeAnswer) {
        this.codeAnswer = codeAnswer;
    }

    public Entity getSendEntity() {
        return sendEntity;
    }
}
