/*
 * A form that creates or edits one event option: title, price, address, a description of at most
 * 150 characters, and a photo. Starting values and the item index come from the extras, or from
 * the saved bundle. A camera or gallery image is sent to CropperActivity. loadBitmap then scales
 * the result, rotates it by its EXIF tag, shows it, and writes a fresh JPEG whose path becomes
 * mFilePath. The location icon opens MapActivity, which returns an address. Done runs the Saripaar
 * validator; on success an EventOption and mItem go back as RESULT_OK. Leaving with title, address
 * or description filled asks for confirmation first.
 */
package com.dorretra.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.dorretra.android.R;
import com.dorretra.android.model.EventOption;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.ImageUriUtil;
import com.dorretra.android.util.ImageUtil;
import com.dorretra.android.util.Util;

import java.io.File;
import java.util.List;

public class EventOptionActivity extends BaseActivity implements View.OnClickListener, Validator.ValidationListener {

	private EditText mTitleEt;
	private EditText mPriceEt;
	private EditText mAddressEt;
	
	/**
	 * Validator(this) reads this annotation from the field, and onValidationFailed reports a
	 * description over 150 characters.
	 */
	@Length(max = 150, message = "Cannot be over 150 characters")
	private EditText mDescriptionEt;
	
	private ImageView mAddIv;
	
	private Validator validator;
	/**
	 * The camera result is never read from the returned intent, so this holds the output location
	 * between launching the camera and its result.
	 */
	private Uri mImageCaptureUri;
	private Bitmap mBitmap;
	
	/**
	 * All four request codes differ, which is what lets onActivityResult tell the four results
	 * apart.
	 */
	private static final int REQ_MAP = 1001;
	private static final int REQ_CROP = 1002;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 2;
	
	/**
	 * An empty path means no photo. It is replaced by the "photo" extra when extras exist, and by
	 * every processed image.
	 */
	private String mFilePath = "";
	private String mTitle = "";
	private String mPrice = "";
	private String mAddress = "";
	private String mDescription = "";
	
	/**
	 * Sent back unchanged with the result, so the caller knows which entry was edited. getInt
	 * gives 0 if the key is missing.
	 */
	private int mItem = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_option);
        setupSubActivity(getString(R.string.text_zap).toUpperCase(), R.drawable.ic_ab_pencil);
        setAppWallpaper();
        
        Bundle extras;
        if (savedInstanceState == null) { extras = getIntent().getExtras(); } 
        else { extras = savedInstanceState; }
        
        validator = new Validator(this);
        validator.setValidationListener(this);
        
        if(extras != null) {
        	
        	mItem = extras.getInt(Util.getIntentName("item"));
        	mTitle = extras.getString(Util.getIntentName("title"));
        	mPrice = extras.getString(Util.getIntentName("price"));
        	mAddress = extras.getString(Util.getIntentName("address"));
        	mDescription = extras.getString(Util.getIntentName("description"));
        	mFilePath = extras.getString(Util.getIntentName("photo"));
        	mImageCaptureUri = extras.getParcelable(Util.getIntentName("capture"));
        }
        
        mTitleEt = (EditText) findViewById(R.id.et_title);
        mPriceEt = (EditText) findViewById(R.id.et_price);
        mAddressEt = (EditText) findViewById(R.id.et_address);
        mDescriptionEt = (EditText) findViewById(R.id.et_description);
        mAddIv = (ImageView) findViewById(R.id.iv_add);
		ImageView locIv = (ImageView) findViewById(R.id.iv_location);
		
		Button doneBtn = (Button) findViewById(R.id.btn_done);
        
        mTitleEt.setText(mTitle);
        mPriceEt.setText(mPrice);
        mAddressEt.setText(mAddress);
        mDescriptionEt.setText(mDescription);
        
        // Only a non-empty path is loaded; otherwise the add icon from the layout stays.
        if(!mFilePath.equals(""))
        	Glide.with(getActivity()).load(mFilePath).into(mAddIv);
        
        mAddIv.setOnClickListener(this);
        locIv.setOnClickListener(this);
        doneBtn.setOnClickListener(this);
        doneBtn.setTransformationMethod(null);
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the form as it stands under the launching keys, so a recreated activity reads the
        // same keys as on first launch; the camera's output location goes with them.
        outState.putInt(Util.getIntentName("item"), mItem);
        outState.putString(Util.getIntentName("title"), mTitleEt.getText().toString());
        outState.putString(Util.getIntentName("price"), mPriceEt.getText().toString());
        outState.putString(Util.getIntentName("address"), mAddressEt.getText().toString());
        outState.putString(Util.getIntentName("description"), mDescriptionEt.getText().toString());
        outState.putString(Util.getIntentName("photo"), mFilePath);
        outState.putParcelable(Util.getIntentName("capture"), mImageCaptureUri);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both image sources end in the cropper, and the crop comes back under REQ_CROP.
		if ((requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE) && resultCode == RESULT_OK) {
		    
		    String filePath = "";
		    if(requestCode == PICK_FROM_FILE) {
		        
		        // Gallery picks arrive as a Uri in the result intent, which ImageUriUtil turns
		        // into a file path.
		        mImageCaptureUri = data.getData();
		        filePath = ImageUriUtil.getPath(getActivity(), mImageCaptureUri);
		    }
		    else {
		    	
		    	// The camera wrote to the Uri chosen in showChooserDialog, so its path is used and
		    	// the result intent is ignored.
		    	filePath = mImageCaptureUri.getPath();
		    }
		    
		    Intent intent = new Intent(getActivity(), CropperActivity.class);
			intent.putExtra(Util.getIntentName("photo"), filePath);
			startActivityForResult(intent, REQ_CROP);
		}
		else if(requestCode == REQ_MAP && resultCode == RESULT_OK) {
			
			mAddressEt.setText(data.getStringExtra(Util.getIntentName("address")));
		}
		else if(requestCode == REQ_CROP && resultCode == RESULT_OK) {
			
			// An empty or missing path from the cropper leaves the current photo unchanged.
			if (!TextUtils.isEmpty(data.getStringExtra(Util.getIntentName("photo")))) {
				
				loadBitmap(data.getStringExtra(Util.getIntentName("photo")));
			}
		}
		else {

			// Cancelled results and unknown request codes go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			
			case R.id.btn_done: {
				
				hideKeyboard();
				// The validator reports back through onValidationSucceeded or onValidationFailed.
				validator.validate();
				
				break;
			}
			
			case R.id.iv_add: showChooserDialog(); break;
		
			case R.id.iv_location: {
				
				String address = mAddressEt.getText().toString().trim();
				
				// The whole trimmed address must match the character class. An empty address also
				// matches, so the map opens with an empty query.
				if (!address.matches("[a-zA-Z0-9.,'\\-/ ]*")) {
					
					mAddressEt.setError(Html.fromHtml("<font color='red'>Please enter a valid address</font>"));
				}
				else {
					
					Intent intent = new Intent(getActivity(), MapActivity.class);
					intent.putExtra(Util.getIntentName("req"), "address");
					intent.putExtra(Util.getIntentName("address"), address);
					intent.putExtra(Util.getIntentName("action"), true);
					startActivityForResult(intent, REQ_MAP);
				}
				
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {

			case android.R.id.home: checkBack(); break;
		}
		// Returns false for every item, the home button included, after checkBack has run.
		return false;
	}
	
	@Override
	public void onBackPressed() {

		checkBack();
	}
	
	/**
	 * Price and photo are not checked, so a form with only those filled closes without a prompt.
	 */
	private void checkBack() {
		
		String title = mTitleEt.getText().toString();
		String address = mAddressEt.getText().toString();
		String description = mDescriptionEt.getText().toString();
		
		if(address.equals("") && description.equals("") && title.equals(""))
			back();
		else
			confirmBack();
	}
	
	public void hideKeyboard() { 
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The token identifies the window, and the description field belongs to the same window as
		// the focused field.
		imm.hideSoftInputFromWindow(mDescriptionEt.getWindowToken(), 0);
    }
	
	private boolean isMediaDocument(Uri uri) { return "com.android.providers.media.documents".equals(uri.getAuthority()); }
	
	private void confirmBack() {
		
		// Only the OK choice leaves the screen; cancel keeps the form open.
		ConfirmDialog dialog = new ConfirmDialog(getActivity(), getString(R.string.text_warn_back), 
				"Ok", "Cancel");
		dialog.setListener(new ConfirmDialog.OnOkClickListener() {
			
			@Override
			public void onClick() {

				back();
			}
		});
		dialog.show();
	}
	
	/**
	 * True when at least one installed activity handles the action with the default category.
	 */
	private boolean isIntentAvailable(Context context, String action) {
		
		final PackageManager packageManager = context.getPackageManager();
		
		final Intent intent = new Intent(action);
		final List<ResolveInfo> list =
		packageManager.queryIntentActivities(intent,
			PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	private void showChooserDialog() {
    	
    	String[] options = new String[] {
    		getString(R.string.text_camera), 
    		getString(R.string.text_gallery)
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(getString(R.string.text_choose_photo)).setItems(options, 
	    	new DialogInterface.OnClickListener() {
	    	
		   	public void onClick(DialogInterface dialog, int position) {

		   		if (position == 0) {
		   			
		   			// Checked first, so a device with no camera app gets a toast instead of a
		   			// launch attempt.
		   			if(isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) {
			   			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			   			
			   			// Each capture gets a new file in the app directory, named after the
			   			// current time in milliseconds. EXTRA_OUTPUT tells the camera to write the
			   			// full image there.
			   			mImageCaptureUri = Uri.fromFile(new File(Util.getAppDir(),
			                    "sniff" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
			
			   			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			   			try {
			                intent.putExtra("return-data", true);
			                
			                startActivityForResult(intent, PICK_FROM_CAMERA);
			            } catch (ActivityNotFoundException e) {
			                e.printStackTrace();
			            }
		   			}
		   			else { showToast("Sorry, camera is not available"); }
		   		}
		   		else if (position == 1) {

		   		    Intent intent = new Intent();

		   		    intent.setType("image/*");
		   		    intent.setAction(Intent.ACTION_GET_CONTENT);

		   		    // Shows a chooser over every app that can return an image, and the result
		   		    // comes back under PICK_FROM_FILE.
		   		    startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
		   		}
		   	}
		});
	   
	    builder.create().show();
	}
	
	/**
	 * The first decode reads only the image size, without allocating pixels. Images wider than 800
	 * are scaled to width 800, and the height keeps the ratio with the fraction dropped. For
	 * example, 3000x2000 gives a percentage of 0.2667 and a size of 800x533. Images 800 wide or
	 * less keep their size.
	 */
	private void loadBitmap(String filePath) {
		
		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);
        
        int maxWidth = 800;
        int width = o.outWidth;
        int height = o.outHeight;
        int newWidth = width;
        int newHeight = height;
        
        //adjust if image is too large
        if(width > maxWidth) {
        	
        	double percentage = (double)maxWidth / (double)width;
        	newWidth = maxWidth;
        	newHeight = (int) (height * percentage);
        }
        Debug.i("New width " + String.valueOf(newWidth) + " x " + 
        		String.valueOf(newHeight));
        
        mBitmap = ImageUtil.decodeFile(new File(filePath), newWidth, newHeight);
		
        // Orientation 1 is the default when the tag is missing. Values outside the listed cases,
        // and any exception while reading EXIF, leave the bitmap as decoded.
        try {
        	
        	ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch (orientation) {
			  
				case ExifInterface.ORIENTATION_NORMAL: break;
				case ExifInterface.ORIENTATION_ROTATE_90: rotateBitmap(90); break;
				case ExifInterface.ORIENTATION_ROTATE_180: rotateBitmap(180); break;
				case ExifInterface.ORIENTATION_ROTATE_270: rotateBitmap(270); break;
			}
        }catch(Exception e) { }
		
		mAddIv.setImageBitmap(mBitmap);
		// CENTER shows the bitmap at its own size in the middle of the view, without scaling.
		mAddIv.setScaleType(ImageView.ScaleType.CENTER);
		
		//write out to file
		String newFile = "sniff_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		// Each load writes a new time-named file, so mFilePath points to this processed copy
		// rather than the picked or cropped file.
		mFilePath = Util.getAppDir() + "/" + newFile;
		ImageUtil.saveBitmapToFile(mFilePath, mBitmap);
	}
	
	/**
	 * setRotate replaces what the matrix held before, so createBitmap gets a pure rotation by
	 * degree. A 90-degree turn swaps the bitmap's width and height.
	 */
	private void rotateBitmap(int degree) {
		
		Debug.i("Rotate image " + String.valueOf(degree));
		Matrix matrix = new Matrix();
		Matrix mat = mAddIv.getImageMatrix();
		matrix.set(mat);
		matrix.setRotate(degree);
    
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
	}

	@Override
	public void onValidationSucceeded() {

		// A price of just "." is rejected here; any other price text is passed on trimmed.
		if(mPriceEt.getText().toString().trim().equalsIgnoreCase(".")) { 
			
			mPriceEt.requestFocus();
			mPriceEt.setError(Html.fromHtml("<font color='red'>Please enter a valid price</font>"));
		}
		else {
			
			EventOption option = new EventOption();
			option.isDefault = 0;
			option.title = mTitleEt.getText().toString().trim();
			option.price = mPriceEt.getText().toString().trim();
			option.address = mAddressEt.getText().toString().trim();
			option.description = mDescriptionEt.getText().toString().trim();
			// Empty when no photo was passed in or chosen.
			option.photo = mFilePath;
			
			Intent intent = new Intent();
			// EventOption can only be put in the intent because it is Serializable or Parcelable;
			// the caller reads it and the item index under these keys.
			intent.putExtra(Util.getIntentName("eventoption"), option);
			intent.putExtra(Util.getIntentName("item"), mItem);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onValidationFailed(List<ValidationError> errors) {

	    // Only EditText fields get an inline error; errors on other views are not shown.
	    for (ValidationError error : errors) {
	        
	    	View view = error.getView();
	        String message = error.getCollatedErrorMessage(this);

	        // Display error messages
	        if (view instanceof EditText) {
	        	
	            ((EditText) view).setError(Html.fromHtml("<font color='red'>" + message + 
	            		"</font>"));
	        } 
	    }
	}
}
