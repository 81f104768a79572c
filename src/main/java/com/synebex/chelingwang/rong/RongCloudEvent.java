/*
 * Single shared object that connects the app to RongIM: it supplies user names and avatars, reacts
 * to conversation and message events, and logs messages sent and received. init builds the one
 * instance with double-checked locking and getInstance returns it. initDefaultListener registers
 * this object as user-info provider and behaviour and send listener, while setOtherListener
 * installs receive, connection and push listeners plus the input providers. getUserInfo answers
 * from the stored user, the local Friend table, or the last stranger fetched by findUserById,
 * which fills moshengren asynchronously so that a later lookup of the same id can succeed. The
 * stored user, db and moshengren are shared by these methods.
 */
package com.synebex.chelingwang.rong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LogoutService;
import com.synebex.chelingwang.rong.bean.Friend;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.TextInputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.DiscussionNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.notification.PushNotificationMessage;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class RongCloudEvent implements Handler.Callback,RongIM.ConversationBehaviorListener,RongIM.UserInfoProvider,RongIM.ConversationListBehaviorListener,RongIM.OnSendMessageListener {

    private Context mContext;
    private static RongCloudEvent mRongCloudInstance;
    private Handler mHandler;
    /**
     * Set to true on a portrait long click.
     */
    private Boolean isLongClick = false;
    private ArrayList<Friend> friends;
    private FinalDb db;
    private User user;
    /**
     * Holds only the most recent stranger fetched by findUserById; each successful fetch replaces
     * it.
     */
    private Friend moshengren;

    private RongCloudEvent(Context context) {
        mContext = context;
        // Uses this object as the callback, so messages posted to mHandler go to handleMessage;
        // the Handler binds to the looper of the thread that runs the constructor.
        mHandler = new Handler(this);
        db= FinalDb.create(mContext);
        List<User> userList=db.findAll(User.class);
        if (userList.size() != 0) {
            user = userList.get(0);
        }
    }

    /**
     * Only the first call builds the instance; later calls ignore their context, so the context
     * given first is kept for the life of the process.
     */
    public static void init(Context context) {
        if (mRongCloudInstance == null) {
            synchronized (RongCloudEvent.class) {
                if (mRongCloudInstance == null) {
                    mRongCloudInstance = new RongCloudEvent(context);
                }
            }
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static RongCloudEvent getInstance() {
        return mRongCloudInstance;
    }

    //初始化 RongCloud.
    public void initDefaultListener() {
        // init may have run before the login (at the start): read the stored user again.
        List<User> userList = db.findAll(User.class);
        user = userList.size() != 0 ? userList.get(0) : null;
        RongIM.setUserInfoProvider(this,true);//设置用户信息提供者。
        RongIM.setConversationBehaviorListener(this);//设置会话界面操作的监听器。
        RongIM.setConversationListBehaviorListener(this);
        RongIM.getInstance().setSendMessageListener(this);//设置发出消息接收监听器.
        RongIM.getInstance().setMessageAttachedUserInfo(true);//设置是否在发送的消息中带上用户信息。
    }

    //设置自己的监听器
    public void setOtherListener() {
        // The returned client is not used; the listeners below are set through static
        // RongIMClientWrapper methods.
        RongIM.getInstance().getRongIMClient();
        RongIMClientWrapper.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
                @Override
            public boolean onReceived(Message message, int i) {
                // Incoming messages are only logged by content type; the listener returns false
                // for every type.
                MessageContent messageContent = message.getContent();
                if (messageContent instanceof TextMessage) {//文本消息
                    TextMessage textMessage = (TextMessage) messageContent;
                    Object extra = textMessage.getExtra();
                    Log.d("qwqwqwq", "onReceived-TextMessage:" + textMessage.getContent());
                } else if (messageContent instanceof ImageMessage) {//图片消息
                    ImageMessage imageMessage = (ImageMessage) messageContent;
                    Log.d("qwqwqwq", "onReceived-ImageMessage:" + imageMessage.getRemoteUri());
                } else if (messageContent instanceof VoiceMessage) {//语音消息
                    VoiceMessage voiceMessage = (VoiceMessage) messageContent;
                    Log.d("qwqwqwq", "onReceived-voiceMessage:" + voiceMessage.getUri().toString());
                } else if (messageContent instanceof RichContentMessage) {//图文消息
                    RichContentMessage richContentMessage = (RichContentMessage) messageContent;
                    Log.d("qwqwqwq", "onReceived-RichContentMessage:" + richContentMessage.getContent());
                } else if (messageContent instanceof InformationNotificationMessage) {//小灰条消息
                    InformationNotificationMessage informationNotificationMessage = (InformationNotificationMessage) messageContent;
                    Log.e("qwqwqwq", "onReceived-informationNotificationMessage:" + informationNotificationMessage.getMessage());
                } else {
                    Log.d("qwqwqwq", "onReceived-其他消息，自己来判断处理");
                }

                return false;
            }
        });


        RongIM.getInstance().getRongIMClient();
        RongIMClientWrapper.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus connectionStatus) {
                // Compares status messages as strings, so DISCONNECTED is detected by its message
                // text; this branch only logs.
                if(connectionStatus.getMessage().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED.getMessage())){
                    Log.d("qwqwqwq", "onChanged:" + connectionStatus.getMessage());
                }

                // Only KICKED_OFFLINE_BY_OTHER_CLIENT acts: it starts LogoutService with the
                // context kept from init.
                switch (connectionStatus){
                    case KICKED_OFFLINE_BY_OTHER_CLIENT://被踢
                        Log.e("+++++++++++++++++++++++++++", "+++++++++++++++++++++++++");
                        Intent intent=new Intent(mContext,LogoutService.class);
                        mContext.startService(intent);
                    break;
                }
            }
        });


        RongIM.getInstance().getRongIMClient();
        RongIMClientWrapper.setOnReceivePushMessageListener(new RongIMClient.OnReceivePushMessageListener() {
            @Override
            public boolean onReceivePushMessage(PushNotificationMessage pushNotificationMessage) {
                // Returns false for every push message without inspecting it.
                return false;
            }
        });

        // This TextInputProvider becomes the primary input provider that onUserPortraitLongClick
        // later casts and fills.
        TextInputProvider textInputProvider = new TextInputProvider(RongContext.getInstance());
        RongIM.setPrimaryInputProvider(textInputProvider);

        //自定义 RongExtension
        InputProvider.ExtendProvider[] singlePushKit = {
                new ImageInputProvider(RongContext.getInstance()),//图片按钮
                new CameraInputProvider(RongContext.getInstance())//相机按钮
        };
        // Private conversations get just two extension buttons, image picking and camera.
        RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, singlePushKit);
    }

    //点击用户头像时调用
    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
        // Returns true for every portrait click and does nothing else.
        return true;

    }


    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
        isLongClick = true;
        String s = userInfo.getName();
        // The cast relies on setOtherListener having installed a TextInputProvider first; a long
        // press on a user named "Li" puts "@Li" into the input box.
        TextInputProvider textInputProvider = (TextInputProvider) RongContext.getInstance().getPrimaryInputProvider();
        textInputProvider.setEditTextContent("@"+s);
        return true;
    }

    //通过此接口我们会告诉用户 在聊天界面对消息点击时我们应该做什么。
    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        if (message.getContent() instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) message.getContent();
            Intent intent = new Intent(context, PhotoActivity.class);
            // Prefers the local URI of the image and falls back to the remote one; the thumbnail
            // extra is added only when the image has a thumbnail URI.
            intent.putExtra("photo",imageMessage.getLocalUri()==null?imageMessage.getRemoteUri():imageMessage.getLocalUri());

            if(imageMessage.getThumUri()!=null)
                intent.putExtra("thumbnail",imageMessage.getThumUri());
                    context.startActivity(intent);
        }
        // Returns false even after opening PhotoActivity for an image message.
        return false;
    }

    //通过此接口我们会告诉用户 在聊天界面对链接点击时我们应该做什么。
    @Override
    public boolean onMessageLinkClick(Context context, String link) {
        return false;
    }

    //通过此接口我们会告诉用户 在聊天界面对消息的长按事件进行自定义。
    @Override
    public boolean onMessageLongClick(Context context, View view, Message message) {
        return false;
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what){
            case 1:
                db.save(friends);
                break;
        }
        return false;
    }

    //获取用户信息
    @Override
    public UserInfo getUserInfo(String s) {
        // Stays null when no user is stored, or when the id belongs to a stranger whose fetch has
        // not yet completed.
        UserInfo userInfo = null;
        if (user != null){
            // The signed-in user's own id maps to the stored show name and avatar.
            if(s.equals(user.getId())) {
                userInfo=new UserInfo(s, user.getShow_name(),
                        Uri.parse("https://pictures.app.example/" + user.getAvatar()));
            }else {
                // Local friends are looked up by id in the FinalDb Friend table, so no network
                // request is made for them.
                Friend friend=db.findById(s, Friend.class);
                if (friend != null){
                    userInfo=new UserInfo(s, friend.getName(),
                            Uri.parse("https://pictures.app.example/" + friend.getIcon()));
                }else {
                    //陌生人信息异步获取，获取到之前返回 null
                    if (moshengren == null || !s.equals(moshengren.getId())){
                        // First lookup of a stranger with id "42" starts the fetch and returns
                        // null; once the response sets moshengren to id 42, the next lookup
                        // returns its name and icon from the cached fields.
                        findUserById(s);
                    }else {
                        userInfo=new UserInfo(s, moshengren.getName(),
                                Uri.parse("https://pictures.app.example/" + moshengren.getIcon()));
                    }
                }
            }
        }



        return userInfo;
    }

    private void findUserById(String s) {
        // The id is placed in the path; id "42" gives the user endpoint followed by "42?", with
        // phone and token as Params.
        String domian="https://api.app.example/chat/user/";
        // 创建一个Request
        OkHttpClientManager.getAsyn(domian + s + "?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                    if (object.getString("code").equals("200")){
                        Type friendType = new TypeToken<Friend>(){}.getType();
                        // Only a "200" response replaces moshengren; other codes and parse errors
                        // leave the previous stranger in place.
                        moshengren=gson.fromJson(String.valueOf(object.getJSONObject("data")),friendType);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        },
                new OkHttpClientManager.Param("phone",user.getPhone_full()),
                new OkHttpClientManager.Param("token",user.getToken()));
    }

    //通过此接口我们会告诉用户 在会话列表对会话聊天长按时我们应该做什么。
    @Override
    public boolean onConversationLongClick(Context context, View view, UIConversation uiConversation) {
        return false;
    }


    //通过此接口我们会告诉用户 在会话列表对会话聊天点击时我们应该做什么。
    @Override
    public boolean onConversationClick(Context context, View view, UIConversation uiConversation) {
        // Returns true only for contact notification messages; every other content type falls
        // through to false.
        MessageContent messageContent = uiConversation.getMessageContent();
        Log.e("qwqwqwq","--------onConversationClick-------");
        if (messageContent instanceof TextMessage) {  //文本消息
            TextMessage textMessage = (TextMessage) messageContent;
            Object extra = textMessage.getExtra();
        } else if (messageContent instanceof ContactNotificationMessage) {  //好友关系，群提示消息

            return true;
        } else if (messageContent instanceof DiscussionNotificationMessage) {   //讨论组消息提示

        } else if (messageContent instanceof CommandNotificationMessage) {  // 群消息

        }
        return false;
    }


    //消息发送之前调用，通过此接口用户可以拿到消息，并且自定义设置，您可以更改或者丢弃。
    @Override
    public Message onSend(Message message) {
        MessageContent messageContent = message.getContent();
        if (messageContent instanceof TextMessage) {//文本消息
            TextMessage textMessage = (TextMessage) messageContent;
            Log.e("appdev", "--onSend:" + textMessage.getContent()+", extra="+message.getExtra());
        }
        // Returns the same message object unchanged, so each message is sent as it was built; only
        // text messages are logged first.
        return message;
    }

    //消息发送成功之后调用，通过此接口用户可以拿到发送之后的消息，并可以根据不同的状态来判断下一步的处理。
    @Override
    public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
        Log.e("qwqwqwq", "onSent:" + message.getObjectName()+", extra="+message.getExtra());

        // The send status is checked against four error codes, and whatever the outcome the
        // content is then logged by type.
        if (message.getSentStatus() == Message.SentStatus.FAILED) {
            if ((sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_CHATROOM)) {
                //不在聊天室
            } else if ((sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_DISCUSSION)) {
                //不在讨论组
            } else if ((sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_GROUP)) {
                //不在群组
            } else if ((sentMessageErrorCode == RongIM.SentMessageErrorCode.REJECTED_BY_BLACKLIST)) {
                //你在他的黑名单中
            }
        }


        MessageContent messageContent = message.getContent();
        if (messageContent instanceof TextMessage) {//文本消息
            TextMessage textMessage = (TextMessage) messageContent;
            Log.e("qwqwqwq", "onSent-TextMessage:" + textMessage.getContent());
        } else if (messageContent instanceof ImageMessage) {//图片消息
            ImageMessage imageMessage = (ImageMessage) messageContent;
            Log.d("qwqwqwq", "onSent-ImageMessage:" + imageMessage.getRemoteUri());
        } else if (messageContent instanceof VoiceMessage) {//语音消息
            VoiceMessage voiceMessage = (VoiceMessage) messageContent;
            Log.d("qwqwqwq", "onSent-voiceMessage:" + voiceMessage.getUri().toString());
        } else if (messageContent instanceof RichContentMessage) {//图文消息
            RichContentMessage richContentMessage = (RichContentMessage) messageContent;
            Log.d("qwqwqwq", "onSent-RichContentMessage:" + richContentMessage.getContent());
        } else {
            Log.d("qwqwqwq", "onSent-其他消息，自己来判断处理");
        }

        // Returns false after logging, whatever the send status.
        return false;
    }
}
