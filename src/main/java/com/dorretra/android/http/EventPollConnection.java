/*
 * Client for a web API's event polls: each method that calls the API collects form fields (class
 * event_poll plus an action, token, user_id and member_id), posts them to a single endpoint and
 * parses the JSON reply. create and edit build a multipart HttpPost so they can attach a photo
 * file, while the other calls go through the inherited connectPost with URL-encoded pairs. Every
 * reply carries err_no, which is compared with the inherited STATUS_OK; a mismatch becomes a
 * SniffException built from getError, except in getList, which passes the reply to error instead.
 * Parsed data fills EventPoll, Comment and EventQuestion objects, and exportExcel hands the
 * returned link to downloadFile to save a local copy. The class declares no fields of its own, so
 * its calls share no state here.
 */
package com.dorretra.android.http;

import com.dorretra.android.http.core.RestConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.Comment;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.EventQuestion;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.StringUtil;
import com.dorretra.android.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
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
 * Extends RestConnection for connectPost, getError, error and STATUS_OK; every request in this
 * class targets the same endpoint URL and picks the operation through the action field.
 */
public class EventPollConnection extends RestConnection{
	/**
	 * Registers a poll without date, time, cut-off or questions and returns the event_code from
	 * the reply, or an empty string if the reply has no body stream. photo must name a readable
	 * file: it is read whole into memory and sent as the photo part, so a missing file fails
	 * before any request is sent.
	 */
	public String create(String memberid,String userid, String token, String mtype, String title,
			String location, String nopax, String description,
			String photo, String feature,String costPax) throws Exception,SniffException{
		String eventId="";
		try{
			// BROWSER_COMPATIBLE mode writes lean part headers in the style that browser form
			// uploads use.
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        // A fresh DefaultHttpClient is made for each call; its connection manager is shut down
	        // once the reply body has been read.
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpPost postRequest = new HttpPost("https://api.sniff.example/index.php/api/");
	        reqEntity.addPart("class",new StringBody("event_poll"));
	        reqEntity.addPart("action",new StringBody("reg_event_poll"));
	        reqEntity.addPart("token",new StringBody(token));
	        reqEntity.addPart("user_id",new StringBody(userid));
	        reqEntity.addPart("member_id", new StringBody(memberid));
	        reqEntity.addPart("member_type", new StringBody(mtype));
	        reqEntity.addPart("event_title", new StringBody(title));
	        reqEntity.addPart("location", new StringBody(location));
	        reqEntity.addPart("no_of_pax", new StringBody(nopax));
	        reqEntity.addPart("description", new StringBody(description));
	        reqEntity.addPart("feature", new StringBody(feature));	   
	        reqEntity.addPart("cost_per_pax", new StringBody(costPax));		                
	        File file = new File(photo);
	        // readFileToByteArray loads the whole file into one array, so memory use grows with
	        // the photo size; bytes.length is the size logged below.
	        byte[] bytes  = FileUtils.readFileToByteArray(file);	        	        		
        	// The part is sent under the file name that Util.getFileName(photo,false) returns.
        	ByteArrayBody bab = new ByteArrayBody(bytes, Util.getFileName(photo,false));			            	
        	reqEntity.addPart("photo", bab);    		
    		Debug.i("With photo "+photo);
    		Debug.i("Size "+bytes.length);
	        postRequest.setEntity(reqEntity);
	        // execute blocks until the response arrives; the body is then read from the entity's
	        // content stream.
	        HttpResponse result = httpClient.execute(postRequest);
	        InputStream is=result.getEntity().getContent();
	        if(is!=null){
	         	// The whole body is read into a string before the stream is closed and the client
	         	// shut down; shutting down first would cut off the stream the body is read from.
	         	String response=StringUtil.streamToString(is);
	         	is.close();
	         	httpClient.getConnectionManager().shutdown();
	         	Debug.i(response);	         	
	         	// The reply must be a JSON object: if nextValue yields an array or plain value,
	         	// the cast throws ClassCastException.
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");
	         	// On success only event_code is taken; any other err_no turns the reply into a
	         	// SniffException carrying getError's text.
	         	if(status.equals(STATUS_OK)){
	         		eventId= jsonObj.getString("event_code");
	         	}else{	         		
	         		throw new SniffException(getError(jsonObj));
	         	}
	         }	         	    
		}catch(Exception e){
			throw e;
		}
		// Stays empty when the entity has no content stream.
		return eventId;		 	
	}	
	/**
	 * Full registration with date, time, cut-off date and time, questions, cost per head and the
	 * can_edit flag; returns the event_code from the reply. It posts the same action,
	 * reg_event_poll, as the shorter overload, so the two differ only in which parts they send.
	 * questions must not be null, since its size is read directly.
	 */
	public String create(String memberid,String userid, String token, String mtype, String title,
			String location, String nopax, String description,
			String photo, String feature,String date,String time, String cutoff,
			String cutofftime, ArrayList<EventQuestion> questions,
			String costPax, int canEdit) throws Exception,SniffException{
		String eventId="";
		try{
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpPost postRequest = new HttpPost("https://api.sniff.example/index.php/api/");
	        reqEntity.addPart("class",new StringBody("event_poll"));
	        reqEntity.addPart("action",new StringBody("reg_event_poll"));	        
	        reqEntity.addPart("token",new StringBody(token));
	        reqEntity.addPart("user_id",new StringBody(userid));
	        reqEntity.addPart("member_id", new StringBody(memberid));
	        reqEntity.addPart("member_type", new StringBody(mtype));
	        reqEntity.addPart("event_title", new StringBody(title));
	        reqEntity.addPart("location", new StringBody(location));
	        reqEntity.addPart("no_of_pax", new StringBody(nopax));
	        reqEntity.addPart("description", new StringBody(description));
	        reqEntity.addPart("feature", new StringBody(feature));	      
	        reqEntity.addPart("event_date", new StringBody(date));
	        reqEntity.addPart("event_time", new StringBody(time));
	        reqEntity.addPart("cut_off_date", new StringBody(cutoff));
	        reqEntity.addPart("cut_off_time", new StringBody(cutofftime));
	        reqEntity.addPart("cost_per_pax", new StringBody(costPax));
	        // canEdit is sent as its decimal text, e.g. 1 becomes "1".
	        reqEntity.addPart("can_edit", new StringBody(canEdit+""));		                	        		        		        		    		       
    		// Each question adds four parts in a fixed order: question[], option_1[], option_2[],
    		// option_3[]. Repeating the same bracketed names forms parallel lists in which
    		// position i belongs to question i, so two questions send eight parts. An empty list
    		// sends no question parts at all.
    		int size=questions.size();
    		for(int i=0;i<size;i++){
    			EventQuestion question=questions.get(i);
    			reqEntity.addPart("question[]", new StringBody(question.question));
        		reqEntity.addPart("option_1[]", new StringBody(question.option1));
        		reqEntity.addPart("option_2[]", new StringBody(question.option2));
        		reqEntity.addPart("option_3[]", new StringBody(question.option3));
    		}	                    		    		
    		        	    		
	        // This overload reads the photo on every call: a null path throws
	        // NullPointerException, and a path to no file throws IOException from
	        // readFileToByteArray.
	        File file = new File(photo);
	        byte[] bytes  = FileUtils.readFileToByteArray(file);	        	        		
        	ByteArrayBody bab = new ByteArrayBody(bytes, Util.getFileName(photo,false));			            	
        	reqEntity.addPart("photo", bab);   
    		
    		Debug.i("With photo X"+photo);
    		Debug.i("Size "+bytes.length);
	        postRequest.setEntity(reqEntity);
	        HttpResponse result = httpClient.execute(postRequest);
	        InputStream is=result.getEntity().getContent();
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	is.close();
	         	httpClient.getConnectionManager().shutdown();
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");
	         	if(status.equals(STATUS_OK)){
	         		eventId= jsonObj.getString("event_code");
	         	}else{
	         		throw new SniffException(getError(jsonObj));
	         	}
	         }	         	    
		}catch(Exception e){
			throw e;
		}
		return eventId;		 	
	}	
	/**
	 * Fetches the poll list for one feature value and order_by and returns it as EventPoll objects
	 * with their comments, or null when the server sends an empty data array or no body. A failing
	 * err_no is passed to error rather than thrown here, so what follows depends on error; if it
	 * returns, the list stays null. Every event gets type set to the feature argument it was
	 * requested with.
	 */
	public ArrayList<EventPoll>  getList(String memberid,String userid, String token,String type,String orderby) throws Exception,SniffException,TokenInvalidException{
		ArrayList<EventPoll> list=null;
        try{
    	 // 4 is only the initial capacity; the list grows past it as the seven pairs are added.
    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
         nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
         nameValuePairs.add(new BasicNameValuePair("action","get_event_poll"));
         nameValuePairs.add(new BasicNameValuePair("token",token));
         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
         nameValuePairs.add(new BasicNameValuePair("feature",type));
         nameValuePairs.add(new BasicNameValuePair("order_by", orderby));        
        
        // connectPost sends the pairs to the endpoint, and its stream is read as the reply body;
        // the null check covers the case where none comes back.
        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
        if(is!=null){
         	String response=StringUtil.streamToString(is);
         	Debug.i(response);
         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
         	String status=jsonObj.getString("err_no");            	
         	if(status.equals(STATUS_OK)){
         		JSONArray jsonArr=jsonObj.getJSONArray("data");
            	int length=jsonArr.length();            	
            	// An empty data array leaves list null instead of creating an empty list, so
            	// callers must check for null.
            	if(length>0){
            		list=new ArrayList<EventPoll>();
            		for(int i=0;i<length;i++){
            			JSONObject jsonData=jsonArr.getJSONObject(i);
            			EventPoll event=new EventPoll();
                   		// getString throws JSONException on any missing key, so one event lacking
                   		// a required field aborts the whole list; only location and pax are
                   		// optional, becoming empty strings when absent or JSON null.
                   		event.id=jsonData.getString("event_id");
                   		event.title=jsonData.getString("event_title");
                   		event.photo=jsonData.getString("event_photo");
                   		event.date=jsonData.getString("event_date");
                   		event.time=jsonData.getString("event_time");
                   		event.user=jsonData.getString("post_by");
                   		event.postTime=jsonData.getString("post_date_time");
                   		event.description=jsonData.getString("description");
                   		event.canVote=jsonData.getString("can_vote");                   		
                   		event.location=jsonData.isNull("location")?"":jsonData.getString("location");
                   		event.pax=jsonData.isNull("pax")?"":jsonData.getString("pax");
                   		// Counters arrive as strings and are parsed with Integer.valueOf, which
                   		// throws NumberFormatException on empty or non-digit text such as "" or
                   		// "n/a".
                   		event.totalLike=Integer.valueOf(jsonData.getString("total_like"));
                   		event.totalDislike=Integer.valueOf(jsonData.getString("total_dislike"));
                   		event.totalComment=Integer.valueOf(jsonData.getString("total_comments"));
                   		event.timeLeft=jsonData.getString("time_left");
                   		event.type=type;                   	
                   		// vote_flag is parsed twice, once into voteFlag and once into flag for the
                   		// two derived marks below.
                   		event.voteFlag=Integer.valueOf(jsonData.getString("vote_flag"));
                   		int flag=Integer.valueOf(jsonData.getString("vote_flag"));
                   		// liked is 1 only for flag 1, and disliked is 1 only for flag 0; any other
                   		// value, e.g. 2 or -1, leaves both at 0.
                   		event.liked=(flag==1)?1:0;
                   		event.disliked=(flag==0)?1:0;                   		                   		
                   		// Each event always gets a comment list, empty when the comments array is
                   		// empty, so callers can iterate without a null check.
                   		event.comments=new ArrayList<Comment>();                   		
                   		JSONArray jsonComments=jsonData.getJSONArray("comments");
                   		int length2=jsonComments.length();                   		                		                   		                   		
                   		for(int j=0;j<length2;j++){
                   			Comment comment=new Comment();
                   			JSONObject jsonComm=jsonComments.getJSONObject(j);
                   			comment.id=jsonComm.getString("comment_id");
                   			comment.time=jsonComm.getString("post_date_time");
                   			comment.content=jsonComm.getString("comment");
                   			comment.user=jsonComm.getString("member_name");
                   			comment.photo=jsonComm.getString("member_photo");
                   			// The like and dislike counts of each comment use the same
                   			// string-to-int parse as the event counters, with the same failure on
                   			// non-digit text.
                   			comment.like=Integer.valueOf(jsonComm.getString("total_like_comment"));
                   			comment.dislike=Integer.valueOf(jsonComm.getString("total_dislike_comment"));                   			
                   			// Only a non-empty photo is URL-decoded as UTF-8, so "a%20b.jpg"
                   			// becomes "a b.jpg" and a plus sign becomes a space.
                   			if(!comment.photo.equals("")){                 			
                   				comment.photo=URLDecoder.decode(comment.photo,"UTF-8");
                   			}               			
                   			Debug.i(comment.photo);
                   			event.comments.add(comment);
                   		}
                   		list.add(event);
            		}                   		
            	}
         	}else{
         		error(jsonObj);
         	}
         	// The stream is closed only after parsing has finished.
         	is.close();
         }        	        
        }catch(Exception e){        	
        	throw e;
        }
        // Client-side sorting happens only when orderby is empty; otherwise the server's order is
        // kept. orderby must not be null whenever list is non-null, since equals is called on it.
        if(list!=null && orderby.equals("")){
        	// The comparator compares rhs with lhs, so the order is descending: if getEventDate of
        	// B compares greater than that of A, the sorted list is B, A.
        	Collections.sort(list, new Comparator<EventPoll>(){
        	    @Override
        	    public int compare(EventPoll lhs, EventPoll rhs) {
        	    	return rhs.getEventDate().compareTo(lhs.getEventDate());
        	    }
        	} );
        }
        return list;
	}
	/**
	 * Sends a private event code with action add_event_id; success returns silently, and any
	 * err_no other than STATUS_OK throws a SniffException.
	 */
	public void addEventId(String memberid,String userid, String token,String eventId) throws Exception,SniffException{        
        try{
    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
         nameValuePairs.add(new BasicNameValuePair("action","add_event_id"));
         nameValuePairs.add(new BasicNameValuePair("token",token));
         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
         nameValuePairs.add(new BasicNameValuePair("private_event_code",eventId));                       
        
        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
        if(is!=null){
         	String response=StringUtil.streamToString(is);
         	Debug.i(response);
         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
         	String status=jsonObj.getString("err_no");                   
         	if(!status.equals(STATUS_OK)){
         		throw new SniffException(getError(jsonObj));
         	}
         	is.close();
         }        	        
        }catch(Exception e){
        	throw e;
        }
	}
	/**
	 * Casts a vote of the given type on an event. The returned err is 0 on every path that
	 * returns, since failures are reported only by throwing.
	 */
	public int vote(String memberid,String userid, String token,String type,String eventId) throws Exception,SniffException{
		int err=0;
		try{
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","vote_event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("type",type));
	         nameValuePairs.add(new BasicNameValuePair("event_id",eventId));                       
	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");                   
	         	if(!status.equals(STATUS_OK)){
	         		throw new SniffException(getError(jsonObj));
	         	}
	         	is.close();
	         }        	        
	        }catch(Exception e){
	        	throw e;
	        }
		return err;
	}
	
	/**
	 * Submits answers for an event's questions with action vote_event_poll_private and the literal
	 * type "2". Each question contributes its id as option[] and its selected value as checked[],
	 * in list order, so both lists have one entry per question and entry i of each refers to the
	 * same question. questions must not be null; an empty list sends neither field.
	 */
	public void voteOption(String memberid,String userid, String token,String type,String eventId,ArrayList<EventQuestion> questions) throws Exception,SniffException{
		try{
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","vote_event_poll_private"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("type","2"));
	         nameValuePairs.add(new BasicNameValuePair("event_id",eventId));
	         int size=questions.size();             
             for(int i=0;i<size;i++){
             	EventQuestion question=questions.get(i);
             	nameValuePairs.add(new BasicNameValuePair("option[]",question.id));
             	nameValuePairs.add(new BasicNameValuePair("checked[]",question.selected));
             }                      
	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");                   
	         	if(!status.equals(STATUS_OK)){
	         		throw new SniffException(getError(jsonObj));
	         	}
	         	is.close();
	         }        	        
	        }catch(Exception e){
	        	throw e;
	        }
	}
	/**
	 * Votes on one comment by its id with action vote_event_comment; type is passed through as
	 * given.
	 */
	public void voteComment(String memberid,String userid, String token,String type,String commentId) throws Exception,SniffException{
		try{
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","vote_event_comment"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("type",type));
	         nameValuePairs.add(new BasicNameValuePair("comment_id",commentId));                       
	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");                   
	         	if(!status.equals(STATUS_OK)){
	         		throw new SniffException(getError(jsonObj));
	         	}
	         	is.close();
	         }        	        
	        }catch(Exception e){
	        	throw e;
	        }
	}
	/**
	 * Posts comment text for an event with action add_comment; nothing is returned on success.
	 */
	public void addComment(String memberid,String userid, String token,String comment,String eventId) throws Exception,SniffException{
		try{
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","add_comment"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("comment",comment));
	         nameValuePairs.add(new BasicNameValuePair("event_id",eventId));                       
	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");                   
	         	if(!status.equals(STATUS_OK)){
	         		throw new SniffException(getError(jsonObj));
	         	}
	         	is.close();
	         }        	        
	        }catch(Exception e){
	        	throw e;
	        }	        	        	      			
	}
	/**
	 * Loads one event's full detail for the given id and feature, including comments and
	 * questions, and returns null only when no body stream comes back. Unlike getList, location
	 * and pax are required keys here, comment times come from formated_for_android, and
	 * totalComment is the length of the comments array rather than a server count.
	 */
	public EventPoll getDetail(String memberid,String userid, String token,String id,String feature) throws Exception,SniffException{
		EventPoll eventDetail=null;
		try{
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","get_detail_event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("event_id",id));
	         nameValuePairs.add(new BasicNameValuePair("feature",feature));  	         	         	         	         	         	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	// The stream is closed as soon as the body is in the string, since parsing works
	         	// from the string alone.
	         	is.close();
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");            	
	         	if(status.equals(STATUS_OK)){
	         		JSONArray jsonArr=jsonObj.getJSONArray("data");	            		           	    	            	                  		
	         		// Only the first element of data is used; an empty data array makes
	         		// getJSONObject(0) throw JSONException.
	         		JSONObject jsonObj2=jsonArr.getJSONObject(0);
	            	eventDetail=new EventPoll();	            	
           			eventDetail.id=jsonObj2.getString("event_id");
           			eventDetail.code=jsonObj2.getString("event_code");
           			eventDetail.title=jsonObj2.getString("event_title");
           			eventDetail.date=jsonObj2.getString("event_date");
           			eventDetail.time=jsonObj2.getString("event_time");
           			eventDetail.photo=jsonObj2.getString("event_photo");
           			eventDetail.postTime=jsonObj2.getString("post_date_time");
           			eventDetail.user=jsonObj2.getString("post_by");
           			eventDetail.description=jsonObj2.getString("description");           			
           			eventDetail.location=jsonObj2.getString("location");
           			eventDetail.pax=jsonObj2.getString("pax");
           			eventDetail.feature=jsonObj2.getString("event_feature");
           			eventDetail.canVote=jsonObj2.getString("can_vote");           			
    	            eventDetail.cutOffDate=jsonObj2.getString("event_cut_off_date");
    	            eventDetail.cutOffTime=jsonObj2.getString("event_cut_off_time");    	            
    	            // An empty pax becomes "0", so "" turns into "0" while "12" is kept.
    	            eventDetail.pax=eventDetail.pax.equals("")?"0":eventDetail.pax;
           			eventDetail.totalLike=Integer.valueOf(jsonObj2.getString("total_like"));
           			eventDetail.totalDislike=Integer.valueOf(jsonObj2.getString("total_dislike"));    	            
    	            eventDetail.totalLikeMale=Integer.valueOf(jsonObj2.getString("total_male_like"));
    	            eventDetail.totalLikeFemale=Integer.valueOf(jsonObj2.getString("total_female_like"));
    	            eventDetail.totalVoteMale=Integer.valueOf(jsonObj2.getString("total_vote_male"));
    	            eventDetail.totalVoteFemale=Integer.valueOf(jsonObj2.getString("total_vote_female"));
    	            // has_badge and cost_per_pax are parsed like the counters, so they must be
    	            // integer text too; a cost such as "12.50" throws NumberFormatException.
    	            eventDetail.hasBadge=Integer.valueOf(jsonObj2.getString("has_badge")); 	
    	            eventDetail.timeLeft=jsonObj2.getString("time_left");              			
           			eventDetail.costPerPax=Integer.valueOf(jsonObj2.getString("cost_per_pax"));
           			// Same mapping as in getList: flag 1 sets liked, flag 0 sets disliked and any
           			// other value leaves both 0; voteFlag itself is not set on the event here.
           			int flag=Integer.valueOf(jsonObj2.getString("vote_flag"));
           			eventDetail.liked=(flag==1)?1:0;
           			eventDetail.disliked=(flag==0)?1:0;
           			JSONArray jsonComments=jsonObj2.getJSONArray("comments");
           			eventDetail.totalComment=jsonComments.length();
           			eventDetail.comments=new ArrayList<Comment>();
           			eventDetail.canEdit=jsonObj2.getString("can_edit");	            	            		
                	int length2=jsonComments.length();
            		for(int j=0;j<length2;j++){
            			Comment comment=new Comment();
            			JSONObject jsonComm=jsonComments.getJSONObject(j);
            			comment.id=jsonComm.getString("comment_id");
            			comment.time=jsonComm.getString("formated_for_android");
            			comment.content=jsonComm.getString("comment");
            			comment.user=jsonComm.getString("member_name");
            			comment.photo=jsonComm.getString("member_photo");
            			comment.like=Integer.valueOf(jsonComm.getString("total_like_comment"));
            			comment.dislike=Integer.valueOf(jsonComm.getString("total_dislike_comment"));
            			// Each comment here also carries its own vote_flag and report_comment as
            			// ints, which getList does not read.
            			comment.voteFlag=Integer.valueOf(jsonComm.getString("vote_flag"));
                		comment.reportFlag=Integer.valueOf(jsonComm.getString("report_comment"));
            			if(!comment.photo.equals("")){                 			
            				comment.photo=URLDecoder.decode(comment.photo,"UTF-8");
            			}               			
            			Debug.i(comment.photo);
            			eventDetail.comments.add(comment);
            		}
            		// Questions come from event_poll_option. Missing or null option_1 to option_3
            		// become empty strings, while option_id, question and selected are required;
            		// selected is kept as text, the form in which voteOption sends it back as
            		// checked[].
            		JSONArray jsonQuestions=jsonObj2.getJSONArray("event_poll_option");
            		eventDetail.questions=new ArrayList<EventQuestion>();
            		int length3=jsonQuestions.length();
            		for(int j=0;j<length3;j++){
            			EventQuestion question=new EventQuestion();
            			JSONObject jsonQuestion=jsonQuestions.getJSONObject(j);
            			question.id=jsonQuestion.getString("option_id");
            			question.question=jsonQuestion.getString("question");
            			question.option1=jsonQuestion.isNull("option_1")?"":jsonQuestion.getString("option_1");
            			question.option2=jsonQuestion.isNull("option_2")?"":jsonQuestion.getString("option_2");
            			question.option3=jsonQuestion.isNull("option_3")?"":jsonQuestion.getString("option_3");            			            			
            			question.selected=jsonQuestion.getString("selected");
            			Debug.i(question.question);
            			eventDetail.questions.add(question);
            		}
	         	}else{	         		
	         		throw new SniffException(getError(jsonObj));
	         	}
	        }	        	        
		}catch(Exception e){
			throw e;
		}
		return eventDetail;
	}
	/**
	 * Shares an event with the given member ids, one friend_id[] pair per entry in array order; an
	 * empty array sends none, and a null array throws NullPointerException at the length check.
	 */
	public void share(String memberid,String userid, String token,String eventId,String[] users) throws Exception,SniffException{
		try{				    
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","share_event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("event_id",eventId));
	         if(users.length>0){
	        	 int size=users.length;
		         for(int i=0;i<size;i++){
		        	 nameValuePairs.add(new BasicNameValuePair("friend_id[]",users[i]));
		         }
	         }	                 	                       
	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");                   
	         	if(!status.equals(STATUS_OK)){
	         		throw new SniffException(getError(jsonObj));
	         	}	         	
	         	is.close();
	         }        	        
	        }catch(Exception e){
	        	throw e;
	        }
	}
	/**
	 * Asks the server to build an export for the event, then downloads the file at excel_path and
	 * returns its local path; the path stays empty when no body stream comes back. The download
	 * runs inside the success branch, so a failed download surfaces as the SniffException from
	 * downloadFile.
	 */
	public String exportExcel(String memberid,String userid, String token,String eventId) throws Exception,SniffException{
		String path="";
		try{
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","export_event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("event_id",eventId));	                  
	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");                   
	         	if(status.equals(STATUS_OK)){
	         		String excel_path=jsonObj.getString("excel_path");
	         		path=downloadFile(excel_path);  		         		
	         	}else{
	         		throw new SniffException(getError(jsonObj));
	         	}
	         	is.close();
	         }        	        
	        }catch(Exception e){
	        	throw e;
	        }
	    return path;	
	}
	/**
	 * Requests the same export action as exportExcel but returns the remote excel_path without
	 * downloading it. excel_path is read before err_no is checked, so a reply without that key
	 * fails with JSONException before its err_no is looked at.
	 */
	public String getExportLink(String memberid,String userid, String token,String eventId) throws Exception,SniffException{
		try{
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	 nameValuePairs.add(new BasicNameValuePair("class","event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("action","export_event_poll"));
	         nameValuePairs.add(new BasicNameValuePair("token",token));
	         nameValuePairs.add(new BasicNameValuePair("user_id",userid));
	         nameValuePairs.add(new BasicNameValuePair("member_id",memberid));
	         nameValuePairs.add(new BasicNameValuePair("event_id",eventId));	                  
	        
	        InputStream is=connectPost("https://api.sniff.example/index.php/api/",nameValuePairs);
	        String url="";
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	url=jsonObj.getString("excel_path");
	         	String status=jsonObj.getString("err_no");                   
	         	if(!status.equals(STATUS_OK)){
	         		throw new SniffException(getError(jsonObj));
	         	}
	         	is.close();
	        }	      	
	       return url;
	     }catch(Exception e){
	    	 throw e;
	     }	    	
	}
	//Download file
	public String downloadFile(String fileUrl) throws Exception,SniffException {	     	   		     	   		    	         	    	      	    	
	   	 // Saves the file at fileUrl into Util.getAppDir() under the name from
	   	 // Util.getFileName(fileUrl,true) plus ".xls" and returns the full path; an existing file
	   	 // of that name is overwritten. Any failure inside, including a non-200 status, is
	   	 // rethrown as a new SniffException holding only the message, so the original exception
	   	 // type is lost.
	   	 try {
	   		 int count;    	     
	   		 InputStream input=null;
	   		 OutputStream output=null;
	   		 HttpURLConnection connection = null;      	
	   		 String filePath;
		     try {
		   	     URL url = new URL(fileUrl);
		   	     connection = (HttpURLConnection) url.openConnection();
		   	     // connect opens the link, and getResponseCode then reads the status; anything but
		   	     // 200 stops before a file is created, e.g. a 404 yields "Server returned HTTP
		   	     // 404" followed by the reason text.
		   	     connection.connect();	   	 	    	     
		   	     // download the file
		   	     if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		   	     	throw new SniffException("Server returned HTTP " + connection.getResponseCode()
		   	                 + " " + connection.getResponseMessage());
		   	     // The local name comes from the URL alone, so two exports whose URLs give the
		   	     // same name share one file.
		   	     String fileName=Util.getFileName(fileUrl,true)+".xls";
		   	     filePath=Util.getAppDir()+"/"+fileName;      	   
		   	     Debug.i("Download excel "+filePath);
		   	     input = connection.getInputStream();
		   	     output =new FileOutputStream(filePath);
		   	     // Bytes are copied in chunks of up to 4096, and only count bytes of each read are
		   	     // written, since a read may fill the buffer only partly: a 10000-byte body may
		   	     // arrive as 4096, 4096 and 1808. read returns -1 at the end of the stream.
		   	     byte data[] = new byte[4096];	       
		
		   	     while ((count = input.read(data)) != -1) {	        	    	
		   	    	output.write(data, 0, count);
		   	     }	    		        
		     } catch (Exception e) {
		    	 throw new SniffException(e.getMessage());
		     } finally {
		   	     // The streams are closed in finally so they are released on failure as well;
		   	     // output is closed before input, and any IOException while closing is ignored so
		   	     // the download's result stands.
		   	     try {
		   	    	 if (output != null)
		   	    	     output.close();
		   	    	 if (input != null)
		   	    	     input.close();
		   	     } catch (IOException ignored) { 
		   	     }        		  
		      
		   	     // The connection is disconnected after the streams, whether the download
		   	     // succeeded or not.
		   	     if (connection != null) connection.disconnect();
		     }
		     Debug.i("File "+filePath);
		     return filePath;
	    } catch (Exception ex) {
	    	 throw ex;
	    }
    }
	/**
	 * Private routine that fetches fileUrl into the app directory under the same name rule as
	 * downloadFile and returns the path; any exception is rethrown as a SniffException holding
	 * only its message. It opens the URL twice, first with conection.connect and then with
	 * url.openStream for the bytes, which are buffered 8192 at a time and copied 1024 at a time.
	 * Unlike downloadFile, it checks no HTTP status.
	 */
	private String downloadXls(String fileUrl) throws Exception,SniffException
	{
		String filePath;
		try {
         URL url = new URL(fileUrl);
         
         URLConnection conection = url.openConnection();
         conection.connect();
         // getting file length
         @SuppressWarnings("unused")
		int lenghtOfFile = conection.getContentLength();


         // input stream to read file - with 8k buffer
         InputStream input = new BufferedInputStream(url.openStream(), 8192);
         
         // Output stream to write file
         String fileName=Util.getFileName(fileUrl,true)+".xls";
         filePath=Util.getAppDir()+"/"+fileName;
         Debug.i("Downloading file "+filePath);
         OutputStream output = new FileOutputStream(filePath);

         byte data[] = new byte[1024];

         @SuppressWarnings("unused")
		long total = 0;
         int count;
         
         // total adds up the copied byte count, e.g. reads of 1024, 1024 and 300 give 2348.
         while ((count = input.read(data)) != -1) {
             total += count;
             // writing data to file
             output.write(data, 0, count);
         }

         // flushing output
         output.flush();

         // closing streams
         output.close();
         input.close();

     } catch (Exception e) {
    	 throw new SniffException(e.getMessage());
     }
		Debug.i("File "+filePath);
		return filePath;
	}
	/**
	 * Edits the existing event identified by id with action edit_event_poll, sending the same
	 * fields as the full create overload plus event_id. It returns an empty string on success;
	 * failures throw.
	 */
	public String edit(String memberid,String userid, String token, String mtype, String id, String title,
			String location, String nopax, String description,
			String photo, String feature,String date,String time, String cutoff,
			String cutofftime, ArrayList<EventQuestion> questions,
			String costPax, int canEdit) throws Exception,SniffException{		
		try{
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpPost postRequest = new HttpPost("https://api.sniff.example/index.php/api/");
	        reqEntity.addPart("event_id",new StringBody(id));
	        reqEntity.addPart("class",new StringBody("event_poll"));
	        reqEntity.addPart("action",new StringBody("edit_event_poll"));
	        reqEntity.addPart("token",new StringBody(token));
	        reqEntity.addPart("user_id",new StringBody(userid));
	        reqEntity.addPart("member_id", new StringBody(memberid));
	        reqEntity.addPart("member_type", new StringBody(mtype));
	        reqEntity.addPart("event_title", new StringBody(title));
	        reqEntity.addPart("location", new StringBody(location));
	        reqEntity.addPart("no_of_pax", new StringBody(nopax));
	        reqEntity.addPart("description", new StringBody(description));
	        reqEntity.addPart("feature", new StringBody(feature));	      
	        reqEntity.addPart("event_date", new StringBody(date));
	        reqEntity.addPart("event_time", new StringBody(time));
	        reqEntity.addPart("cut_off_date", new StringBody(cutoff));
	        reqEntity.addPart("cut_off_time", new StringBody(cutofftime));
	        reqEntity.addPart("cost_per_pax", new StringBody(costPax));
	        reqEntity.addPart("can_edit", new StringBody(canEdit+""));		                	        		        		        		    		       
    		// Questions go out as four parallel bracketed parts per question, in the same layout
    		// as create, so an edit resends the whole question set.
    		int size=questions.size();
    		for(int i=0;i<size;i++){
    			EventQuestion question=questions.get(i);
    			reqEntity.addPart("question[]", new StringBody(question.question));
        		reqEntity.addPart("option_1[]", new StringBody(question.option1));
        		reqEntity.addPart("option_2[]", new StringBody(question.option2));
        		reqEntity.addPart("option_3[]", new StringBody(question.option3));
    		}	                       		    		        		        	    		
	        // The photo is optional here: a null or empty path skips the photo part, and null is
	        // tested first so equals is never called on null.
	        if(photo!=null && !photo.equals("")){		        
		        File file = new File(photo);
		        byte[] bytes  = FileUtils.readFileToByteArray(file);	        	        		
	        	ByteArrayBody bab = new ByteArrayBody(bytes, Util.getFileName(photo,false));			            	
	        	reqEntity.addPart("photo", bab);   
	    		Debug.i("With photo X"+photo);
	    		Debug.i("Size "+bytes.length);
	        }
	        postRequest.setEntity(reqEntity);
	        HttpResponse result = httpClient.execute(postRequest);
	        InputStream is=result.getEntity().getContent();
	        if(is!=null){
	         	String response=StringUtil.streamToString(is);
	         	Debug.i(response);
	         	JSONObject jsonObj=(JSONObject) new JSONTokener(response).nextValue();
	         	String status=jsonObj.getString("err_no");
	         	if(!status.equals(STATUS_OK)){	         		
	         		throw new SniffException(getError(jsonObj));
	         	}
	         	is.close();
	         }	         	    
		}catch(Exception e){
			throw e;
		}
		return "";	
	}
}
