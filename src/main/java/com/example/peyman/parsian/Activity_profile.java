/*
 * Runs the screen where a signed-in user views and edits their own profile. onCreate wires the
 * views and fetches the profile using the stored apiKey. The loaded UserAccount fills the form and
 * then starts the state list. The selected state drives the city list, and each spinner preselects
 * the user's saved value. Picking a picture records its file path and shows a downsampled preview.
 * Saving either posts the form as JSON at once, or first compresses and uploads the picture and
 * then posts the form with the returned path; on success the display name is stored and the screen
 * closes.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shop.ApiClient;
import app.shop.CartStore;
import app.shop.IdNameItem;
import app.shop.IdNameOption;
import app.shop.LoadingDialog;
import app.shop.LoginManager;
import app.shop.PathResponse;
import app.shop.UserAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Keeps all form state in fields, so the network callbacks, the spinner listeners and the save
 * handlers read and write the same values, such as stateId, cityId, imagePath and user.
 */
public class Activity_profile extends AppCompatActivity {
    ImageView backButton, changePassIcon;
    TextView titleText;
    EditText nameInput, lastNameInput, descriptionInput, usernameInput;
    EditText passwordInput,phoneInput, emailInput;
    Button cancelButton, saveButton, chooseActivitiesButton,chooseFavProductsButton;
    Button changeImageButton;
    Spinner  stateSpinner, citySpinner, activitySpinner;
    RequestQueue requestQueue;
    /**
     * The literal text "null" is the marker for no value in activityId, stateId, cityId and
     * imagePath. The save code compares against that text, so an empty string would not count as
     * unset. uploadedPicUrl is only filled by a successful upload.
     */
    String activityId="null" , stateId="null" , cityId="null", userId, apiKey, imagePath ="null", uploadedPicUrl;
    CircleImageView profileImage;
    CheckBox directMessageCheckBox;
    /**
     * Set only by loadProfile's success handler. The state and city loaders compare their entries
     * against it, so they must not run before it is assigned.
     */
    UserAccount user;
    List<String> favoriteProductTypes = new ArrayList<>();
    LoginManager loginManager;
    /**
     * Both lists are replaced on every load, and the spinner listeners index into the current list
     * by position. The adapter and the list must therefore come from the same load.
     */
    List<IdNameOption> stateList = new ArrayList<>();
    List<IdNameItem> cityList = new ArrayList<>();
    List<Object> activityList = new ArrayList<>();
    List<Object> productList = new ArrayList<>();
    LoadingDialog progressDialog;

    /**
     * Picks a power-of-two decode factor from bounds that a bounds-only decode has already put in
     * options. Example with 4000x3000 (width x height) and 800x800: the halves are 2000 and 1500.
     * With factor 1, 1500>800 and 2000>800, so the factor becomes 2. Then 750>800 fails, so it
     * returns 2. Images already within the request return 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.d("MemoryInformation", "image height: "+height+"---image width: "+ width);
        int inSampleSize = 1;

        // The loop tests the halves divided by the factor, so the image decoded at the returned
        // factor stays larger than the request on both sides.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.d("MemoryInformation", "inSampleSize: "+inSampleSize);
        return inSampleSize;
    }

    /**
     * Reads the picture through the content resolver in two passes. The first pass only fills in
     * its size, and the second decodes pixels at the chosen scale, which keeps the preview from
     * loading a full-size photo into memory.
     */
    private Bitmap decodeSampledBitmap(Uri selectedImage) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage),null, options);

        // The new size we want to scale to
        final int REQUIRED_SIZE =600;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        // Halves while both sides would still be at least 600 after halving. Example: 3000x2000
        // becomes 1500x1000 with scale 2. Then 750x500 fails the test because 500<600, so the
        // decode uses scale 2 and yields about 1500x1000.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }
    /**
     * Decodes the file downsampled toward 800x800. It then lowers JPEG quality in steps of 5,
     * starting from 50, until an in-memory encode comes out under 60000 bytes. It writes the
     * result into the cache directory under the given name and returns that same path string. This
     * runs synchronously on the calling thread.
     */
    public static String compressImage(Context context, String filePath, String name) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        //      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded.
        options.inJustDecodeBounds = true;
        // Only the bounds are filled here, so calculateInSampleSize has the real width and height
        // to work from.
        BitmapFactory.decodeFile(filePath, options);

//      max Height and width values of the compressed image is taken as 800x800
        options.inSampleSize = calculateInSampleSize(options, 800, 800);

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

//      load the bitmap from its path
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int quality=50;
        int size;
        // lower the JPEG quality step by step until the image is smaller than 60000 bytes
        while(true){
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            Log.d("compressBitmap","Quality: "+quality);
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
            byte[] mBytes = outStream.toByteArray();
            size=mBytes.length;
            quality-=5;
            Log.d("compressBitmap","Size: "+size/1024+" kb");
            if (size<60000)
                break;
        }
        FileOutputStream out = null;

        // A failed write is only logged. The path is still returned, so the caller uploads
        // whatever exists at that path.
        try {
            Log.d("compressBitmap","cacheDir: "+ context.getCacheDir());
            out = new FileOutputStream(context.getCacheDir()+name);

//              write the compressed bitmap to the cache directory
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("compressBitmap","Error on saving file");
        }



        return context.getCacheDir()+name;

    }
    /**
     * Rebuilds cityList from the server array, reading "name" and "cityId". A malformed entry is
     * skipped and the rest are kept. An empty result leaves the old adapter and the old cityId in
     * place.
     */
    private void loadCities(JSONArray response)
    {
        cityList = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject city = response.getJSONObject(i);
                String name = city.getString("name");
                String ID = city.getString("cityId");
                IdNameItem cityModel = new IdNameItem();
                cityModel.setId(ID);
                cityModel.setName(name);
                cityList.add(cityModel);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!cityList.isEmpty()) {

            ArrayAdapter<IdNameItem> cityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cityList);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
            // Sets a default before any touch, so saving right after a state change sends the
            // first city of that state.
            cityId=cityList.get(0).getId();
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    IdNameItem item = cityList.get(position);
                    cityId = String.valueOf(item.getId());


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Moves the spinner to the saved city when one matches. The listener then copies that id
        // into cityId. When nothing matches, the first city stays selected.
        for(int i=0;i<cityList.size();i++)
        {
            if (cityList.get(i).getId().equals(user.getCityId()))
            {
                citySpinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Sends a GET request, without the apiKey header, for the cities of one state. Failures are
     * ignored, so the city spinner and cityId keep whatever they held before.
     */
    public void loadCitiesByState(String stateId) {
        String url=getResources().getString(R.string.base_url)+ "City/allByState/"+stateId;
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loadCities(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Adding request to request queue
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Fetches every state with an unauthenticated GET. It is only called after the profile has
     * loaded, because loadStatesFromJson matches entries against user.getStateId().
     */
    public void loadStates()
    {
        String url=getResources().getString(R.string.base_url)+ "State";
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loadStatesFromJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Adding request to request queue
        requestQueue.add(jsonArrayRequest);
    }
    /**
     * Shows the loading dialog and requests the current user's profile with the apiKey header.
     * Every listed key must be present. A missing key or a wrong type throws JSONException, which
     * drops the whole profile, so the form stays empty and no states are loaded.
     */
    public void loadProfile()
    {
        progressDialog.show();
        String url=getResources().getString(R.string.base_url) + "User/GetMyProfile" ;
        JsonObjectRequest profileRequest = new JsonObjectRequest(Request.Method.GET,url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        UserAccount user=new UserAccount();
                        try {
                            user.setUserId(response.getString("userId"));
                            user.setPhoneNumber(response.getString("phoneNumber"));
                            user.setPicUrl(response.getString("picUrl"));
                            user.setFirstName(response.getString("firstName"));
                            user.setLastName(response.getString("lastName"));
                            user.setDescription(response.getString("description"));
                            user.setActivityId(response.getString("activityId"));
                            user.setEmail(response.getString("email"));
                            user.setDirectMessage(response.getBoolean("directMessage"));
                            user.setCityId(response.getString("cityId"));
                            user.setStateId(response.getString("stateId"));
                            user.setToken(response.getString("token"));
                            user.setActive(response.getBoolean("isActive"));
                            user.setAdmin(response.getBoolean("isAdmin"));
                            // The field must be assigned before loadStates runs, because the state
                            // and city handlers read user to preselect the saved values.
                            Activity_profile.this.user=user;
                            bindProfile(user);
                            loadStates();
                            progressDialog.dismiss();



                        } catch (JSONException e) {
                            progressDialog.dismiss();

                            e.printStackTrace();
                        }
                    }},
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        progressDialog.dismiss();
                        Toast.makeText(Activity_profile.this,error.toString(),Toast.LENGTH_LONG).show();

                    }

                })

        {
            /** Passing some request headers* */
            @Override
            public Map< String, String > getHeaders() {
                Map< String, String > headers = new HashMap<>();
                headers.put("apiKey", apiKey);
                return headers;
            }
        };
        requestQueue.add(profileRequest);

    }
    /**
     * Binds the views and attaches the click handlers. The save and image handlers use
     * progressDialog, loginManager and apiKey only when clicked, so onCreate may set those after
     * this runs.
     */
    public void initViews()
    {
        backButton = findViewById(R.id.imgbtn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = findViewById(R.id.txt_date);
        titleText.setText("حساب کاربری");
        stateSpinner=findViewById(R.id.spn_ostan);
        citySpinner=findViewById(R.id.spn_city);
        activitySpinner=findViewById(R.id.spn_activity_user);

        changePassIcon=findViewById(R.id.iv_change_pass);
        descriptionInput=findViewById(R.id.ed_prof_context);

        nameInput=findViewById(R.id.ed_prof_name);
        passwordInput=findViewById(R.id.ed_prof_change_pass);
        emailInput=findViewById(R.id.ed_prof_email);
        phoneInput=findViewById(R.id.ed_prof_num);
        lastNameInput=findViewById(R.id.ed_prof_family);
        usernameInput=findViewById(R.id.ed_prof_username);


        changeImageButton=findViewById(R.id.btn_change_img);
        profileImage=findViewById(R.id.img_profile);
        directMessageCheckBox=findViewById(R.id.chB_messege);
        cancelButton=findViewById(R.id.btn_cancelEditProfile);
        saveButton=findViewById(R.id.btn_saveEditUser);
        chooseActivitiesButton=findViewById(R.id.btn_choose_activities_profile);
        chooseFavProductsButton=findViewById(R.id.btn_choose_favProducts_profile);


        // The password field is unlocked only through this icon. Its text is cleared, so the save
        // code sends whatever new value is typed here.
        changePassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setHint("رمز عبور جدید را وارد نمایید");
                passwordInput.setEnabled(true);
                passwordInput.setText("");
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for storage permission through Dexter. onSameThread delivers the result on
                // the calling thread. Only when it is granted does the gallery picker open, with
                // request code 200, which onActivityResult checks.
                Dexter.withActivity(Activity_profile.this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                            pickPhoto.setType("image/*");
                            startActivityForResult(pickPhoto, 200);
                        }
                        multiplePermissionsReport.isAnyPermissionPermanentlyDenied();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Continuing the request lets the system dialog appear without showing a
                        // custom explanation first.
                        permissionToken.continuePermissionRequest();
                    }
                }).onSameThread().check();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "null" in imagePath means no picture was picked on this screen, and only then is
                // the profile sent directly. Otherwise the picture is compressed and uploaded
                // first, and submitProfileWithUploadedImage builds and sends the profile once the
                // upload returns its path.
                if (imagePath.equals("null")) {
                    JSONObject params = new JSONObject();
                    try {
                        // Keeps the current picture by sending its stored path back. An empty path,
                        // or a profile that never loaded, leaves the key out.
                        if(user != null && !user.getPicUrl().equals(""))
                            params.put("picUrl", user.getPicUrl());
                        // Name, last name and phone are checked in that order. The first blank one
                        // shows a toast and stops before the dialog appears or anything is sent,
                        // so the user can correct it and press save again.
                        if(nameInput.getText().toString().trim().length()==0)
                        {
                            Toast.makeText(Activity_profile.this,"نام خود را وارد کنید",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                            params.put("firstName", nameInput.getText().toString());

                        if(lastNameInput.getText().toString().trim().length()==0)
                        {
                            Toast.makeText(Activity_profile.this,"نام خانوادگی خود را وارد کنید",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                            params.put("lastName", lastNameInput.getText().toString());

                        if(phoneInput.getText().toString().trim().length()==0)
                        {
                            Toast.makeText(Activity_profile.this,"شماره تماس خود را وارد کنید",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                            params.put("phoneNumber", phoneInput.getText().toString());
                        // "x!x!x!x!x" stands for an unchanged password
                        if(passwordInput.getText().toString().trim().length()!=0 && !passwordInput.getText().toString().trim().equals("x!x!x!x!x"))
                            params.put("password", passwordInput.getText().toString());
                        if(descriptionInput.getText().toString().trim().length()!=0)
                            params.put("description", descriptionInput.getText().toString());
                        if(emailInput.getText().toString().trim().length()!=0)
                            params.put("email", emailInput.getText().toString());
                        if (directMessageCheckBox.isChecked())
                            params.put("directMessage", true);
                        else
                            params.put("directMessage", false);
                        // An empty list still sends the key as an empty array, so the server
                        // receives an explicit empty selection rather than a missing field.
                        if (!favoriteProductTypes.isEmpty()) {
                            JSONArray favTypeJSON = new JSONArray();
                            for (int i = 0; i < favoriteProductTypes.size(); i++)
                                favTypeJSON.put(favoriteProductTypes.get(i));
                            params.put("favoriteProductTypes", favTypeJSON);
                        }
                        else
                        {
                            params.put("favoriteProductTypes", new JSONArray());
                        }

                        // The text "null" marks no selection. org.json's put with a null value
                        // removes the key, so these fields are left out of the body rather than
                        // sent as JSON null. Until the state and city loaders answer, or when they
                        // fail, stateId and cityId hold "null" too.
                        if (!activityId.equals("null"))
                            params.put("activityId", activityId);
                        else
                            params.put("activityId", null);
                        if (!stateId.equals("null"))
                            params.put("stateId", stateId);
                        else
                            params.put("stateId", null);
                        if (!cityId.equals("null"))
                            params.put("cityId", cityId);
                        else
                            params.put("cityId", null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The dialog and the loginManager indicator are both shown here and stay up
                    // until sendEditUser's response closes them.
                    progressDialog.show();
                    loginManager.showProgress(true);
                    sendEditUser(params);

                } else {
                    progressDialog.show();
                    loginManager.showProgress(true);
                    // Compression runs on the UI thread before the upload starts. The progress UI
                    // opened here is closed by the upload failure handler or by the profile
                    // request that follows it.
                    String compressedImagePath = compressImage(Activity_profile.this, imagePath, "profile.jpg");
                    uploadImage(compressedImagePath);
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });






    }

    /**
     * Posts the JSON object as a UTF-8 body with the apiKey header. StringRequest accepts any
     * successful response body as plain text. On success it stores the display name and closes the
     * screen. On error it closes the progress UI but keeps the form, so the user can retry.
     */
    public void sendEditUser(JSONObject param)
    {
        final String requestBody = param.toString();

        String url=getResources().getString(R.string.base_url) + "User/EditUser" ;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {

                progressDialog.dismiss();
                loginManager.showProgress(false);
                // The name is saved from the form fields only after the server accepts the edit,
                // so a failed save leaves the stored name unchanged.
                saveUserName();
                Toast.makeText(Activity_profile.this,"ویرایش با موفقیت انجام شد" ,Toast.LENGTH_SHORT).show();
                finish();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                loginManager.showProgress(false);
                Toast.makeText(Activity_profile.this,"مشکل در ویرایش اطلاعات" ,Toast.LENGTH_SHORT).show();
            }
        }){


            @Override
            public  byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


            @Override
            public Map< String, String > getHeaders() {
                Map< String, String > headers = new HashMap<>();
                headers.put("apiKey", apiKey);
                return headers;
            }


        };

        requestQueue.add(stringRequest);



    }
    /**
     * Stores first and last name joined by one space, for example "first" and "last" becomes
     * "first last", exactly as typed, with no trimming.
     */
    public void saveUserName()
    {
        CartStore.setUserName(nameInput.getText().toString() + " " + lastNameInput.getText().toString(), Activity_profile.this);
    }

    /**
     * Rebuilds stateList from "name" and "stateId" and skips bad entries. It installs a new
     * adapter only when at least one state parsed.
     */
    public void loadStatesFromJson(JSONArray response)
    {
        stateList = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject state = response.getJSONObject(i);
                String name = state.getString("name");
                String ID = state.getString("stateId");
                IdNameOption stateModel = new IdNameOption();
                stateModel.setId(ID);
                stateModel.setName(name);
                stateList.add(stateModel);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!stateList.isEmpty()) {

            ArrayAdapter<IdNameOption> stateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stateList);
            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            stateSpinner.setAdapter(stateAdapter);

            // The default comes from the first entry. The listener and the match loop below then
            // replace it with the selected state's id.
            stateId=stateList.get(0).getId();
            // Android fires this listener for the initial selection as well, so the first state's
            // cities are requested without a touch. Every later change, including the setSelection
            // below, fetches the cities of the newly chosen state.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    IdNameOption item = stateList.get(position);
                    stateId = String.valueOf(item.getId());
                    loadCitiesByState(stateId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Matches the saved state by id string. On a match the listener reloads cities for
            // that state, and loadCities then preselects the saved city.
            for(int i=0;i<stateList.size();i++)
            {

                if (stateList.get(i).getId().equals(user.getStateId()))
                {
                    stateSpinner.setSelection(i);
                    break;
                }
            }

        }
    }
    /**
     * Fills the form from a loaded profile. Fields that hold the text "null" leave their inputs
     * untouched, because Android's org.json getString turns JSON null into that text. The picture
     * URL is built by turning backslashes in picUrl into forward slashes, for example
     * "images\profile\a.jpg" becomes "images/profile/a.jpg".
     */
    public void bindProfile(UserAccount user)
    {
        user.getPicUrl().equals("null");
        String picUrl="https://backend.example/" + user.getPicUrl().replace("\\", "/");
        // Picasso loads the image asynchronously and shows the placeholder until it arrives, or if
        // loading fails.
        Picasso.get().load(picUrl).placeholder(R.drawable.profile_placeholder).into(profileImage);

        if(!user.getFirstName().equals("null"))
            nameInput.setText(user.getFirstName());
        if(!user.getLastName().equals("null"))
            lastNameInput.setText(user.getLastName());
        if(!user.getPhoneNumber().equals("null"))
            phoneInput.setText(user.getPhoneNumber());
        if(!user.getEmail().equals("null"))
            emailInput.setText(user.getEmail());
        if(!user.getDescription().equals("null"))
            descriptionInput.setText(user.getDescription());
        if (user.getDirectMessage())
            directMessageCheckBox.setChecked(true);
        else
            directMessageCheckBox.setChecked(false);
        usernameInput.setText(user.getUsername());

    }
    /**
     * Builds the same body as the direct save path, but uses the newly uploaded path as picUrl. It
     * runs after the progress UI is already showing, so each validation failure also closes that
     * UI before returning.
     */
    public void submitProfileWithUploadedImage()
    {
        JSONObject params = new JSONObject();
        try {
            // The uploaded path is also saved locally in uploadImage before this runs, so the
            // stored picture changes even if this edit is later rejected.
            params.put("picUrl", uploadedPicUrl);
            if(nameInput.getText().toString().trim().length()==0)
            {
                Toast.makeText(Activity_profile.this,"نام خود را وارد کنید",Toast.LENGTH_SHORT).show();
                loginManager.showProgress(false);
                progressDialog.dismiss();
                return;
            }
            else
                params.put("firstName", nameInput.getText().toString());

            if(lastNameInput.getText().toString().trim().length()==0)
            {
                Toast.makeText(Activity_profile.this,"نام خانوادگی خود را وارد کنید",Toast.LENGTH_SHORT).show();
                loginManager.showProgress(false);
                progressDialog.dismiss();
                return;
            }
            else
                params.put("lastName", lastNameInput.getText().toString());

            if(phoneInput.getText().toString().trim().length()==0)
            {
                Toast.makeText(Activity_profile.this,"شماره تماس خود را وارد کنید",Toast.LENGTH_SHORT).show();
                loginManager.showProgress(false);
                progressDialog.dismiss();
                return;
            }
            else
                params.put("phoneNumber", phoneInput.getText().toString());
            if(passwordInput.getText().toString().trim().length()!=0 && !passwordInput.getText().toString().trim().equals("x!x!x!x!x"))
                params.put("password", passwordInput.getText().toString());
            if(descriptionInput.getText().toString().trim().length()!=0)
                params.put("description", descriptionInput.getText().toString());
            if(emailInput.getText().toString().trim().length()!=0)
                params.put("email", emailInput.getText().toString());
            if (directMessageCheckBox.isChecked())
                params.put("directMessage", true);
            else
                params.put("directMessage", false);
            if (!favoriteProductTypes.isEmpty()) {
                JSONArray favTypeJSON = new JSONArray();
                for (int i = 0; i < favoriteProductTypes.size(); i++)
                    favTypeJSON.put(favoriteProductTypes.get(i));
                params.put("favoriteProductTypes", favTypeJSON);
            }
            else
            {
                params.put("favoriteProductTypes", new JSONArray());
            }

            if (!activityId.equals("null"))
                params.put("activityId", activityId);
            else
                params.put("activityId", null);
            if (!stateId.equals("null"))
                params.put("stateId", stateId);
            else
                params.put("stateId", null);
            if (!cityId.equals("null"))
                params.put("cityId", cityId);
            else
                params.put("cityId", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEditUser(params);

    }

    /**
     * Sends a multipart request with a fixed directory part and the file under the "image" field.
     * A null path sends nothing.
     */
    public void uploadImage(String filePath) {
        RequestBody uploadDir = RequestBody.create(MediaType.parse("multipart/form-data"), "images/profile");
        if (filePath != null) {
            File file = new File(filePath);
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("image", file.getName(), fileBody);

            AskQuestionFragment.UploadService service = ApiClient.getRetrofit(this).create(AskQuestionFragment.UploadService.class);
            Call<PathResponse> call = service.uploadImage(uploadDir, filePart);
            call.enqueue(new Callback<PathResponse>() {
                @Override
                public void onResponse(Call<PathResponse> call, retrofit2.Response<PathResponse> response) {
                    // A non-2xx reply is routed into onFailure, so both transport errors and
                    // server errors end in the same toast and progress cleanup.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // The returned path is saved locally first, then the profile request is built
                    // and sent with it.
                    uploadedPicUrl = response.body().getPath();
                    CartStore.setUserImage(uploadedPicUrl,Activity_profile.this);
                    submitProfileWithUploadedImage();
                }

                @Override
                public void onFailure(Call<PathResponse> call, Throwable t) {
                    progressDialog.dismiss();
                    loginManager.showProgress(false);
                    Toast.makeText(Activity_profile.this, "مشکل در آپلود عکس", Toast.LENGTH_LONG).show();
                }
            });

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri != null) {
                    String[] filePath = {MediaStore.Images.Media.DATA};

                    if (!filePath.equals(null)) {
                        Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);
                        cursor.moveToFirst();

                        // The path feeds compressImage later. The preview is decoded from the uri
                        // instead, so a picture that fails to decode leaves a null bitmap in the
                        // view while imagePath stays set.
                        String path = cursor.getString(cursor.getColumnIndex(filePath[0]));
                        cursor.close();
                        if (path != null) {
                            imagePath = path;
                            Bitmap imgBitmap=null;
                            try {
                                imgBitmap = decodeSampledBitmap(uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            profileImage.setImageBitmap(imgBitmap);




                        }
                    }


                }
            }
        }
    }
    /**
     * Sets up in dependency order: the queue and loginManager come first, then the views, then the
     * dialog that loadProfile shows. The apiKey is read before loadProfile sends the first
     * authenticated request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        requestQueue= Volley.newRequestQueue(this);
        loginManager=new LoginManager(Activity_profile.this);
        initViews();
        progressDialog=new LoadingDialog(Activity_profile.this);
        userId=CartStore.getUser(this);
        apiKey=CartStore.getToken(this);
        loadProfile();

    }
}
