/*
 * Sends one server Request through HttpSenderV2 on a background thread and delivers its Response.
 * Once a response has arrived, restarting the loader redelivers it instead of sending the request
 * again, while forceLoad or a reset makes the next load send it anew.
 */
package bz.kakaduapps.recipesmanager.core.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import bz.kakaduapps.recipesmanager.core.server.HttpSenderV2;
import bz.kakaduapps.recipesmanager.core.server.Request;
import bz.kakaduapps.recipesmanager.core.server.Response;

public class ServerLoader extends AsyncTaskLoader<Response> {
    /**
     * Сохранённый результат
     */
    private Response result;

    /**
     * Признак окончания загрузки
     */
    private boolean finish;

    /**
     * Запрос для отправки
     */
    private final Request request;

    public ServerLoader(Context context, Request request) {
        super(context);
        this.request = request;
    }

    @Override
    public Response loadInBackground() {
        Response response = HttpSenderV2.sendRequest(request);
        // finish is set only after the request returns, so a start that comes mid-request calls
        // forceLoad again.
        finish = true;
        return response;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (!finish) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Response data) {
        if (!isReset()) {
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected void onForceLoad() {
        finish = false;
        super.onForceLoad();
    }

    @Override
    protected void onReset() {
        finish = false;
        super.onReset();
    }
}
