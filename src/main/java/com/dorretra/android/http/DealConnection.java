/*
 * Fetches a user's deals for one category by posting a form to the API, then turns the JSON reply
 * into Deal objects. getListByCategory sends five form fields through the inherited connectPost,
 * reads the whole body into a string and logs it. When err_no equals STATUS_OK, each element of
 * "data" becomes a Deal. Any other status goes to the inherited error(), which throws.
 */
package com.dorretra.android.http;

import com.dorretra.android.http.core.RestConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.Deal;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DealConnection extends RestConnection {

	/**
	 * Deals of a category ("corporate" or "individual"); null when there are none.
	 */
	public ArrayList<Deal> getListByCategory(String token, String userid, String category) throws Exception, SniffException, TokenInvalidException {
		// The result stays null when there is no stream or "data" is empty, so callers must handle
		// null rather than an empty list.
		ArrayList<Deal> list = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("class", "deal"));
		nameValuePairs.add(new BasicNameValuePair("action", "get_deal_list"));
		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("user_id", userid));
		nameValuePairs.add(new BasicNameValuePair("category", category));

		InputStream is = connectPost("https://api.sniff.example/index.php/api/", nameValuePairs);
		if (is != null) {
			String response = StringUtil.streamToString(is);
			Debug.i(response);
			// A body that is not a JSON object fails here with a cast or JSON exception, and that
			// exception reaches the caller.
			JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
			String status = jsonObj.getString("err_no");
			// err_no is compared as a string, so only the exact text "0" counts as success.
			if (status.equals(STATUS_OK)){
				JSONArray jsonArr = jsonObj.getJSONArray("data");
				int length = jsonArr.length();
				if(length>0){
					list = new ArrayList<Deal>();
					for (int i = 0; i < length; i++) {
						// getString throws if any of the eight keys is missing, so one incomplete
						// deal aborts the whole list.
						JSONObject jsonData = jsonArr.getJSONObject(i);
						Deal deal = new Deal();
						deal.title = jsonData.getString("title");
						deal.content = jsonData.getString("content");
						deal.discount = jsonData.getString("discount");
						deal.currency = jsonData.getString("currency");
						deal.price = jsonData.getString("price");
						deal.photoMini = jsonData.getString("photo_mini");
						deal.photoLarge = jsonData.getString("photo_large");
						deal.link = jsonData.getString("link");
						list.add(deal);
					}
				}
			}else{
				// error() throws TokenInvalidException for code "401" and SniffException
				// otherwise, so a failed status never returns a list.
				error(jsonObj);
			}
			is.close();
		}
		return list;
	}
}
