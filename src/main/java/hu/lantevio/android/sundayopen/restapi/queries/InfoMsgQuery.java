/*
 * Fetches the info message for the device language and posts it on the Ottobus event bus;
 * ShopListRefreshQuery starts it after an automatic refresh.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import android.content.Context;
import android.util.Log;

import hu.lantevio.android.sundayopen.restapi.IRestInterface;
import hu.lantevio.android.sundayopen.restapi.beans.InfoMsgResult;
import hu.lantevio.android.sundayopen.util.Ottobus;

import java.util.Locale;

class InfoMsgQuery extends DefaultQuery<Void, InfoMsgResult> {

    public static final String QUERY_ID = "info_msg_query";

    public InfoMsgQuery(Context context) {
        super(context, QUERY_ID);
    }

    @Override
    public InfoMsgResult run(Context context, IRestInterface restService) throws Exception {
        // Locale.getLanguage gives the ISO language code, such as en.
        return restService.getInfoMsg(Locale.getDefault().getLanguage(), "");
    }

    @Override
    public void onPostExecute(Context context, InfoMsgResult infoResult) {
        // A null result posts nothing, so subscribers only receive a real message; failures are
        // just logged.
        if (infoResult != null) {
            Ottobus.getBus().post(infoResult);
        }
    }

    @Override
    public void onException(Context context, Exception exception) {
        Log.d("lantevio", "", exception);
    }
}
