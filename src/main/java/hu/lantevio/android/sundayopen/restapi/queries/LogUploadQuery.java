/*
 * Uploads the client logs stored locally through ClientLogsDAO and, once the server confirms,
 * tells Logging that the upload succeeded; failures and cancellation are only logged.
 */
package hu.lantevio.android.sundayopen.restapi.queries;

import android.content.Context;
import android.util.Log;

import hu.lantevio.android.sundayopen.restapi.IRestInterface;
import hu.lantevio.android.sundayopen.restapi.ResultCodes;
import hu.lantevio.android.sundayopen.sql.ClientLogsDAO;
import hu.lantevio.android.sundayopen.util.Logging;

public class LogUploadQuery extends DefaultQuery<Void, Boolean> {

    public static final String QUERY_ID = "log_upload_query";

    public LogUploadQuery(Context context) {
        super(context, QUERY_ID);
    }

    @Override
    public Boolean run(Context context, IRestInterface restService) throws Exception {
        Logging.LogResult res = restService.uploadLog(ClientLogsDAO.getInstance(context).getLocalLogs());
        // Success needs both a non-null reply and an OK result code, so this never returns null
        // and the unboxing in onPostExecute never meets a null.
        return res != null && res.resultCode == ResultCodes.OK;
    }

    @Override
    public void onPostExecute(Context context, Boolean success) {
        if (success) {
            Logging.INSTANCE.successfulUpload(context);
        }
    }

    @Override
    public void onException(Context context, Exception error) {
        Log.d("lantevio", "failed to upload logs...", error);
    }

    @Override
    public void onCancelled(Context context) {
        Log.d("lantevio", "logupload cancelled...");
    }
}
