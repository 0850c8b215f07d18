/*
 * Sends the HTTP requests for chat login, local list, room matching and room exit, and for paged
 * timeline feeds, entry detail, replies, profiles and galleries. Results go back to callers as
 * Android Handler messages with small integer codes. Login and matching outcomes are also stored
 * in the shared RdValue singleton. One lazily created instance caches the device id, fetched on
 * first use by any method that needs it. It also holds the progress dialogs that request methods
 * open and response handlers close. Timeline calls go through HttpConnection with a private
 * Handler that checks result_code before forwarding; findRoom runs on its own thread, and the
 * other chat calls read the string returned by HttpConnection.post2 directly.
 */
package hn.mayak.freeting.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rentanix.rat.ADLIBrUDID;

import hn.mayak.freeting.R;
import hn.mayak.freeting.asynchttp.HttpConnection;
import hn.mayak.freeting.customview.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Network {
    // URL
    public static String URL_AUTH            = "http://chat.example:20001/mating/login.jsp";
    /**
     * Chat-server endpoints used by the POST methods below. These fields are mutable statics, so a
     * new value takes effect on the next request that reads them.
     */
    public static String URL_TOKEN           = "http://chat.example:20001/mating/settoken.jsp";
    public static String URL_SENDMSG         = "http://chat.example:20001/mating/sendm.jsp";
    public static String URL_RECEIVE         = "http://chat.example:20001/mating/rcv.jsp";
    public static String URL_UPLOAD_IMAGE    = "http://chat.example:20001/mating/sendi.jsp";
    public static String URL_FINDROOM        = "http://chat.example:20001/mating/findroom.jsp";
    public static String URL_EXITROOM        = "http://chat.example:20001/mating/out.jsp";
    public static String URL_LOCAL           = "http://chat.example:20001/mating/mlist.jsp";
    public static String URL_COUNT           = "http://chat.example:20001/mating/begininstantchat.jsp";
    public static String URL_ADLIB_POP       = "http://chat.example:20001/pop.jsp";

    /**
     * Timeline API endpoints. The feed URLs get a query string appended. The ones ending in a
     * slash (detail, update, reply, profile, gallery) are completed with an id plus ".json".
     */
    public static String URL_SOL_NEW         = "http://timeline.example/sol-api/timeline/list.json";
    public static String URL_SOL_TOP         = "http://timeline.example/sol-api/timeline/ranking.json";
    public static String URL_SOL_LOC         = "http://timeline.example/sol-api/timeline/distance.json";
    public static String URL_SOL_HOT         = "http://timeline.example/sol-api/timeline/hot.json";
    public static String URL_SOL_LEGEND      = "http://timeline.example/sol-api/timeline/sol.json";
    public static String URL_SELFIE_DETAIL   = "http://timeline.example/sol-api/selfca/";
    public static String URL_UPDATE_SELFIE_TIME = "http://timeline.example/sol-api/selfca/update_sol/";
    public static String URL_LOAD_REPLY      = "http://timeline.example/sol-api/selfca/reply_timeline/";
    public static String URL_SHARE           = "http://timeline.example/sol-api/app/link";
    public static String URL_PROFILE         = "http://timeline.example/sol-api/user/profile/";
    public static String URL_LOAD_GALLERY    = "http://timeline.example/sol-api/timeline/photo/";
    public static String URL_REG_DEVICE      = "http://timeline.example/sol-api/user/device.json";

    /**
     * Single shared instance. mUDID and the dialog references live on it, so every caller sees the
     * same device id once it has been fetched.
     */
    private static Network _instance = null;


    /**
     * Synchronized so two threads calling at once cannot each create an instance; the first call
     * builds it and later calls return the same object.
     */
    public static synchronized Network getInstance() {
        if (_instance == null)
            _instance = new Network();

        return _instance;
    }


    /**
     * what codes that findRoom sends to its Handler: FINDING before the request starts, then one
     * of MATCHING_OK (with the match text in obj) or MATCHING_FAIL. QUIT is not sent anywhere in
     * this class.
     */
    final public static int FINDING       = 1;
    final public static int MATCHING_OK   = 2;
    final public static int MATCHING_FAIL = 3;
    final public static int QUIT          = 4;

    /**
     * Dialog opened by the timeline requests and closed by dismissDialog. Only one reference is
     * kept, so a newer request overwrites it and dismissDialog closes whichever was stored last.
     */
    private MyProgressDialog mprogDialog;
    /**
     * Spinner shown only by the login variant without a Handler; both of that variant's result
     * paths dismiss it and set the field back to null.
     */
    private ProgressDialog progDialog2 = null;
    /**
     * Device id cached after the first lookup through ADLIBrUDID; stays null until a method that
     * needs it has run with a Context.
     */
    private String mUDID = null;

    private Network() {
    }

    /**
     * Returns null until login, setToken, searchDetail, updateTime or registDevice has filled the
     * cache.
     */
    public String getUDID() {
        return mUDID;
    }

    /**
     * Posts an empty form to URL_LOCAL and hands the raw reply to network_succeed_list. A null
     * reply, or an exception while encoding or sending, goes to network_failed_list instead, so
     * the outcome reaches h as code 10 after parsing or 20 on failure.
     */
    public void getLocalList(Context ctx,final Handler h) {
        String url = Network.URL_LOCAL;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        UrlEncodedFormEntity p_entity = null;

        try {
            p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);

            String ret = HttpConnection.post2(url, p_entity);
            // A null reply is treated as failure: throwing here sends it through the same catch as
            // encoding and transport errors.
            if(ret == null) {
                throw new Exception();
            }

            network_succeed_list(ctx, ret,h);
        }
        catch (Exception e) {
            network_failed_list(ctx,h);
        }
    }

    /**
     * Logs in with a profile while a spinner is shown. The outcome lands in RdValue (setLoginOK or
     * setLoginFAIL) plus, on failure, a toast; there is no callback. Any sex other than 1 is sent
     * as "f", so sex=1, age=25 posts sex=m and age=25 alongside udid, cc, intro and cid.
     */
    public void login(Context ctx,int sex,int age,String intro,int cid) {
        if(ctx==null) return;
        // Fetch and cache the device id once; later calls reuse mUDID without syncing again.
        if(mUDID==null) { ADLIBrUDID.syncContext(ctx); mUDID = ADLIBrUDID.getOpenUDIDInContext();}
        Locale locale = ctx.getResources().getConfiguration().locale;
        // Only the language part of the locale is sent as cc, e.g. "ko" for a ko_KR locale.
        String lc = locale.getLanguage();
        String gen;
        if(sex==1) gen="m";
        else       gen="f";
        // Shown before the request starts; network_succeed_login or network_failed_login dismisses
        // it and clears the field.
        progDialog2 = new ProgressDialog(ctx);
        progDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog2.setMessage(ctx.getString(R.string.waiting));
        progDialog2.show();

        String url = Network.URL_AUTH;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("udid", mUDID));
        nvps.add(new BasicNameValuePair("cc", lc));
        nvps.add(new BasicNameValuePair("sex",gen));
        nvps.add(new BasicNameValuePair("age",Integer.toString(age)));
        nvps.add(new BasicNameValuePair("intro",intro));
        nvps.add(new BasicNameValuePair("cid",Integer.toString(cid)));

        UrlEncodedFormEntity p_entity = null;

        try {
            p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);

            // The reply string is parsed by network_succeed_login. A null reply or an encoding or
            // transport exception goes to network_failed_login, which marks RdValue as failed and
            // shows a toast.
            String ret = HttpConnection.post2(url, p_entity);
            if(ret == null) {
                throw new Exception();
            }

            network_succeed_login(ctx, gen,age,intro,cid, ret);
        }
        catch (Exception e) {
            network_failed_login(ctx);
        }
    }


    /**
     * Same request as the other login, but without a spinner or toast. The result is reported to h
     * as 30 on success or 40 on failure, after RdValue has been updated.
     */
    public void login(Context ctx,int sex,int age,String intro,int cid,final Handler h) {
        if(ctx==null) return;
        if(mUDID==null) { ADLIBrUDID.syncContext(ctx); mUDID = ADLIBrUDID.getOpenUDIDInContext();}
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();
        String gen;
        if(sex==1) gen="m";
        else       gen="f";

        String url = Network.URL_AUTH;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("udid", mUDID));
        nvps.add(new BasicNameValuePair("cc", lc));
        nvps.add(new BasicNameValuePair("sex",gen));
        nvps.add(new BasicNameValuePair("age",Integer.toString(age)));
        nvps.add(new BasicNameValuePair("intro",intro));
        nvps.add(new BasicNameValuePair("cid",Integer.toString(cid)));

        UrlEncodedFormEntity p_entity = null;

        try {
            p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);

            String ret = HttpConnection.post2(url, p_entity);
            if(ret == null) {
                throw new Exception();
            }

            network_succeed_login(ctx, gen,age,intro,cid, ret, h);
        }
        catch (Exception e) {
            network_failed_login(ctx,h);
        }
    }

    /**
     * POST with no fields to URL_COUNT. The reply and every exception are discarded, so callers
     * get no signal either way.
     */
    public void rCount() {
        String url = Network.URL_COUNT;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        UrlEncodedFormEntity p_entity = null;

        try {
            p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
            HttpConnection.post2(url, p_entity);
        }
        catch (Exception e) {
        }
    }

    /**
     * Posts the device id together with regId as token. As with rCount, the reply and any error
     * are ignored.
     */
    public void setToken(Context ctx,String regId) {
        if(ctx==null) return;
        if(mUDID==null) {
            ADLIBrUDID.syncContext(ctx);
            mUDID = ADLIBrUDID.getOpenUDIDInContext();
        }

        String url = Network.URL_TOKEN;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("udid", mUDID));
        nvps.add(new BasicNameValuePair("token", regId));

        UrlEncodedFormEntity p_entity = null;

        try {
            p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
            HttpConnection.post2(url, p_entity);
        }
        catch (Exception e) {
        }
    }

    /**
     * Parses ret as a JSON array of objects with name and cid and appends one LocalList per
     * element to RdValue.mArrLoc, e.g. [{"name":"A","cid":3}] adds LocalList("A",3). Entries are
     * appended, not replaced. An element missing a field stops the loop with the earlier elements
     * already added, then reports 20.
     */
    public void	network_succeed_list(Context ctx,String ret,Handler h) {

        try {
            JSONArray arr = new JSONArray(ret);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject job = (JSONObject)arr.get(i);
                String name = job.getString("name");
                int cid     = job.getInt("cid");
                RdValue.getInstance().mArrLoc.add(new LocalList(name,cid));
            }
           // Sent once, after every element has been added, so the receiver sees the complete
           // list.
           h.sendEmptyMessage(10);
        }
        catch (Exception e) {
            network_failed_list(ctx,h);
        }
    }

    /**
     * Reports failure to h as code 20 without touching RdValue.mArrLoc.
     */
    public void network_failed_list(Context ctx,Handler h) {
        h.sendEmptyMessage(20);
    }

    /**
     * Success requires an integer res equal to 0 and the string fields sid, hb, channel and tcpa.
     * tcpa is split on ':' and its first two parts go to RdValue.setLoginOK together with sid and
     * hb.
     */
    public void	network_succeed_login(Context ctx,String gen,int age,String intro,int cid,String ret) {

        try {
            JSONObject json = new JSONObject(ret);
            // res is read as an int and compared as text. A res of 0 passes; any other value, or a
            // missing or non-integer res, falls to the catch.
            String res = Integer.toString(json.getInt("res"));
            if(!res.equals("0")) throw new Exception();
            String sid  = json.getString("sid");
            String ip   = json.getString("hb");
            String ch[] = json.getString("channel").split(":");
            String tcpa[] = json.getString("tcpa").split(":");
            RdValue.getInstance().setLoginOK(sid, ip, tcpa[0], tcpa[1]);
            // The spinner is closed only after setLoginOK, so RdValue already reflects the login
            // when it disappears.
            if(progDialog2 != null) {
                progDialog2.dismiss();
                progDialog2 = null;
            }
        }
        catch (Exception e) {
            network_failed_login(ctx);
        }
    }

    /**
     * Marks the login failed in RdValue, closes the spinner if one is open and shows the auth_fail
     * toast. It is reached both from transport errors and from bad replies.
     */
    public void network_failed_login(Context ctx) {
        RdValue.getInstance().setLoginFAIL();
        if(progDialog2 != null) {
            progDialog2.dismiss();
            progDialog2 = null;
        }
        Toast.makeText(ctx,ctx.getString(R.string.auth_fail),Toast.LENGTH_SHORT).show();
    }


    /**
     * Handler variant of the parse above: the same checks and setLoginOK call, then code 30 to h.
     * Any failure goes to the two-argument network_failed_login, which sends 40.
     */
    public void	network_succeed_login(Context ctx,String gen,int age,String intro,int cid,String ret,Handler h) {

        try {
            JSONObject json = new JSONObject(ret);
            String res = Integer.toString(json.getInt("res"));
            if(!res.equals("0")) throw new Exception();
            String sid  = json.getString("sid");
            String ip   = json.getString("hb");
            String ch[] = json.getString("channel").split(":");
            String tcpa[] = json.getString("tcpa").split(":");
            RdValue.getInstance().setLoginOK(sid, ip, tcpa[0], tcpa[1]);
            h.sendEmptyMessage(30);
        }
        catch (Exception e) {
            network_failed_login(ctx,h);
        }
    }

    /**
     * Records the failure in RdValue before notifying h, so a receiver of 40 already sees the
     * failed state.
     */
    public void network_failed_login(Context ctx,Handler h) {
        RdValue.getInstance().setLoginFAIL();
        h.sendEmptyMessage(40);
    }

    /**
     * Matches the session with a partner on a background thread. FINDING is sent from the calling
     * thread first. The thread then posts the session id from RdValue.getSID and sends MATCHING_OK
     * with a formatted description, or MATCHING_FAIL. The messages go through h, so its Looper
     * runs the callbacks, not this thread.
     */
    public void findRoom(final Context ctx,final Handler h) {
        h.sendEmptyMessage(FINDING);
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("sid", RdValue.getInstance().getSID()));
                try {
                    String ret = HttpConnection.post2(Network.URL_FINDROOM, new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                    // A null reply makes the JSONObject constructor throw, which counts as a
                    // failed match just like a nonzero res or a missing field.
                    JSONObject json = new JSONObject(ret);
                    if(json.getInt("res") != 0) throw new Exception();
                    // Any sex other than "m" is shown as female. With sex "m", age 24 and intro
                    // "hi", match_ok is formatted with the localized male string, 24 and "hi" as
                    // its three arguments.
                    String sex = ctx.getString(json.getString("sex").equals("m") ? R.string.male : R.string.female);
                    String text = ctx.getString(R.string.match_ok, sex, json.getInt("age"), json.getString("intro"));
                    // The room is stored only after the text is built, so a reply missing age or
                    // intro never reaches setFindRoomOK; setFindRoomFAIL runs in the catch
                    // instead.
                    RdValue.getInstance().setFindRoomOK(json.getString("room"));
                    h.sendMessage(Message.obtain(h, MATCHING_OK, text));
                }
                catch (Exception e) {
                    RdValue.getInstance().setFindRoomFAIL();
                    h.sendEmptyMessage(MATCHING_FAIL);
                }
            }
        }.start();
    }

    /**
     * Tells the server the current room is left and then, without waiting for the reply, clears
     * the room in RdValue and empties mArrChatting. The POST goes through HttpConnection with a
     * handler that ignores every message, so the outcome is never checked.
     */
    public void exitChatting() {
        String url = Network.URL_EXITROOM;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("sid", RdValue.getInstance().getSID()));
        // Session id and room number are read before exitRoom runs below, so the request names the
        // room being left.
        nvps.add(new BasicNameValuePair("room", RdValue.getInstance().getRoomNo()));

        UrlEncodedFormEntity p_entity = null;

        try {
            p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
        }
        catch (Exception e) {
        }
        // new Handler() binds to the calling thread's Looper. This method, like the timeline
        // methods, therefore has to be called from a thread that has one.
        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).post(url, p_entity);
        // Local state is cleared right after the request is started, so the room is left locally
        // even if the server call fails.
        RdValue.getInstance().exitRoom();
        RdValue.getInstance().mArrChatting.clear();
    }

    /**
     * Loads one page of the newest feed. Gender and Page come from o. The URL always asks for
     * grade W and 20 rows, adds locale only for Korean, and adds coordinates only when both are
     * non-empty. The private handler reports 10 with the JSON text for result_code 200, 20 for
     * 404, and 30 for anything else or a parse error.
     */
    public void searchNew(Context ctx,JSONObject o,final Handler handler) {
        // Shown first; each branch of the response handler below closes it through dismissDialog.
        mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, null);
        String gender;
        int page;

        try {
            gender = o.getString("Gender");
            page   = o.getInt("Page");
        }
        catch (Exception e) {
            return;
        }
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();
        String lat = RdValue.getInstance().getLat();
        String lon = RdValue.getInstance().getLon();

        // With gender F, page 2, lc ko, lat 37.5 and lon 127.0, the query becomes
        // ?gender=F&grade=W&page_no=2&rows_on_page=20&locale=ko&latitude=37.5&longitude=127.0.
        String url = Network.URL_SOL_NEW + "?gender=" + gender +"&grade=W&page_no="+page+"&rows_on_page=20";
        if (lc.equals("ko")) {
            url = url + "&locale="+lc;
        }
        // Both coordinates must be present; if either is missing, the position parameters are left
        // out entirely.
        if(lat!=null && !lat.equals("") && lon!=null && !lon.equals("")) {
            url += "&latitude="+lat+"&longitude="+lon;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    // what 1 from HttpConnection is handled as a failed request: the caller gets
                    // 30 and the dialog closes.
                    case 1:
                        handler.sendEmptyMessage(30);
                        dismissDialog();
                        break;
                    // what 2 carries the body as a String in obj. result_code is read with
                    // getString, which coerces numbers, so a numeric 200 in the JSON also matches
                    // "200".
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                // The whole reply is forwarded unparsed, leaving field extraction
                                // to the caller.
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Same flow as searchNew against URL_SOL_TOP; only the base URL differs, so the query keys and
     * result codes must stay in step with searchNew.
     */
    public void searchTop(Context ctx,JSONObject o,final Handler handler) {
        mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, null);
        String gender;
        int page;

        try {
            gender = o.getString("Gender");
            page   = o.getInt("Page");
        }
        catch (Exception e) {
            return;
        }
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();
        String lat = RdValue.getInstance().getLat();
        String lon = RdValue.getInstance().getLon();

        String url = Network.URL_SOL_TOP + "?gender=" + gender +"&grade=W&page_no="+page+"&rows_on_page=20";
        if (lc.equals("ko")) {
            url = url + "&locale="+lc;
        }
        if(lat!=null && !lat.equals("") && lon!=null && !lon.equals("")) {
            url += "&latitude="+lat+"&longitude="+lon;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        dismissDialog();
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Same flow as searchNew against URL_SOL_LOC. Coordinates are still optional here: without a
     * stored lat and lon, the request is sent with no position.
     */
    public void searchLoc(Context ctx,JSONObject o,final Handler handler) {
        mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, null);
        String gender;
        int page;

        try {
            gender = o.getString("Gender");
            page   = o.getInt("Page");
        }
        catch (Exception e) {
            return;
        }
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();
        String lat = RdValue.getInstance().getLat();
        String lon = RdValue.getInstance().getLon();

        String url = Network.URL_SOL_LOC + "?gender=" + gender +"&grade=W&page_no="+page+"&rows_on_page=20";
        if (lc.equals("ko")) {
            url = url + "&locale="+lc;
        }
        if(lat!=null && !lat.equals("") && lon!=null && !lon.equals("")) {
            url += "&latitude="+lat+"&longitude="+lon;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        dismissDialog();
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Same flow as searchNew, but the locale is never read or added, so the request is the same in
     * every language.
     */
    public void searchHot(Context ctx,JSONObject o,final Handler handler) {
        mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, null);
        String gender;
        int page;

        try {
            gender = o.getString("Gender");
            page   = o.getInt("Page");
        }
        catch (Exception e) {
            return;
        }
        String lat = RdValue.getInstance().getLat();
        String lon = RdValue.getInstance().getLon();

        String url = Network.URL_SOL_HOT + "?gender=" + gender +"&grade=W&page_no="+page+"&rows_on_page=20";
        if(lat!=null && !lat.equals("") && lon!=null && !lon.equals("")) {
            url += "&latitude="+lat+"&longitude="+lon;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        dismissDialog();
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Same flow as searchNew against the endpoint stored in URL_SOL_LEGEND, including the
     * Korean-only locale parameter.
     */
    public void searchSol(Context ctx,JSONObject o,final Handler handler) {
        mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, null);
        String gender;
        int page;

        try {
            gender = o.getString("Gender");
            page   = o.getInt("Page");
        }
        catch (Exception e) {
            return;
        }

        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();
        String lat = RdValue.getInstance().getLat();
        String lon = RdValue.getInstance().getLon();

        String url = Network.URL_SOL_LEGEND + "?gender=" + gender +"&grade=W&page_no="+page+"&rows_on_page=20";
        if (lc.equals("ko")) {
            url = url + "&locale="+lc;
        }
        if(lat!=null && !lat.equals("") && lon!=null && !lon.equals("")) {
            url += "&latitude="+lat+"&longitude="+lon;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        dismissDialog();
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Fetches one entry by pid with the language and device id always attached and no dialog. For
     * pid 42 and lc en, the URL ends in 42.json?&locale=en&device_id= followed by the cached id.
     * Replies map to 10, 20 or 30 like the feed calls.
     */
    public void searchDetail(Context ctx,String pid,final Handler handler) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();

        String url = Network.URL_SELFIE_DETAIL+pid+".json?&locale="+lc;

        // The device id is fetched here if no earlier call cached it, so ctx must be one that
        // ADLIBrUDID.syncContext accepts.
        if(mUDID==null) { ADLIBrUDID.syncContext(ctx); mUDID = ADLIBrUDID.getOpenUDIDInContext();}
        url += "&device_id="+mUDID;

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Reports a viewing time in seconds through a PUT with no body; every parameter is in the
     * query. For example, pid 42, sec 7 and lc en give 42.json?viewing_time=7&locale=en&device_id=
     * followed by the id.
     */
    public void updateTime(Context ctx,String pid,int sec, final Handler handler) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();

        String url = Network.URL_UPDATE_SELFIE_TIME+pid+".json?viewing_time="+sec+"&locale="+lc;

        if(mUDID==null) { ADLIBrUDID.syncContext(ctx); mUDID = ADLIBrUDID.getOpenUDIDInContext();}
        url += "&device_id="+mUDID;

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(ret);
                            // On result_code 200 only the score field is forwarded, as the obj of
                            // code 10. Any other result, a missing score or a parse error gives
                            // 30; unlike the other calls, 404 has no separate code.
                            if(jsonObject.getString("result_code").equals("200")) {
                                String str = jsonObject.getString("score");
                                Message msg = Message.obtain(handler,10,str);
                                handler.sendMessage(msg);
                            }
                            else handler.sendEmptyMessage(30);
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).put(url,null);
    }

    /**
     * Loads reply pages of 10 rows. last_id is added only for a non-empty lid, and locale only for
     * Korean. For example, pid 42, page 1, lid "900" and lc ko give
     * 42.json?page_no=1&rows_on_page=10&last_id=900&locale=ko.
     */
    public void loadReply(Context ctx,String pid,int page,String lid,final Handler handler) {
        mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, null);
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();

        String url = Network.URL_LOAD_REPLY+pid+".json?page_no="+page+"&rows_on_page=10";
        if(lid!=null && !lid.equals("")) {
            url += "&last_id="+lid;
        }
        if (lc.equals("ko")) {
            url = url + "&locale="+lc;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        dismissDialog();
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Fetches a profile by userno. y also switches the dialog: 0 means none is shown and none is
     * dismissed, while any other value is passed to MyProgressDialog.show.
     */
    public void searchProfile(Context ctx,String userno,final int y,final Handler handler) {
        if(y!=0)
            mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, y, null);

        String lat = RdValue.getInstance().getLat();
        String lon = RdValue.getInstance().getLon();

        String url = Network.URL_PROFILE + userno + ".json";
        if(lat!=null && !lat.equals("") && lon!=null && !lon.equals("")) {
            // Coordinates start the query with '?' because the profile URL has none yet, e.g.
            // 77.json?latitude=37.5&longitude=127.0.
            url += "?latitude="+lat+"&longitude="+lon;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        // Guarded by the same y test as the show call, so a y of 0 never closes a
                        // dialog opened by another request.
                        if(y!=0)
                            dismissDialog();
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            if(y!=0)
                                dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            if(y!=0)
                                dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Like searchProfile against URL_LOAD_GALLERY, except the dialog is always shown, with y
     * passed through even when it is 0, and always dismissed when a reply arrives.
     */
    public void searchGallery(Context ctx,String uno, final int y,final Handler handler) {
        mprogDialog = MyProgressDialog.show(ctx, "", "", true, true, y, null);

        String lat = RdValue.getInstance().getLat();
        String lon = RdValue.getInstance().getLon();

        String url = Network.URL_LOAD_GALLERY + uno + ".json";
        if(lat!=null && !lat.equals("") && lon!=null && !lon.equals("")) {
            url += "?latitude="+lat+"&longitude="+lon;
        }

        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 1:
                        handler.sendEmptyMessage(30);
                        dismissDialog();
                        break;
                    case 2:
                        String ret = (String)message.obj;
                        try {
                            String res = new JSONObject(ret).getString("result_code");
                            if(res.equals("200")) {
                                Message msg = Message.obtain(handler,10,ret);
                                handler.sendMessage(msg);
                            }
                            else if(res.equals("404")) handler.sendEmptyMessage(20);
                            else handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                        catch (JSONException e) {
                            handler.sendEmptyMessage(30);
                            dismissDialog();
                        }
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).get(url);
    }

    /**
     * Registers this device with the timeline API by posting a form with the device id, a fixed
     * type "A", Build.MODEL, the OS release string and the language. The reply handler reads the
     * body on what 2 and discards it, so the result is not reported to anyone.
     */
    public void registDevice(Context ctx) {
        String url = Network.URL_REG_DEVICE;

        if(mUDID==null) { ADLIBrUDID.syncContext(ctx); mUDID = ADLIBrUDID.getOpenUDIDInContext();}
        String model = Build.MODEL;
        String ver   = Build.VERSION.RELEASE;
        Locale locale = ctx.getResources().getConfiguration().locale;
        String lc = locale.getLanguage();

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("device_id", mUDID));
        nvps.add(new BasicNameValuePair("type", "A"));
        nvps.add(new BasicNameValuePair("model",model));
        nvps.add(new BasicNameValuePair("os_ver",ver));
        nvps.add(new BasicNameValuePair("locale",lc));

        UrlEncodedFormEntity p_entity = null;

        try {
            p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
        }
        catch (Exception e) {
        }
        Handler oHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what){
                    case 2:
                        String ret = (String)message.obj;
                        break;
                    default:
                        break;
                }
            }
        };
        new HttpConnection(oHandler).post(url, p_entity);
    }

    /**
     * Closes the shared dialog and clears the reference, so a later call, such as from another
     * request's handler, does nothing.
     */
    private void dismissDialog() {
        if (mprogDialog != null) {
            mprogDialog.dismiss();
            mprogDialog = null;
        }
    }
}
