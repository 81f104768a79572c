package com.synebex.chelingwang.extra;

import android.util.Log;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logout response handler; it hands results to the service handler.
 */
class LogoutService$2
  implements Callback
{
  final LogoutService logoutService;

  LogoutService$2(LogoutService logoutService)
  {
    this.logoutService = logoutService;
  }

  /**
   * A failed request is ignored.
   */
  public void onFailure(Request request, IOException e)
  {
  }

  public void onResponse(Response response)
    throws IOException
  {
    String htmlStr = response.body().string();
    try
    {
      JSONObject object = JSONObjectInstrumentation.init(htmlStr);
      Log.e("object", object.toString());
      // push_tags or toast is set before the message is sent, because the handler reads it.
      if (object.getString("message").equals("ok"))
      {
        this.logoutService.push_tags = object.getJSONArray("push_tags");
        this.logoutService.handler.sendEmptyMessage(1);
      }
      else
      {
        this.logoutService.toast = object.getString("message");
        this.logoutService.handler.sendEmptyMessage(2);
      }
    }
    catch (JSONException e)
    {
      // Unparseable JSON sends no message.
      e.printStackTrace();
    }
  }
}
