/*
 * Lets a user send a support question made of a title, a subject picked through up to three
 * chained spinners, and an optional photo from the camera or the gallery. Subject lists come from
 * Volley GET requests, and each selection at one level fetches the children for the next level,
 * while currentSubjectId follows the most recent first entry or selection. A chosen photo is
 * tracked by galleryImagePath or cameraImagePath. On send, it is compressed into a file, uploaded
 * as a Retrofit multipart request, and the returned path goes into the ticket that submitQuestion
 * posts with the apiKey header. onCreateView must run before onViewCreated, because
 * loadTopSubjects uses the dialog, progress helper, request queue and apiKey that onCreateView
 * sets up.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.JsonObjectRequest;

import app.shop.ApiClient;
import app.shop.CartStore;
import app.shop.IdNameEntry;
import app.shop.LoadingDialog;
import app.shop.LoginManager;
import app.shop.PathResponse;
import app.shop.SupportTicket;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import retrofit2.Call;

import retrofit2.http.Part;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public class AskQuestionFragment extends Fragment {
    Context context;
    Spinner topSubjectSpinner, childSubjectSpinner, grandchildSubjectSpinner;
    ImageView cameraButton, questionImage, deleteImageButton;
    Button sendImageButton;
    TextView questionTitleInput, errorText;
    /**
     * currentSubjectId is the only id sent with a ticket. The populate methods set it to the first
     * entry of each new list, and every selection listener overwrites it, so it holds the deepest
     * level touched last.
     */
    String apiKey, firstLevelSubjectId, secondLevelSubjectId,
            thirdLevelSubjectId, currentSubjectId, uploadedImageUrl;
    RequestQueue requestQueue;
    LoginManager loginManager;
    /**
     * These flags make the onItemSelected listeners set in onCreateView ignore their first call. A
     * Spinner reports its initial selection once it has data, which is not a user choice.
     */
    Boolean topSpinnerReady = false, childSpinnerReady = false;
    /**
     * The text "null" is used as the marker for "no gallery image". The send handler and the
     * delete button compare against and restore this exact string.
     */
    String galleryImagePath = "null";
    LoadingDialog loadingDialog;
    List<IdNameEntry> topSubjects = new ArrayList<>();
    List<IdNameEntry> childSubjects = new ArrayList<>();
    List<IdNameEntry> grandchildSubjects = new ArrayList<>();
    RelativeLayout imageContainer;
    /**
     * Holds a color resource id from R, not a resolved color value.
     */
    int accentColor =R.color.colorsecondary;
    /**
     * An empty string means no camera photo is pending. The send handler tests for it, and a
     * cancelled camera or the delete button reset it.
     */
    String cameraImagePath = "";
    /**
     * setPreviewImage divides the photo width by targetWidth. targetHeight is not used there; the
     * height is divided by a literal 300 instead.
     */
    final int targetWidth = 200;
    final int targetHeight = 200;

    /**
     * Works on bounds already decoded into options, so the caller must first decode with
     * inJustDecodeBounds set. Example with 800 by 800 requested and a 4000 by 3000 image: halves
     * are 2000 and 1500. At size 1, 1500 > 800 and 2000 > 800, so the size doubles to 2. Then 750
     * is not > 800, so 2 is returned. If only one side exceeds the request, the loop can still
     * return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        Log.d("MemoryInformation", "image height: " + height + "---" + "image width: " + width);
        int inSampleSize = 1;

        // An image already within the requested box in both dimensions decodes at full size, with
        // a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Doubling keeps the result a power of two. The loop stops as soon as either
                // halved side would fall to the requested size or below.
                inSampleSize *= 2;
            }
        }
        Log.d("MemoryInformation", "inSampleSize: " + inSampleSize);
        return inSampleSize;
    }

    /**
     * File.createTempFile inserts random characters between the prefix and the suffix, so two
     * photos taken in the same second still get distinct files. The file is created empty here,
     * before the camera writes to it.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String imageFileName = "JPEG_" + timeStamp.format(new Date()) + "_";
        File image = File.createTempFile(
                imageFileName,
                /* prefix */
                ".jpg",
                /* suffix */
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                /* directory */
        );

        // Storing the path now is what lets onActivityResult find the photo later. The camera
        // result intent does not carry it back.
        cameraImagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Two-pass decode from a content URI. The first pass reads only the dimensions, and the second
     * decodes pixels at the chosen power-of-two sample size. Example: for 4032 by 3024, halving
     * gives 2016 by 1512 (factor 2), then 1008 by 756 (factor 4). The next halves, 504 and 378,
     * are below 600, so the photo decodes at factor 4 to about 1008 by 756.
     */
    private Bitmap loadScaledBitmap(Uri imgUri) throws FileNotFoundException {
        BitmapFactory.Options options_jpg = new BitmapFactory.Options();
        options_jpg.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imgUri), null, options_jpg);


        int photoWidth_jpg = options_jpg.outWidth;
        int photoHeight_jpg = options_jpg.outHeight;

        int scaleFactor_jpg = 1;
        // Stops when halving either side again would drop it below 600, so both decoded sides stay
        // at or above 600 when the source allows.
        while (true) {
            if (photoWidth_jpg / 2 < 600 || photoHeight_jpg / 2 < 600) {
                break;
            }
            photoWidth_jpg /= 2;
            photoHeight_jpg /= 2;
            scaleFactor_jpg *= 2;
        }

        // A fresh Options object leaves inJustDecodeBounds false, so this pass returns real
        // pixels. BitmapFactory returns null if the stream cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor_jpg;
        // A new stream is opened because the first decode already consumed the earlier one.
        return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imgUri), null, options);

    }

    /**
     * Starts the camera only when some app can handle ACTION_IMAGE_CAPTURE and the target file
     * could be created. Otherwise it returns silently and shows no message. Request code 100
     * routes the result to the camera branch of onActivityResult.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // An IOException leaves photoFile null, so the camera is not launched.
                // cameraImagePath is only set when creation succeeds.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from FileProvider rather than a raw file path.
                // getUriForFile requires this authority to be declared for a provider that covers
                // the pictures directory.
                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.example.appdev.zistagram.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // With EXTRA_OUTPUT set, the full-size photo is written to the file, and the
                // result intent is not read for this request code.
                startActivityForResult(takePictureIntent, 100);
            }
        }
    }

    /**
     * Broadcasts the camera photo's file URI so the media scanner can index it. It depends on
     * cameraImagePath still holding the path set in createImageFile.
     */
    private void notifyGalleryScan() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(cameraImagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Downsamples toward 800 by 800, then re-encodes as JPEG starting at quality 50 and stepping
     * down by 5 until the encoded size is under 60000 bytes. Because quality is lowered after each
     * test, the file is written one step below the quality that passed. Example: 50 gives 70000
     * bytes and 45 gives 55000, so the loop exits with quality 40 and the file is saved at 40. The
     * path is returned even when saving fails.
     */
    public static String compressImageToCache(Context context, String imgPath, String fileTitle) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass fills only outWidth and outHeight so calculateInSampleSize can work without
        // allocating pixels.
        BitmapFactory.decodeFile(imgPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 800, 800);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // ARGB_8888 uses four bytes per pixel for the in-memory bitmap. Only the sampled
        // dimensions keep this bounded.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        //compress and checking size
        int quality = 50;
        int size;
        // A do-while so at least one encoding is measured. Each pass encodes into a fresh
        // in-memory buffer that is discarded after its length is read.
        do {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Log.d("compressBitmap", "Quality: " + quality);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            byte[] bitArray = bytes.toByteArray();
            size = bitArray.length;
            quality -= 5;
            Log.d("compressBitmap", "Size: " + size / 1024 + " kb");
        } while (size >= 60000);
        //save data a into file
        try {
            Log.d("compressBitmap", "cacheDir: " + context.getCacheDir());
            // The send handler always passes the same fileTitle, so each send overwrites the
            // previous compressed file.
            FileOutputStream out = new FileOutputStream(context.getCacheDir() + fileTitle);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            Log.e("compressBitmap", "Error on saving file");
        }
        // The returned string is built the same way as the output path above, so the caller
        // uploads exactly the file just written.
        return context.getCacheDir() + fileTitle;
    }

    /**
     * The clicked item is matched by comparing its text against the same literals in the array. A
     * label changed in one place but not the other stops that option from working. The first item
     * starts the camera, the second opens the gallery picker with request code 200, and the third
     * only closes the dialog.
     */
    private void showImageSourceDialog() {
        final CharSequence[] items = {"گرفتن عکس", "انتخاب از گالری", "خروج"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("اضافه کردن عکس");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("گرفتن عکس")) {//Tomar Photo

                    //we ask the camera app to take photo with our app here.
                    dispatchTakePictureIntent();


                } else if (items[item].equals("انتخاب از گالری")) { //Elegir de la galeria

                    //we ask the gallery app to pick photo with our app here.
                    Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
                    pickPhotoIntent.setType("image/*");
                    // Request code 200 sends the picked image to the gallery branch of
                    // onActivityResult.
                    startActivityForResult(pickPhotoIntent, 200);


                } else if (items[item].equals("خروج")) { //Cancelar
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Decodes the camera photo at a reduced size for the on-screen preview. Example: a 4000 by
     * 3000 photo gives min(4000 / 200, 3000 / 300) = min(20, 10) = 10. A photo under 200 wide
     * gives 0, which the decoder treats like 1, meaning full size. The preview and its container
     * are then made visible.
     */
    private void setPreviewImage() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cameraImagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetWidth, photoH / 300);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(cameraImagePath, bmOptions);
        questionImage.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
        questionImage.setImageBitmap(bitmap);
    }

    /**
     * Posts the ticket as JSON to base_url plus "Conversation". On success it shows a toast, then
     * opens Activity_question with the returned conversationId under the extra "converId". The
     * loading dialog shown here is dismissed on every path that reaches a callback.
     */
    public void submitQuestion(SupportTicket ticket) {

        loadingDialog.show();
        // A JSONException while building the body is only logged, and the request is still sent
        // with whatever fields were added.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("title", ticket.getTitle());
            jsonBody.put("picUrl", ticket.getPicUrl());
            jsonBody.put("priority", ticket.getPriority());
            jsonBody.put("subjectId", ticket.getSubjectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url;
        url = context.getResources().getString(R.string.base_url);
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url + "Conversation", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(context, "گفتگوی شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                        try {
                            // A reply without conversationId still shows the success toast above,
                            // but no screen is opened.
                            String conversationId = response.getString("conversationId");

                            Intent intent_quettion = new Intent(context, Activity_question.class);
                            intent_quettion.putExtra("converId", conversationId);
                            startActivity(intent_quettion);
                            loadingDialog.dismiss();
                        } catch (JSONException e) {
                            loadingDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Toast.makeText(context, "خطا در ارتباط", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The map is built anew on each call from apiKey, which onCreateView reads from CartStore.
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        // Volley's DefaultRetryPolicy is given an initial timeout of 0 ms, one retry and a backoff
        // multiplier of 1.
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Loading starts here because the response handler fills topSubjectSpinner, which exists only
     * after onCreateView has inflated the layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadTopSubjects();
    }

    /**
     * Fetches the top-level subject list from a fixed path under base_url and hands a non-empty
     * "data" array to populateTopSpinner. Progress is shown through loginManager, not
     * loadingDialog, which is dismissed first in case it is still showing. On a network error only
     * a toast appears, and the spinner keeps whatever it had.
     */
    public void loadTopSubjects() {
        loadingDialog.dismiss();
        loginManager.showProgress(true);
        final String url;
        url = context.getResources().getString(R.string.base_url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (url + "Subject/0/150", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray categories = null;
                        try {
                            categories = response.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing or non-array "data" leaves categories null, and the
                            // spinner is not touched.
                            loadingDialog.dismiss();
                        }
                        if (categories != null) {
                            if (categories.length() > 0) {
                                populateTopSpinner(categories);
                            }
                        }
                        loadingDialog.dismiss();
                        loginManager.showProgress(false);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                        loginManager.showProgress(false);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Called from the top spinner's selection listener with the chosen subject id. It fills the
     * second spinner from that subject's children. A network error shows a toast and leaves both
     * lower spinners as they were.
     */
    public void loadChildSubjects(String parentId) {

        final String url;
        url = context.getResources().getString(R.string.base_url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (url + "Subject/children/" + parentId + "/0/100", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray categories = null;
                        try {
                            categories = response.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty or missing child list hides both lower spinners, so no stale
                        // child or grandchild choice stays on screen.
                        if (categories != null && categories.length() > 0) {
                            childSubjectSpinner.setVisibility(View.VISIBLE);
                            populateChildSpinner(categories);
                        } else {
                            childSubjectSpinner.setVisibility(View.GONE);
                            grandchildSubjectSpinner.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Same request shape as loadChildSubjects, but it only shows, hides or fills the third
     * spinner. The second spinner's state is left alone.
     */
    public void loadGrandchildSubjects(String parentId) {
        final String url;
        url = context.getResources().getString(R.string.base_url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (url + "Subject/children/" + parentId + "/0/100", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray categories = null;
                        try {
                            categories = response.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (categories != null && categories.length() > 0) {
                            grandchildSubjectSpinner.setVisibility(View.VISIBLE);
                            populateGrandchildSpinner(categories);
                        } else {
                            grandchildSubjectSpinner.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Rebuilds topSubjects and keeps only root entries. org.json reads a JSON null through
     * getString as the text "null", so that text or an empty parentId counts as no parent. An
     * element missing title, subjectId or parentId is skipped through the catch. If no root
     * remains, the spinner keeps its previous adapter and listener.
     */
    public void populateTopSpinner(JSONArray arr) {
        topSubjects = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                String title = obj.getString("title");
                String subjectId = obj.getString("subjectId");
                String parentId = obj.getString("parentId");
                if (parentId == null || parentId.equals("null") || parentId.equals("")) {
                    IdNameEntry entry = new IdNameEntry();
                    entry.setId(subjectId);
                    entry.setName(title);
                    topSubjects.add(entry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!topSubjects.isEmpty()) {
            ArrayAdapter<IdNameEntry> dataAdapter = new ArrayAdapter<IdNameEntry>(context,
                    android.R.layout.simple_spinner_item, topSubjects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            topSubjectSpinner.setAdapter(dataAdapter);
            // Gives the ticket a subject even if the user never touches the spinner.
            currentSubjectId = topSubjects.get(0).getId();
            // Setting this listener replaces the one placed on this spinner in onCreateView, so the
            // topSpinnerReady check there stops running once subjects arrive.
            topSubjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes topSubjects, which must be the same list the adapter was
                    // built from. That holds because both are replaced together above.
                    IdNameEntry entry = topSubjects.get(position);
                    firstLevelSubjectId = String.valueOf(entry.getId());
                    currentSubjectId = firstLevelSubjectId;

                    // Each top-level selection, including the first one the Spinner reports after
                    // setAdapter, triggers a fetch of that subject's children.
                    loadChildSubjects(firstLevelSubjectId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Unlike the top level, entries here are not filtered by parentId, because the server call
     * already asked for this parent's children.
     */
    public void populateChildSpinner(JSONArray arr) {
        childSubjects = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                String title = obj.getString("title");
                String subjectId = obj.getString("subjectId");
                IdNameEntry entry = new IdNameEntry();
                entry.setId(subjectId);
                entry.setName(title);
                childSubjects.add(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (!childSubjects.isEmpty()) {
            ArrayAdapter<IdNameEntry> dataAdapter = new ArrayAdapter<IdNameEntry>(context,
                    android.R.layout.simple_spinner_item, childSubjects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            childSubjectSpinner.setAdapter(dataAdapter);
            // Resetting to the first child means a new top-level choice followed by a child list
            // moves the ticket's subject down one level.
            currentSubjectId = childSubjects.get(0).getId();
            childSubjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    IdNameEntry entry = childSubjects.get(position);
                    secondLevelSubjectId = String.valueOf(entry.getId());
                    currentSubjectId = secondLevelSubjectId;
                    // Passes currentSubjectId, which was just set to this child's id one line
                    // above.
                    loadGrandchildSubjects(currentSubjectId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }

    /**
     * The third and deepest level: selecting here updates the subject but starts no further fetch.
     */
    public void populateGrandchildSpinner(JSONArray arr) {
        grandchildSubjects = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                String title = obj.getString("title");
                String subjectId = obj.getString("subjectId");
                IdNameEntry entry = new IdNameEntry();
                entry.setId(subjectId);
                entry.setName(title);
                grandchildSubjects.add(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (!grandchildSubjects.isEmpty()) {
            ArrayAdapter<IdNameEntry> dataAdapter = new ArrayAdapter<IdNameEntry>(context,
                    android.R.layout.simple_spinner_item, grandchildSubjects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            grandchildSubjectSpinner.setAdapter(dataAdapter);
            // When a child's grandchildren load, the ticket subject moves to the first grandchild
            // until the user picks another.
            currentSubjectId = grandchildSubjects.get(0).getId();
            grandchildSubjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    IdNameEntry entry = grandchildSubjects.get(position);
                    thirdLevelSubjectId = String.valueOf(entry.getId());
                    currentSubjectId = thirdLevelSubjectId;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }

    /**
     * Uploads the compressed image as a multipart request with two parts: a text part holding the
     * target directory string and a file part named "image" carrying the file's own name. A null
     * path does nothing, with no progress and no message. Retrofit delivers callbacks on the main
     * thread, so the views and toasts below can be touched directly.
     */
    public void uploadImageAndSubmit(String imgPath) {
        RequestBody uploadDir =
                RequestBody.create(MediaType.parse("multipart/form-data"), "images/qusetion");

        if (imgPath != null) {

            File file = new File(imgPath);
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("multipart/form-data"), file);

            okhttp3.MultipartBody.Part body =
                    okhttp3.MultipartBody.Part.createFormData("image", file.getName(), requestFile);

            Call<PathResponse> call = ApiClient.getRetrofit(context).create(
                    UploadService.class).uploadImage(uploadDir, body);

            loginManager.showProgress(true);

            call.enqueue(new retrofit2.Callback<PathResponse>() {
                @Override
                public void onFailure(Call<PathResponse> call, Throwable t) {
                    loginManager.showProgress(false);
                    Toast.makeText(context, "آپلود عکس انجام نشد", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponse(Call<PathResponse> call, retrofit2.Response<PathResponse> response) {
                    // Only status 200 counts as success. Any other status, including other 2xx
                    // codes, shows the failure toast.
                    if (response.code() == 200) {
                        loginManager.showProgress(false);
                        uploadedImageUrl = response.body().getPath();
                        SupportTicket ticket = new SupportTicket();

                        // The title is checked only after the upload has finished, so an empty
                        // title still uploads the image. The toast then stops the ticket from
                        // being sent.
                        if (questionTitleInput.getText().toString().trim().length() == 0) {
                            Toast.makeText(context, "متن سوال  را وارد کنید !", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ticket.setTitle(questionTitleInput.getText().toString());
                        // The ticket takes the subject selected when the upload finishes, not when
                        // send was pressed.
                        ticket.setSubjectId(currentSubjectId);
                        ticket.setPicUrl(uploadedImageUrl);
                        ticket.setPriority(1);
                        submitQuestion(ticket);

                    } else {
                        Toast.makeText(context, "آپلود عکس انجام نشد", Toast.LENGTH_LONG).show();
                        loginManager.showProgress(false);
                    }

                }
            });

        }

    }

    /**
     * Routes results by request code: 200 is a gallery pick, 100 is the camera writing to
     * cameraImagePath, and 520 reads a thumbnail Bitmap from the "data" extra. A non-OK result
     * clears state only for the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) { //gallery pick
                // A successful pick with no intent carries no URI, so nothing is shown or stored.
                if (data == null) return;
                Uri img_uri;
                Bitmap bitmap = null;
                Uri selectedImage = data.getData();

                if (selectedImage != null) {
                    // The DATA column gives a filesystem path. It is needed because
                    // compressImageToCache decodes from a path, not from a URI.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    if (!filePathColumn.equals(null)) {
                        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        // A null cursor, or a null or "null" column value, leaves any earlier
                        // gallery path in place.
                        if (cursor != null) {
                            cursor.moveToFirst();
                            String columnIndex = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            cursor.close();
                            // String.valueOf turns a Java null into the text "null", so one
                            // comparison rejects both a null column and the marker value.
                            if (!(String.valueOf(columnIndex).equals("null"))) {
                                galleryImagePath = columnIndex;
                            }
                        }
                    }
                }

                // The preview is decoded from the URI through the content resolver, so it can
                // appear even when no file path was resolved above.
                img_uri = data.getData();
                try {
                    // On FileNotFoundException the bitmap stays null, and the container is still
                    // made visible with an empty image.
                    bitmap = loadScaledBitmap(img_uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                imageContainer.setVisibility(View.VISIBLE);
                questionImage.setVisibility(View.VISIBLE);
                questionImage.setImageBitmap(bitmap);

            } else if (requestCode == 100) {
                // Both calls read cameraImagePath, which createImageFile set before the camera
                // started.
                notifyGalleryScan();
                setPreviewImage();
            } else if (requestCode == 520) {
                // Reads the thumbnail that the result intent carries under the "data" key. Nothing
                // is stored for upload, so sending afterward follows whichever path fields are
                // still set.
                Bundle extras = data.getExtras();
                Bitmap bitmap = extras.getParcelable("data");
                questionImage.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.VISIBLE);
                questionImage.setImageBitmap(bitmap);
            }
        } else if (requestCode == 100) {
            // A cancelled camera leaves only the empty file that createImageFile made.
            cameraImagePath = "";
        }
    }

    /**
     * Inflates the layout and sets the shared fields: context, loadingDialog, requestQueue,
     * loginManager and apiKey. All of the network and dialog methods above use these. It also
     * attaches the listeners for delete, camera, the two placeholder spinner listeners and send.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_question, container, false);
        context = getContext();
        loadingDialog = new LoadingDialog(context);
        // A new Volley queue is created each time the view is created, and every request in this
        // fragment goes through it.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        loginManager=new LoginManager(context);
        topSubjectSpinner = (Spinner) view.findViewById(R.id.spn_ques1);
        childSubjectSpinner = (Spinner) view.findViewById(R.id.spn_ques2);
        grandchildSubjectSpinner = (Spinner) view.findViewById(R.id.spn_ques3);
        cameraButton = (ImageView) view.findViewById(R.id.img_camera);
        questionImage = (ImageView) view.findViewById(R.id.img_ques);
        sendImageButton = (Button) view.findViewById(R.id.btn_send_img);
        questionTitleInput = (TextView) view.findViewById(R.id.etTitle_conversation);
        errorText = (TextView) view.findViewById(R.id.tv_show_error);
        deleteImageButton = (ImageView) view.findViewById(R.id.iv_delete_img_ques);
        imageContainer = (RelativeLayout) view.findViewById(R.id.rv_img_ques);
        // Deleting resets all three image fields so the send handler falls through to the
        // text-only branch. The deleted camera file itself stays on disk.
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageContainer.setVisibility(View.GONE);
                questionImage.setVisibility(View.GONE);
                galleryImagePath = "null";
                cameraImagePath = "";
                uploadedImageUrl = null;
            }
        });
        // Read once per view creation. Every getHeaders override sends this value as the "apiKey"
        // header.
        apiKey = CartStore.getToken(context);

        // Both lower spinners stay hidden until a child or grandchild list arrives with at least
        // one entry.
        childSubjectSpinner.setVisibility(View.GONE);
        grandchildSubjectSpinner.setVisibility(View.GONE);


        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for camera and storage permission together and opens the source dialog only
                // if every permission is granted. A denial ends the flow with no message. The
                // rationale callback continues the request straight away, with no explanation
                // shown.
                Dexter.withActivity(getActivity()).withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            showImageSourceDialog();
                        }
                        multiplePermissionsReport.isAnyPermissionPermanentlyDenied();
                    }
                }).onSameThread().check();
            }
        });
        // Replaced by populateTopSpinner's listener once subjects load, so this version only acts
        // if the Spinner reports a selection before then.
        topSubjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (topSpinnerReady) {
                    childSubjectSpinner.setVisibility(View.VISIBLE);
                    grandchildSubjectSpinner.setVisibility(View.GONE);
                }
                topSpinnerReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Likewise replaced by populateChildSpinner's listener when a child list loads.
        // childSpinnerReady then no longer takes part.
        childSubjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (childSpinnerReady) {
                    grandchildSubjectSpinner.setVisibility(View.VISIBLE);
                }
                childSpinnerReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Chooses the send path in a fixed order: a gallery path first, then a camera path, and
        // otherwise a ticket with no picture. Both image paths compress to the same cache file
        // name and hand off to uploadImageAndSubmit, which sends the ticket only after the upload
        // returns 200.
        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String compressedPath;
                if (!galleryImagePath.equals("null")) {
                    compressedPath = AskQuestionFragment.compressImageToCache(context, galleryImagePath, "question.jpg");
                    uploadImageAndSubmit(compressedPath);
                } else if (!cameraImagePath.equals("")) {
                    compressedPath = AskQuestionFragment.compressImageToCache(context, cameraImagePath, "question.jpg");
                    uploadImageAndSubmit(compressedPath);
                } else {
                    SupportTicket ticket = new SupportTicket();

                    if (questionTitleInput.getText().toString().trim().length() == 0) {
                        Toast.makeText(context, "لطفا متن سوال را وارد کنید !", Toast.LENGTH_LONG).show();
                        return;
                    }
                    ticket.setTitle(questionTitleInput.getText().toString());
                    // If no subject list has loaded, currentSubjectId is still null when it is put
                    // on the ticket.
                    ticket.setSubjectId(currentSubjectId);
                    // The text-only ticket sends an empty picUrl, not an uploaded path.
                    ticket.setPicUrl("");
                    ticket.setPriority(1);
                    submitQuestion(ticket);
                }
            }
        });

        return view;
    }


    /**
     * A Retrofit interface for the upload call, built in uploadImageAndSubmit from ApiClient's
     * Retrofit. "File/upload" resolves against that Retrofit's base URL. The directory part is
     * sent under the name "UploadDirectory", and the image part carries its own form name "image".
     */
    public interface UploadService {
        @retrofit2.http.Multipart
        @retrofit2.http.POST("File/upload")
        Call<PathResponse> uploadImage(@Part("UploadDirectory") RequestBody dir, @Part okhttp3.MultipartBody.Part image);
    }

}
