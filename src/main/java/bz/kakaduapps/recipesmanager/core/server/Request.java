/*
 * Describes one outgoing server call: the method type, the type its answer is expected as, the
 * endpoint URL, an optional entity to send and the user token. Those five fields are fixed at
 * construction. Status and codeAnswer start as null and 0 and have setters for recording the
 * result later. SyncIntentService builds these objects and passes them to
 * HttpSenderV2.sendRequest, which returns a Response.
 */
package bz.kakaduapps.recipesmanager.core.server;

import bz.kakaduapps.recipesmanager.core.entity.Entity;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestStatus;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;

import java.lang.reflect.Type;

public class Request {


    /**
     * Endpoint constants used as the url argument. The photo endpoints further down get query
     * strings appended by callers: pdel takes uname and rid, and pgetthumbs takes rid.
     */
    public static final String REQUEST_REGISTRATION = "https://backend.example/register";
    public static final String REQUEST_PASSWORD_RESET = "https://backend.example/password-reset";
    public static final String REQUEST_LOGIN = "https://backend.example/login";
    public static final String REQUEST_LOGOUT = "https://backend.example/logout";
    public static final String REQUEST_CHECK_UPDATE = "https://backend.example/checkforupdates";

    public static final String REQUEST_GROUPS = "https://backend.example/groups";
    public static final String REQUEST_GROUP_UPDATE = "https://backend.example/groups/update";
    public static final String REQUEST_GROUP_CREATE = "https://backend.example/groups/create";
    public static final String REQUEST_GROUP_DELETE = "https://backend.example/groups/delete";

    public static final String REQUEST_RECIPE_CREATE = "https://backend.example/recipes/create";
    public static final String REQUEST_RECIPE_UPDATE = "https://backend.example/recipes/update";
    public static final String REQUEST_RECIPE_DELETE = "https://backend.example/recipes/delete";
    public static final String REQUEST_RECIPE_PHOTO_UPDATE = "https://backend.example/recipes/update";


    public static final String REQUEST_RECIPE_PHOTO_DELETE = "https://backend.example/pdel";
    public static final String REQUEST_RECIPE_PHOTO_CREATE = "https://backend.example/pupload";
    public static final String REQUEST_RECIPE_PHOTO = "https://backend.example/pgetthumbs";

    private final RequestType type;
    /**
     * A java.lang.reflect.Type, so a plain Class such as DeleteResponse.class can be passed.
     * SyncIntentService later checks the answer with instanceof against the same class before it
     * casts.
     */
    private final Type typeOfAnswer;
    private final String url;
    /**
     * May be null, as in the logout and photo-list calls, which send no body.
     */
    private final Entity sendEntity;
    /**
     * Stored exactly as given. This class does no null or empty check; SyncIntentService checks
     * the token before it builds any request.
     */
    private final String token;

    private RequestStatus status;
    private int codeAnswer;

    public Request(RequestType type, Type typeOfAnswer, Entity sendEntity, String url, String token) {
        this.type = type;
        this.typeOfAnswer = typeOfAnswer;
        this.sendEntity = sendEntity;
        this.url = url;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public RequestType getType() {
        return type;
    }

    public Type getTypeOfAnswer() {
        return typeOfAnswer;
    }

    public String getUrl() {
        return url;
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
