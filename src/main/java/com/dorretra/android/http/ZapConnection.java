/*
 * Client calls for an event-voting web API. Every public method builds a form with "class" set to
 * "event" and an "action" that names the operation, adds the caller's token, user_id and
 * member_id, and posts it to one fixed endpoint. The JSON reply's "err_no" is compared with
 * STATUS_OK before any data is read. Most methods send url-encoded pairs through the inherited
 * connectPost. createMultipart instead builds its own HttpClient and multipart body so photos can
 * travel as file parts. Calls share no state, so they can be made in any order.
 */
package com.dorretra.android.http;

import com.dorretra.android.http.core.RestConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.Event;
import com.dorretra.android.model.EventDetail;
import com.dorretra.android.model.EventOption;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Base64;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.StringUtil;
import com.dorretra.android.util.Util;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Methods keep no fields; every value they need comes in as a parameter, so one instance can serve
 * any number of calls.
 */
public class ZapConnection extends RestConnection {	
	/**
	 * Registers a new event with its options and returns the server's "event_id", or "" when the
	 * response has no content stream. The five arrays run in parallel: index i of each holds
	 * option i's title, price, address, description and photo path. Each array must be non-null,
	 * because reading .length on a null array throws. An empty array sends no parts for that
	 * field. A non-OK "err_no" becomes a SniffException carrying getError's text.
	 */
	public String createMultipart(
			String memberid, String userid, String token,
			String topic, String date, String time, String cuttof, String cutoffTime,
			String[] optionTitles, String[] prices, String[] address,
			String[] descriptions, String[] photos
			) throws Exception, SniffException {
		String eventId = "";
		try {
			// BROWSER_COMPATIBLE makes HttpMime write each part with only a Content-Disposition
			// header, as an HTML form would.
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpPost postRequest = new HttpPost("https://api.example/index.php/api/");
	        // This UTF-8 charset is given only to the free-text parts (topic, option titles,
	        // addresses, descriptions). Ids, dates, times and prices use StringBody's default
	        // charset.
	        Charset chars = Charset.forName("UTF-8");
	        
			reqEntity.addPart("class", new StringBody("event"));
			reqEntity.addPart("action", new StringBody("reg_zap"));
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("user_id", new StringBody(userid));
			reqEntity.addPart("member_id", new StringBody(memberid));
			reqEntity.addPart("topic", new StringBody(topic, chars));
			reqEntity.addPart("date", new StringBody(date));
			reqEntity.addPart("time", new StringBody(time));
			reqEntity.addPart("cut_off_date", new StringBody(cuttof));
			reqEntity.addPart("cut_off_time", new StringBody(cutoffTime));
			
			// Each title becomes its own repeated "option_title[]" part, so array order is wire
			// order. For example, {"A","B"} sends two parts, "A" then "B".
			if ( optionTitles.length > 0 ) {
				for ( String s: optionTitles) {
					reqEntity.addPart("option_title[]", new StringBody(s, chars));					
				}
			}
			if ( prices.length > 0 ) {
				for ( String s: prices) {
					reqEntity.addPart("price[]", new StringBody(s));					
				}
			}
			if ( address.length > 0 ) {
				for ( String s: address) {
					reqEntity.addPart("address[]", new StringBody(s, chars));					
				}
			}
			if ( descriptions.length > 0 ) {
				for ( String s: descriptions) {
					reqEntity.addPart("description[]", new StringBody(s, chars));					
				}
			}
			if ( photos.length > 0 ) {
				for ( String s: photos) {
					// Callers may pass "" for options without a picture. Each file is read fully
					// into memory before sending.
					if ( !s.equals("") ) {
						byte[] bytes = FileUtils.readFileToByteArray(new File(s));
						// The part's file name comes from the path. The server pairs photos with
						// options by order alone.
						ByteArrayBody bab = new ByteArrayBody(bytes, Util.getFileName(s, false));
						reqEntity.addPart("photo[]", bab);	
						Debug.i("With photo " + s);
						Debug.i("Size " + String.valueOf(bytes.length));
					} else {
						// An empty file part, as a form sends for no file, keeps later photos at their option's index.
						reqEntity.addPart("photo[]", new ByteArrayBody(new byte[0], ""));
					}
				}
			}
			
			postRequest.setEntity(reqEntity);
            // The call blocks until the server replies, and a network failure throws out of the
            // method.
            HttpResponse response = httpClient.execute(postRequest);

            HttpEntity resEntity = response.getEntity();

            InputStream is = resEntity.getContent();

            if (is != null) {
            	String response_string = StringUtil.streamToString(is);
            	is.close();
            	// Shutting down the connection manager is safe only here, after streamToString has
            	// read the whole body.
            	httpClient.getConnectionManager().shutdown();
				Debug.i(response_string);
				// The cast assumes the reply is a JSON object. A reply that is a top-level array
				// makes nextValue return a JSONArray, and the cast then throws ClassCastException.
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				// getString throws JSONException when "err_no" is missing, so a malformed reply
				// fails before the status check.
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				// "event_id" is required on success. If it is absent, getString throws instead of
				// returning "".
				eventId = jsonObj.getString("event_id");
				
            }
            return eventId;
		} catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * Sends the same "reg_zap" request as createMultipart, but as url-encoded pairs instead of
	 * multipart, so photos travel as text fields rather than file parts. It has no cut-off time
	 * field. Returns the new event id, or "" when the response has no body stream.
	 */
	public String create(
			String memberid, String userid, String token,
			String topic, String date, String time, String cuttof,
			String[] optionTitles, String[] prices, String[] address,
			String[] descriptions, String[] photos
			) throws Exception, SniffException {
		String eventId = "";
		try {
			// The capacity of 4 is only a starting size; the list grows as pairs are added.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "reg_zap"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("topic", topic));
			nameValuePairs.add(new BasicNameValuePair("date", date));
			nameValuePairs.add(new BasicNameValuePair("time", time));
			nameValuePairs.add(new BasicNameValuePair("cut_off_date", cuttof));
			
			
			// Option fields are sent as repeated "[]" keys in array order, just as createMultipart
			// sends them.
			if ( optionTitles.length > 0 ) {
				for ( String s: optionTitles) {
					nameValuePairs.add(new BasicNameValuePair("option_title[]", s));					
				}
			}
			if ( prices.length > 0 ) {
				for ( String s: prices) {
					nameValuePairs.add(new BasicNameValuePair("price[]", s));					
				}
			}
			if ( address.length > 0 ) {
				for ( String s: address) {
					nameValuePairs.add(new BasicNameValuePair("address[]", s));					
				}
			}
			if ( descriptions.length > 0 ) {
				for ( String s: descriptions) {
					nameValuePairs.add(new BasicNameValuePair("description[]", s));					
				}
			}
			// No "" entries are skipped here. readFileToByteArray throws on a missing or empty
			// path, so every entry must name a readable file.
			if ( photos.length > 0 ) {
				for ( String s: photos) {
					File file = new File(s);
					byte[] bytes = FileUtils.readFileToByteArray(file);
					Debug.i("With photo " + s);
					Debug.i("Size " + String.valueOf(bytes.length));
					// Each photo adds six parallel "[]" fields, which the server lines up by
					// index. Both name and tmp_name carry the local path. The type is always
					// "image/jpeg", whatever the file holds.
					nameValuePairs.add(new BasicNameValuePair("photo[name][]", s));
					nameValuePairs.add(new BasicNameValuePair("photo[type][]", "image/jpeg"));
					nameValuePairs.add(new BasicNameValuePair("photo[tmp_name][]", s));
					// The whole file is Base64-encoded into one text field, so it travels about a
					// third larger than its raw size.
					nameValuePairs.add(new BasicNameValuePair("photo[byte][]", Base64.encodeBytes(bytes)));
					nameValuePairs.add(new BasicNameValuePair("photo[error][]", "0"));
					// The size is the raw byte count, not the encoded length. For example, a
					// 3000-byte file sends "3000".
					nameValuePairs.add(new BasicNameValuePair("photo[size][]", String.valueOf(bytes.length)));
				}
			}
			
			// connectPost is inherited. A null stream skips parsing and returns the initial "".
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
            if (is != null) {
            	String response_string = StringUtil.streamToString(is);
            	is.close();
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				eventId = jsonObj.getString("event_id");
				
            }
            return eventId;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Fetches the event list for the given type and keyword. Returns null when the stream is null,
	 * when "data" is empty, or when "err_no" is not OK and error(jsonObj) returns. Callers must
	 * therefore handle null and never expect an empty list.
	 */
	public ArrayList<Event> getEventList(
			String memberid, String userid, String token,
			String type, String keyword
			) throws Exception, SniffException, TokenInvalidException {
		ArrayList<Event> list = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_zap_list"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			nameValuePairs.add(new BasicNameValuePair("keyword", keyword));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
            if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					// Unlike most methods here, a failed status goes to the inherited error
					// handler instead of throwing SniffException directly. The list stays null if
					// that handler returns.
					error(jsonObj);
				} else {
					// "data" must be present on success. getJSONArray throws when it is missing.
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					int length = jsonArr.length();
					if ( length > 0 ) {
						// The list is created only when at least one event exists, which is why an
						// empty "data" yields null.
						list = new ArrayList<Event>();
						for (int i = 0; i < length; i++) {
							JSONObject jsonData = jsonArr.getJSONObject(i);
							Event event = new Event();
							event.id = jsonData.getString("event_id");
							event.title = jsonData.getString("event_title");
							event.date = jsonData.getString("event_date");
							event.time = jsonData.getString("event_time");
							event.cutoffDate = jsonData.getString("event_cut_off_date");
							// The cut-off time defaults to "". isNull is true both when the key is
							// absent and when it holds JSON null, and either case keeps the "".
							event.cutoffTime = "";
							if ( jsonData.isNull("event_cut_off_time") == false ) {
								event.cutoffTime = jsonData.getString("event_cut_off_time");
							}
							event.user = jsonData.getString("member_created");
							// Attendee count and time left stay as strings here, copied as the
							// server sends them.
							event.numberOfAttendee = jsonData.getString("attendee_number");
							event.type = jsonData.getString("type");
							event.timeLeft = jsonData.getString("time_left");
							
							// "voted" is required for every event. When it is empty, event.voters
							// is never assigned and keeps whatever Event starts with.
							JSONArray jsonVoters = jsonData.getJSONArray("voted");
							int length2 = jsonVoters.length();
							if ( length2 > 0 ) {
								event.voters = new ArrayList<User>();
								for (int k = 0; k < length2; k++) {
									JSONObject jsonVoter = jsonVoters.getJSONObject(k);
									User voter = new User();
									voter.id = jsonVoter.getString("member_id");
									voter.name = jsonVoter.getString("full_name");
									voter.photo = jsonVoter.getString("photo");
									
									// Voter photo values arrive URL-encoded and are decoded as
									// UTF-8. For example, "a%20b.jpg" becomes "a b.jpg", and a "+"
									// would also become a space. Empty values are left as "".
									if ( !voter.photo.equals("") ) {
										voter.photo = URLDecoder.decode(voter.photo,"UTF-8");
									}
									
									event.voters.add(voter);
								}
							}
							list.add(event);
						}
					}
				}
				// The stream is closed only after the whole list has been built from the
				// already-read string.
				is.close();
            }
            return list;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Loads one event's detail and its options. Returns null when the stream is null, and throws
	 * SniffException on a non-OK status. Event fields are read from the top level of the reply,
	 * and option rows come from "data".
	 */
	public EventDetail getDetail(
			String memberid, String userid, String token,
			String id) throws Exception, SniffException {
		EventDetail eventDetail = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "get_zap_detail"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_id", id));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
            	is.close();
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				eventDetail = new EventDetail();
				// "is_confirmed" is kept as the server's string.
				eventDetail.isConfirmed = jsonObj.getString("is_confirmed");
				
				eventDetail.event = new Event();
				eventDetail.event.title = jsonObj.getString("event_title");
				eventDetail.event.user = jsonObj.getString("organized_by");
				eventDetail.event.date = jsonObj.getString("event_date");
				eventDetail.event.time = jsonObj.getString("event_time");
				eventDetail.event.cutoffDate = jsonObj.getString("event_cut_off_date");
				eventDetail.event.feature = jsonObj.getString("event_zap_feature");
				eventDetail.event.type = jsonObj.getString("event_category");
				// org.json getInt accepts a JSON number or a numeric string. When it throws, for a
				// value such as "" or other non-numeric text, the raw string is kept instead. For
				// example, 12 becomes "12" and "" stays "".
				try {
					eventDetail.event.hostOptionId = "" + jsonObj.getInt("host_option_id");
				} catch(Exception e) {
					eventDetail.event.hostOptionId = "" + jsonObj.getString("host_option_id");
				}
				
				eventDetail.event.cutoffTime = "";
				// As in getEventList, an absent or null cut-off time becomes "".
				if ( jsonObj.isNull("event_cut_off_time") == false ) {
					eventDetail.event.cutoffTime = jsonObj.getString("event_cut_off_time");
				}
				
				// An absent or null "pending_votes" becomes "" rather than throwing.
				eventDetail.pendingVotes = (jsonObj.isNull("pending_votes")) ? "" : jsonObj.getString("pending_votes");
				
				JSONArray jsonArr = jsonObj.getJSONArray("data");
				int length = jsonArr.length();
				// eventDetail.options is set only when "data" has rows, so with no options it
				// keeps EventDetail's default.
				if ( length > 0 ) {
					eventDetail.options = new ArrayList<EventOption>();
					for (int i = 0; i < length; i++) {
						EventOption option = new EventOption();
						JSONObject jsonData = jsonArr.getJSONObject(i);
						option.id = jsonData.getString("event_option_id");
						option.title = jsonData.getString("event_title");
						option.price = jsonData.getString("event_price");
						option.address = jsonData.getString("event_address");
						option.photo = jsonData.getString("event_image_large");
						option.description = jsonData.getString("event_description");
						// Integer.valueOf throws NumberFormatException unless the text is a plain
						// integer. A JSON number 3 reads through getString as "3", which gives 3.
						option.numberOfAttendee = Integer.valueOf(jsonData.getString("number_of_attendee"));
						option.hasVote = Integer.valueOf(jsonData.getString("has_voted"));
						// Option voters are always a non-null list here, empty when nobody voted,
						// unlike event voters in getEventList.
						option.voters = new ArrayList<User>();
						
						JSONArray jsonVoters = jsonData.getJSONArray("voted");
						int length2 = jsonVoters.length();
						if ( length2 > 0 ) {
							option.voters = new ArrayList<User>();
							for (int k = 0; k < length2; k++) {
								JSONObject jsonVoter = jsonVoters.getJSONObject(k);
								User voter = new User();
								voter.id = jsonVoter.getString("member_id");
								voter.name = jsonVoter.getString("full_name");
								voter.photo = jsonVoter.getString("photo");
								
								if ( !voter.photo.equals("") ) {
									voter.photo = URLDecoder.decode(voter.photo,"UTF-8");
								}
								
								option.voters.add(voter);
							}
						}
						eventDetail.options.add(option);
					}
				}
				
            }
            return eventDetail;
		} catch(Exception e) {
			throw e;
		}
	}

	

	/**
	 * Confirms the attendee's choice of an option with status_confirm "1". Throws SniffException
	 * when the reply's status is not OK.
	 */
	public void attendeeConfirm(String memberid, String userid, String token, String optionId, String eventId) throws Exception, SniffException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "attendee_confirm_event"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_option_id", optionId));
			nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
			// The value "1" here and "-1" in attendeeCancel share the same action and differ only
			// in this field and the option id.
			nameValuePairs.add(new BasicNameValuePair("status_confirm", "1"));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				// The stream is closed only after the status check passes.
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * Uses the same action as attendeeConfirm but sends an empty option id and status_confirm
	 * "-1".
	 */
	public void attendeeCancel(String memberid, String userid, String token, String eventId) throws Exception, SniffException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "attendee_confirm_event"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_option_id", ""));
			nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
			nameValuePairs.add(new BasicNameValuePair("status_confirm", "-1"));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * Host confirmation names only the option; no event_id is sent with it.
	 */
	public void hostConfirm(String memberid, String userid, String token, String optionId) throws Exception, SniffException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "host_confirm_event"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_option_id", optionId));
			nameValuePairs.add(new BasicNameValuePair("status_confirm", "1"));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Sends "cancel_event" for the given event id and throws SniffException when the reply's
	 * status is not OK.
	 */
	public void cancel(String memberid, String userid, String token, String eventId) throws Exception, SniffException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "cancel_event"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Uses the attendee confirmation action but sends neither an option id nor a status_confirm
	 * field.
	 */
	public void decline(String memberid, String userid, String token, String eventId) throws Exception, SniffException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "attendee_confirm_event"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Deletes history for an event with the type fixed to "hosted". deleteHistory sends the same
	 * action with a caller-chosen type.
	 */
	public void delete(String memberid, String userid, String token, String eventId) throws Exception, SniffException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "delete_event_history"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
			nameValuePairs.add(new BasicNameValuePair("type", "hosted"));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Adds invitees to an event. Each user id is sent as a repeated "friend_id[]" pair, so an
	 * empty array sends none, and a null array throws on .length.
	 */
	public void invite(String memberid, String userid, String token, String eventId, String[] users) throws Exception, SniffException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "add_zap_invitee"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
			
			if ( users.length > 0 ) {
				for (String s: users) {
					nameValuePairs.add(new BasicNameValuePair("friend_id[]", s));
				}
			}
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					throw new SniffException(getError(jsonObj));
				}
				
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Sends the same "delete_event_history" request as delete, with the type supplied by the
	 * caller.
	 */
	public void deleteHistory(String memberid, String userid, String token, String eventId, String type) throws Exception, SniffException, TokenInvalidException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("class", "event"));
			nameValuePairs.add(new BasicNameValuePair("action", "delete_event_history"));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("user_id", userid));
			nameValuePairs.add(new BasicNameValuePair("member_id", memberid));
			nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			
			InputStream is = connectPost("https://api.example/index.php/api/", nameValuePairs);
			
			if (is != null) {
            	String response_string = StringUtil.streamToString(is);
				Debug.i(response_string);
				JSONObject jsonObj = (JSONObject) new JSONTokener(response_string).nextValue();
				
				String status = jsonObj.getString("err_no");
				
				if ( !status.equals(STATUS_OK) ) {
					// A failed status goes to the inherited error handler, as in getEventList. If
					// it returns, the stream is still closed and the method ends normally.
					error(jsonObj);
				}
				
				is.close();
            }
		} catch (Exception e) {
			throw e;
		}
	}
}
