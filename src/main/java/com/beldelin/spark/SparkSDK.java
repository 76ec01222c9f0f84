/*
 * Bridges SDK logins to the Unity game. The listener packs the login result into JSON naming a Lua
 * table, function and parameters, and sends it with UnitySendMessage to the JavaCallLuaFunction
 * method of the LuaSvrProxy object.
 */
package com.beldelin.spark;

import android.util.Log;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SparkSDK {
    /**
     * Sends a login's result to Lua's SDKManager.OnLoginRet: code, message, then the user's id,
     * name and token (empty when the login failed).
     */
    public static Beldelin.LoginListener GetLoginListener() {
        // Each call returns a new listener; it keeps no state between logins.
        return new Beldelin.LoginListener() {
            @Override
            public void onComplete(int code, String msg, BeldelinEntity entity) {
                try {
                    JSONObject messageObj = new JSONObject();
                    messageObj.put("tableName", "SDKManager");
                    messageObj.put("functionName", "OnLoginRet");
                    // Every parameter is sent as text: code 0 becomes "0", and a null msg becomes
                    // "null".
                    messageObj.put("param1", String.valueOf(code));
                    messageObj.put("param2", String.valueOf(msg));
                    messageObj.put("param3", entity == null ? "" : entity.getUserId());
                    messageObj.put("param4", entity == null ? "" : entity.getUname());
                    messageObj.put("param5", entity == null ? "" : entity.getToken());
                    // The message is the JSON text, for example
                    // {"tableName":"SDKManager","functionName":"OnLoginRet","param1":"0",...}.
                    UnityPlayer.UnitySendMessage("LuaSvrProxy", "JavaCallLuaFunction", messageObj.toString());
                } catch (JSONException e) {
                    // Only a failure to build the JSON reaches this point; nothing is sent to
                    // Unity then.
                    Log.e("SparkSDK", "GetLoginListener: UnitySendMessage Error" + msg);
                }
            }
        };
    }
}
