package br.renlevex.net;

import br.renlevex.net.api.NetUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Turns the rows of a notification reply into notifications on the home screen's context; a reply
 * that can't be read shows none.
 */
public class AlarmReceiver {

    private static void notifyRows(String result, String action, String titleKey, String messageKey, String screen) {
        try {
            for (HashMap<String, String> row : NetUtils.jsonToList(new JSONObject(result))) {
                NetUtils.showNotification(MainActivity.appContext, NetUtils.generateId(4), row.get(titleKey), row.get(messageKey), action, screen);
            }
        } catch (Exception e) {
        }
    }

    public static void handleNoteMessage(String result, String action) {
        notifyRows(result, action, "notes_title", "notes_text", "notes");
    }

    public static void handleOpsNotification(String result, String action) {
        notifyRows(result, action, "operation_name", "opitem_state", "ops");
    }

    public static void handleCheckNotify(String result, String action) {
        notifyRows(result, action, "title", "message", "");
    }
}
