/*
 * Maps the user-related calls of one JSON web API onto plain Java methods: social and manual
 * login, registration, password changes, profile reads and edits, friends, notifications, stored
 * texts and images, and device token registration. Every method except verify builds a list of
 * form pairs whose "class" and "action" values pick the server operation, posts it with the
 * inherited connectPost to one fixed URL, reads the reply into a string, logs it, and parses it as
 * a JSON object. The reply's "err_no" (register may use "err_code" instead) is compared to the
 * inherited STATUS_OK; on success the "data" member is copied into User, Notification, Wallpaper
 * or Model objects, and otherwise the reply goes to the inherited error or getError. The login
 * methods fill User.id, appId and token from the reply's member_id, user_id and token, the same
 * keys most other methods post. The class keeps no fields of its own, so calls share no state here
 * and may come in any order.
 */
package com.dorretra.android.http;

import android.content.Context;

import com.dorretra.android.http.core.RestConnection;
import com.dorretra.android.http.exception.RegisteredException;
import com.dorretra.android.http.exception.RegisteredFbException;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.Model;
import com.dorretra.android.model.Notification;
import com.dorretra.android.model.User;
import com.dorretra.android.model.Wallpaper;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.StringUtil;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Gets its transport and status helpers from RestConnection: connectPost, connectGet,
 * isNetworkConnected, error, getError and STATUS_OK are all inherited. Each public method opens
 * its own request and keeps nothing after it returns, so one instance can serve any number of
 * calls.
 */
public class UserConnection extends RestConnection {
	
	/**
	 * Social login: posts the caller's profile fields under action "mobile_login" with device_type
	 * "android", and returns a new User built from the reply. It returns null when connectPost
	 * yields no stream, and throws SniffException before any request when isNetworkConnected
	 * reports no network.
	 */
	public User login(Context context,String userid, String email, 
			String first_name, String last_name, String gender, 
			String photo, String type, String ip, String birthday) throws Exception, SniffException{
		
		User user=null;
		try{
			// Only the two login methods and getMyProfile check connectivity first; the other
			// methods post straight away and leave a missing network to show up as whatever
			// connectPost throws or returns.
			if(isNetworkConnected(context)){
				// The 15 is only an initial capacity hint; ArrayList grows on its own, so adding
				// more pairs than this needs no change here.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
				nameValuePairs.add(new BasicNameValuePair("class", "user"));
				nameValuePairs.add(new BasicNameValuePair("action", "mobile_login"));
				nameValuePairs.add(new BasicNameValuePair("user_id", userid));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("first_name", first_name));
				nameValuePairs.add(new BasicNameValuePair("last_name", last_name));
				nameValuePairs.add(new BasicNameValuePair("gender", gender));
				nameValuePairs.add(new BasicNameValuePair("birthday", birthday));
				nameValuePairs.add(new BasicNameValuePair("photo", photo));
				nameValuePairs.add(new BasicNameValuePair("type", type));
				nameValuePairs.add(new BasicNameValuePair("ip", ip));
				nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
				
				// A null stream means nothing is parsed and user stays null, so the caller gets
				// null back with no exception.
				InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
				if (is != null) {
					String response = StringUtil.streamToString(is);
					Debug.i(response);
					// The cast assumes the reply's top level is a JSON object; a reply that is an
					// array or a bare value throws ClassCastException, and a body that is not JSON
					// at all throws JSONException, both rethrown unchanged by the catch below.
					JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
					// getString throws JSONException when "err_no" is absent; the value is
					// compared to STATUS_OK as text, so any other string counts as a failure.
					String status = jsonObj.getString("err_no");
					if (status.equals(STATUS_OK)){
						// Here "data" must be a single object; getMyProfile reads it as an array
						// instead, so the two parsing paths are not interchangeable.
						JSONObject jsonData = jsonObj.getJSONObject("data");
						user = new User();
						// Two identifiers are kept apart: member_id goes to id and user_id goes to
						// appId. Each getString below throws JSONException if its key is missing,
						// which aborts the whole login.
						user.id = jsonData.getString("member_id");
						user.appId = jsonData.getString("user_id");
						user.email = jsonData.getString("email");
						// The display name comes from the reply's own "name" key, whereas the
						// manual login copies first_name into name.
						user.name = jsonData.getString("name");
						user.firstName = jsonData.getString("first_name");
						user.lastName = jsonData.getString("last_name");
						user.gender = jsonData.getString("gender");
						user.photo = jsonData.getString("photo");
						user.interests = jsonData.getString("interests");
						user.sports = jsonData.getString("sports");
						user.type = jsonData.getString("type");
						user.category = jsonData.getString("member_type");
						user.dob = jsonData.getString("birthday");
						user.token = jsonData.getString("token");
						user.loginType = jsonData.getString("login_type");
						// The social login always sets firstLogin to 0 and does not read a
						// first_login key; only the manual login takes it from the reply.
						user.firstLogin =  0;
						// isNull is true both for a missing key and for a JSON null, and either
						// case gives 0; otherwise the text is parsed, so "1" becomes 1 and
						// non-numeric text such as "yes" throws NumberFormatException.
						user.readPrivacy =  jsonData.isNull("flag_read_privacy_policy")?0:Integer.valueOf(jsonData.getString("flag_read_privacy_policy"));
						user.readTerm =  jsonData.isNull("flag_read_term_condition")?0:Integer.valueOf(jsonData.getString("flag_read_term_condition"));
						// replace removes every occurrence of the literal text "false", so a
						// birthday that arrives as "false" is stored as the empty string, while
						// text without that word is kept as it is.
						user.dob = user.dob.replace("false", "");
						Debug.i(user.gender);
						// The photo value arrives URL-encoded and is decoded as UTF-8, so
						// "my%20pic.jpg" becomes "my pic.jpg" and a "+" becomes a space; an empty
						// value is left as the empty string.
						if(!user.photo.equals(""))
							user.photo = URLDecoder.decode(user.photo, "UTF-8");
					}else{
						// Any non-OK reply goes whole to the inherited error handler; if that
						// handler returns rather than throws, the method goes on and returns null.
						error(jsonObj);
					}
					is.close();
				}
			}
			else{
				// Thrown inside the try, so it passes through the catch below and reaches the
				// caller unchanged.
				throw new SniffException("Connection problem, please check your internet connection");
			}
		}catch(Exception ex){
			// The catch only rethrows, so callers see the original exception type, for example
			// SniffException, JSONException or NumberFormatException, with no wrapping.
			throw ex;
		}
		return user;
	}
	
	/**
	 * Refreshes a profile into the caller's User rather than creating one: the fields listed below
	 * are overwritten in place and the same reference is returned. Fields the reply does not
	 * carry, such as id, appId and token, keep their old values. user must be non-null when the
	 * reply is OK, or the first field assignment throws NullPointerException.
	 */
	public User getMyProfile(Context context,User user,String memberid, String userid, String token) throws Exception, SniffException{
		try{
			if(isNetworkConnected(context)){
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
				nameValuePairs.add(new BasicNameValuePair("class", "user"));
				nameValuePairs.add(new BasicNameValuePair("action", "get_my_profile"));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				nameValuePairs.add(new BasicNameValuePair("user_id", userid));
				nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
				
				InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
				if (is != null) {
					String response = StringUtil.streamToString(is);
					Debug.i(response);
					JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
					String status = jsonObj.getString("err_no");
					if (status.equals(STATUS_OK)){
						// "data" is read as an array and only its first element is used; an empty
						// array makes get(0) throw JSONException, and any further elements are
						// ignored.
						JSONObject jsonData = (JSONObject) jsonObj.getJSONArray("data").get(0);
						user.email = jsonData.getString("email");
						user.firstName = jsonData.getString("first_name");
						user.lastName = jsonData.getString("last_name");
						user.gender = jsonData.getString("gender");
						user.photo = jsonData.getString("photo");
						user.interests = jsonData.getString("interests");
						user.sports = jsonData.getString("sports");
						// Unlike both login methods, the birthday is stored exactly as received,
						// with no removal of the text "false".
						user.dob = jsonData.getString("birthday");
						Debug.i(user.gender);
						if(!user.photo.equals(""))
							user.photo = URLDecoder.decode(user.photo, "UTF-8");
					}else{
						error(jsonObj);
					}
					is.close();
				}
			}
			else{
				throw new SniffException("Connection problem, please check your internet connection");
			}
		}catch(Exception ex){
			throw ex;
		}
		return user;
	}
	
	/**
	 * Manual login: posts email and password under action "manual_login" and builds a new User
	 * from the reply in the same way as the social login, differing only in the name, firstLogin
	 * and flag fields noted below.
	 */
	public User login(Context context,String email, String password) throws Exception, SniffException{
		User user=null;
		try{
			if(isNetworkConnected(context)){
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
				nameValuePairs.add(new BasicNameValuePair("class", "user"));
				nameValuePairs.add(new BasicNameValuePair("action", "manual_login"));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
				
				InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
				if (is != null) {
					String response = StringUtil.streamToString(is);
					Debug.i(response);
					JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
					String status = jsonObj.getString("err_no");
					if (status.equals(STATUS_OK)){
						JSONObject jsonData = jsonObj.getJSONObject("data");
						user = new User();
						user.id = jsonData.getString("member_id");
						user.appId = jsonData.getString("user_id");
						user.email = jsonData.getString("email");
						// name is a copy of first_name here, so name and firstName hold the same
						// text after a manual login.
						user.name = jsonData.getString("first_name");
						user.firstName = jsonData.getString("first_name");
						user.lastName = jsonData.getString("last_name");
						user.gender = jsonData.getString("gender");
						user.photo = jsonData.getString("photo");
						user.interests = jsonData.getString("interests");
						user.sports = jsonData.getString("sports");
						user.type = jsonData.getString("type");
						user.category = jsonData.getString("member_type");
						user.dob = jsonData.getString("birthday");
						user.token = jsonData.getString("token");
						user.loginType = jsonData.getString("login_type");
						// These three flags are parsed with no isNull guard, unlike the social
						// login: a missing key throws JSONException, a JSON null or a non-numeric
						// value throws NumberFormatException, and "0" or "1" parse to 0 or 1.
						user.firstLogin = Integer.valueOf(jsonData.getString("first_login"));
						user.readPrivacy = Integer.valueOf(jsonData.getString("flag_read_privacy_policy"));
						user.readTerm = Integer.valueOf(jsonData.getString("flag_read_term_condition"));
						user.dob = user.dob.replace("false", "");
						Debug.i(user.gender);
						if(!user.photo.equals(""))
							user.photo = URLDecoder.decode(user.photo, "UTF-8");
					}else{
						error(jsonObj);
					}
					is.close();
				}
			}
			else{
				throw new SniffException("Connection problem, please check your internet connection");
			}
		}catch(Exception ex){
			throw ex;
		}
		return user;
	}
	
	/**
	 * Registration posts the account fields with device_type "android" and returns nothing, so
	 * success is simply the absence of an exception. There is no connectivity check, and a null
	 * stream ends the method silently.
	 */
	public void register(String email,String password,String term,String privacy,String first_name,String last_name)throws Exception,SniffException,RegisteredFbException,RegisteredException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "register"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("term_condition", term));
			nameValuePairs.add(new BasicNameValuePair("privacy_policy", privacy));
			nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
			nameValuePairs.add(new BasicNameValuePair("first_name", first_name));
			nameValuePairs.add(new BasicNameValuePair("last_name", last_name));
			
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				// The stream is closed as soon as the body is read, before parsing, so it is
				// released even when a later step throws.
				is.close();
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				// The status comes from "err_code" when that key is present and not JSON null, and
				// from "err_no" otherwise; either one is then compared to STATUS_OK.
				String status = "";
				if(!jsonObj.isNull("err_code"))
					status = jsonObj.getString("err_code");
				else
					status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					// Two codes get their own exception types, both carrying the server's err_msg:
					// "23" raises RegisteredFbException and "22" raises RegisteredException. For
					// example, a reply with err_code "22" throws RegisteredException, and any
					// other non-OK code falls through to error.
					if(status.equals("23"))
						throw new RegisteredFbException(jsonObj.getString("err_msg"));
					else if(status.equals("22"))
						throw new RegisteredException(jsonObj.getString("err_msg"));
					else
						error(jsonObj);
				}
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	
	
	/**
	 * Sends the old, new and confirmation passwords as given under the keys current_password,
	 * new_password and confirm_new_password; no comparison between new_password and
	 * confirm_password is made here, so any mismatch is left to the server's reply.
	 */
	public void changePassword(String memberid,String userid,String token,String email,String new_password,String confirm_password,String old_password)throws Exception,SniffException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("action", "change_password"));
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("new_password", new_password));
			nameValuePairs.add(new BasicNameValuePair("confirm_new_password", confirm_password));
			nameValuePairs.add(new BasicNameValuePair("current_password", old_password));
			
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Needs only an email, with no token or identifiers, so it can be called without a logged-in
	 * User.
	 */
	public void forgotPassword(String email)throws Exception,SniffException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "forgot_password"));
			nameValuePairs.add(new BasicNameValuePair("email", email));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Posts the caller's accept value under the key "status". The reply is only logged and is
	 * never parsed, so a server-side failure does not reach the caller; only exceptions from
	 * connectPost or from reading the stream do.
	 */
	public void updateTerms(String email,String accept)throws Exception,SniffException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "update_terms_of_service"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("status", accept));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Same shape as updateTerms with action "update_privacy_policy": the accept value goes under
	 * "status" and the reply is only logged, with no err_no check.
	 */
	public void updatePrivacy(String email,String accept)throws Exception,SniffException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "update_privacy_policy"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("status", accept));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Returns the notifications in reply order, or null both when connectPost yields no stream and
	 * when "data" is an empty array, so callers must handle null rather than an empty list.
	 */
	public ArrayList<Notification> getNotification(String memberid,String userid,String token)throws Exception,SniffException,TokenInvalidException{
		ArrayList<Notification> list = null;
		try{
			// Capacity 4 is only a hint; five pairs are added and the list simply grows.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_notification"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0){
						list = new ArrayList<Notification>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonData = jsonArr.getJSONObject(i);
							Notification notification = new Notification();
							// Reply keys map onto differently named fields: title goes to content,
							// notif_time to time, member_name to username, and event_type to type.
							// A missing key in any element throws JSONException and discards the
							// whole list.
							notification.content  = jsonData.getString("title");
							notification.photo  = jsonData.getString("photo");
							notification.time  = jsonData.getString("notif_time");
							notification.username  = jsonData.getString("member_name");
							notification.eventId  = jsonData.getString("event_id");
							notification.type = jsonData.getString("event_type");
							if(!notification.photo.equals(""))
								notification.photo = URLDecoder.decode(notification.photo, "UTF-8");
							list.add(notification);
						}
					}
					
				}else{
					error(jsonObj);
				}
				is.close();
			}
			
		}catch(Exception ex){
			throw ex;
		}
		return list;
	}
	
	
	/**
	 * Lists the caller's friends for one event_id, each with its invited_status. The result is
	 * null for no stream or an empty "data" array.
	 */
	public ArrayList<User> getZapFriend(String memberid,String userid,String token,String event)throws Exception, SniffException{
		ArrayList<User> list = null;
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_friend_list_by_event"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_id", event));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0){
						list = new ArrayList<User>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonData = jsonArr.getJSONObject(i);
							User user = new User();
							user.id = jsonData.getString("id");
							user.name = jsonData.getString("full_name");
							user.photo = jsonData.getString("photo");
							user.inviteStatus = jsonData.getString("invited_status");
							if(!user.photo.equals(""))
								user.photo = URLDecoder.decode(user.photo, "UTF-8");
							list.add(user);
						}
					}
					
				}else{
					// On a non-OK reply this method always throws a SniffException whose message
					// comes from the inherited getError, instead of passing the reply to error as
					// most other methods do.
					throw new SniffException(getError(jsonObj));
				}
				is.close();
			}
			
		}catch(Exception ex){
			throw ex;
		}
		return list;
	}
	
	
	/**
	 * The type argument is not sent to the server; it only picks which array inside the "data"
	 * object is read, so type "x" reads data.x. A type that names no array there throws
	 * JSONException, and an empty array gives a null result.
	 */
	public ArrayList<User> getFriendList(String memberid,String userid,String token,String type)throws Exception, SniffException, TokenInvalidException{
		ArrayList<User> list = null;
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_friend_list"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					
					JSONArray jsonArr = jsonObj.getJSONObject("data").getJSONArray(type);
					int length = jsonArr.length();
					if(length>0){
						list = new ArrayList<User>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonData = jsonArr.getJSONObject(i);
							User user = new User();
							user.id = jsonData.getString("id");
							user.name = jsonData.getString("full_name");
							user.photo = jsonData.getString("photo");
							if(!user.photo.equals(""))
								user.photo = URLDecoder.decode(user.photo, "UTF-8");
							list.add(user);
						}
					}
					
				}else{
					error(jsonObj);
				}
				is.close();
			}
			
		}catch(Exception ex){
			throw ex;
		}
		return list;
	}
	
	/**
	 * Answers a friend request by forwarding status unchanged under the key "status"; which values
	 * the server accepts is not decided here.
	 */
	public void accept(String memberid,String userid,String token,String friendid,String status)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "response_request_friend"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("friend_id", friendid));
			nameValuePairs.add(new BasicNameValuePair("status", status));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				// Named statuss because the parameter is already called status, and Java does not
				// allow a local variable with the same name as a parameter.
				String statuss = jsonObj.getString("err_no");
				if (!statuss.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Posts friend_id and status under action "block_unblock_friend", so one call serves both
	 * blocking and unblocking depending on the value the caller passes.
	 */
	public void block(String memberid,String userid,String token,String friendid,String status)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "block_unblock_friend"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("friend_id", friendid));
			nameValuePairs.add(new BasicNameValuePair("status", status));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String statuss = jsonObj.getString("err_no");
				if (!statuss.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Searches users by keyword. Each result's id is read from "member_id", whereas getZapFriend
	 * and getFriendList read "id", so the same User.id field can come from different keys
	 * depending on the call.
	 */
	public ArrayList<User> searchUser(String memberid,String userid,String token,String keyword)throws Exception, SniffException, TokenInvalidException{
		ArrayList<User> list = null;
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_all_user"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("keyword", keyword));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0){
						list = new ArrayList<User>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonData = jsonArr.getJSONObject(i);
							User user = new User();
							user.id = jsonData.getString("member_id");
							user.name = jsonData.getString("full_name");
							user.photo = jsonData.getString("photo");
							if(!user.photo.equals(""))
								user.photo = URLDecoder.decode(user.photo, "UTF-8");
							list.add(user);
						}
					}
					
				}else{
					error(jsonObj);
				}
				is.close();
			}
			
		}catch(Exception ex){
			throw ex;
		}
		return list;
	}
	
	/**
	 * Sends a friend request to friendid; nothing is returned, and a non-OK reply goes to error.
	 */
	public void requestFriend(String memberid,String userid,String token,String friendid)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "add_friend"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("friend_id", friendid));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
			
		}catch(Exception ex){
			throw ex;
		}
	}
	
	
	
	
	/**
	 * Posts every profile field, including photo and gender, as a string exactly as given. No User
	 * object is updated here; getMyProfile is the call that reads the stored values back into one.
	 */
	public void edit(String memberid,String userid,String token,String interests,String sports,String first_name,String last_name,String dob,String photo,String gender)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "edit_profile"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("interests", interests));
			nameValuePairs.add(new BasicNameValuePair("sports", sports));
			nameValuePairs.add(new BasicNameValuePair("first_name", first_name));
			nameValuePairs.add(new BasicNameValuePair("last_name", last_name));
			nameValuePairs.add(new BasicNameValuePair("birthday", dob));
			nameValuePairs.add(new BasicNameValuePair("photo", photo));
			nameValuePairs.add(new BasicNameValuePair("gender", gender));
			
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * The email argument is posted under the key "username", not "email".
	 */
	public void feedback(String memberid,String userid,String token,String feedback,String email)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "feedback"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("feedback", feedback));
			nameValuePairs.add(new BasicNameValuePair("username", email));
			
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Returns the first element's "content_description", or the empty string when connectPost
	 * yields no stream or "data" is empty; any further elements are ignored.
	 */
	public String getPrivacy(String memberid,String userid,String token)throws Exception, SniffException, TokenInvalidException{
		try{
			String privacy = "";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_privacy_policy"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0)
						privacy = jsonArr.getJSONObject(0).getString("content_description");
				}else{
					error(jsonObj);
				}
				is.close();
			}
			return privacy;	
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Same flow as getPrivacy, except that the text is read from the first element's "content"
	 * key.
	 */
	public String getTerms(String memberid,String userid,String token)throws Exception, SniffException, TokenInvalidException{
		try{
			String terms = "";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_terms_of_service"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0)
						terms = jsonArr.getJSONObject(0).getString("content");
				}else{
					error(jsonObj);
				}
				is.close();
			}
			return terms;	
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Returns wallpapers in reply order, or null for no stream or an empty "data" array. Unlike
	 * the user and notification photos, the wallpaper photo value is stored without URL decoding.
	 */
	public ArrayList<Wallpaper> getWallpaperList(String memberid,String userid,String token)throws Exception, SniffException, TokenInvalidException{
		ArrayList<Wallpaper> list = null;
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_wallpapers"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0){
						list = new ArrayList<Wallpaper>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonData = jsonArr.getJSONObject(i);
							Wallpaper wallpaper = new Wallpaper();
							wallpaper.id = jsonData.getString("wallpaper_id");
							wallpaper.title = jsonData.getString("wallpaper_title");
							wallpaper.photo = jsonData.getString("photo");
							list.add(wallpaper);
						}
					}
				}else{
					error(jsonObj);
				}
				is.close();
			}
			return list;	
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Stores each FAQ entry in the generic Model type: the question goes into id and the answer
	 * into name, so readers of the list must use those two fields that way.
	 */
	public ArrayList<Model> getFAQ(String memberid,String userid,String token)throws Exception, SniffException, TokenInvalidException{
		ArrayList<Model> list = null;
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_faq"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0){
						list = new ArrayList<Model>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonData = jsonArr.getJSONObject(i);
							Model model = new Model();
							model.id = jsonData.getString("question");
							model.name = jsonData.getString("answer");
							list.add(model);
						}
					}
				}else{
					error(jsonObj);
				}
				is.close();
			}
			return list;	
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Returns the first element's "ads_image" value, or the empty string when there is no stream
	 * or no element; the value is not URL-decoded.
	 */
	public String getAds(String memberid,String userid,String token)throws Exception, SniffException, TokenInvalidException{
		try{
			String ads = "";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_advertisement"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0)
						ads = jsonArr.getJSONObject(0).getString("ads_image");
				}else{
					error(jsonObj);
				}
				is.close();
			}
			return ads;	
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Posts the session values under action "mobile_logout"; a non-OK reply goes to error, and no
	 * local state is cleared here.
	 */
	public void logout(String memberid,String userid,String token)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "mobile_logout"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Posts only user_id and the registration id under action "update_reg_id"; no token or
	 * member_id is sent.
	 */
	public void registerGcm(String userid,String regid)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "update_reg_id"));
			nameValuePairs.add(new BasicNameValuePair("reg_id", regid));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * The only method here that posts class "crm" instead of "user". The crm token goes under
	 * "device_token_crm" and the user's session token goes under "token", together with
	 * device_type "android" and the email.
	 */
	public void registerCrmGcm(String userid,String crm_gcm_token,String user_token,String email)throws Exception, SniffException, TokenInvalidException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
			nameValuePairs.add(new BasicNameValuePair("class", "crm"));
			nameValuePairs.add(new BasicNameValuePair("action", "crm_update_device_token"));
			nameValuePairs.add(new BasicNameValuePair("device_token_crm", crm_gcm_token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("token", user_token));
			nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					error(jsonObj);
				}
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Posts only class and action, with no identifiers or token, and returns the first element's
	 * "photo" value, or the empty string when there is no stream or no element.
	 */
	public String getSplash()throws Exception, SniffException, TokenInvalidException{
		try{
			String splash = "";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_splash_screen"));
			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (status.equals(STATUS_OK)){
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if(length>0)
						splash = jsonArr.getJSONObject(0).getString("photo");
				}else{
					error(jsonObj);
				}
				is.close();
			}
			return splash;	
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Reports a comment by comment_id. Like getZapFriend, a non-OK reply always raises a
	 * SniffException built from getError instead of going to error.
	 */
	public void reportComment(String memberid,String userid,String token,String commentid)throws Exception, SniffException{
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "user"));
			nameValuePairs.add(new BasicNameValuePair("action", "report_comment"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("comment_id", commentid));

			InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);				
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					throw new SniffException(getError(jsonObj));
				}
				is.close();
			}
			
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * The only GET call here: it fetches the caller's full URL through connectGet with no form
	 * pairs, and on an OK reply returns the server's "err_msg" text. It returns the empty string
	 * when connectGet yields no stream.
	 */
	public String verify(String url)throws Exception, SniffException{
		String success = "";
		try{
			InputStream is = connectGet(url);
			if (is != null) {
				String response = StringUtil.streamToString(is);
				Debug.i(response);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
				String status = jsonObj.getString("err_no");
				if (!status.equals(STATUS_OK)){
					throw new SniffException(getError(jsonObj));
				}
				// This line is reached only when the status is OK, because a non-OK status has
				// already thrown, so the message returned always comes from a successful reply.
				success = jsonObj.getString("err_msg");
				is.close();
			}
		}catch(Exception ex){
			throw ex;
		}
		return success;
	}
}
