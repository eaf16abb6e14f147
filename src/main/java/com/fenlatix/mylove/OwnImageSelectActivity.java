/*
 * Lets the user pick a gallery picture, pan and pinch-zoom it behind a fixed frame that is the
 * size of MainActivity's image view ("imagePickerWidth" and "imagePickerHeight"), and then store
 * the framed part under "image" as a Base64 PNG. onCreate opens the gallery chooser.
 * onActivityResult decodes a downsampled bitmap, sets up the shared matrix, the frame overlay and
 * the black covers, and only then registers onTouch. onTouch edits the matrix: one finger drags,
 * two fingers zoom around their midpoint, and on lift limitZoom then limitDrag snap the image back
 * so it covers the frame. The OK button delays saveImage by 100 ms, and saveImage turns the matrix
 * back into a pixel crop.
 */
package com.fenlatix.mylove;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OwnImageSelectActivity extends AppCompatActivity implements  View.OnTouchListener {

    Bitmap bitmap;
    Uri targetUri;
    int width, height;
    /**
     * One of NONE, DRAG or ZOOM; touch-down and pointer events set it, and ACTION_MOVE acts on it.
     */
    int mode = NONE;
    PointF mid = new PointF();
    /**
     * Finger spacing when the pinch started; it is the denominator of the zoom factor.
     */
    float oldDist = 1f;
    /**
     * Set on the first OK press so saveImage is scheduled only once.
     */
    boolean clicked = false;

    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    View blackCoverTop;
    View blackCoverBot;

    ImageView imageView;
    DragRectView dragRectView;
    View mainView;
    ProgressBar progressBar;
    /**
     * Set by limitZoom whenever it had to enlarge the image; while true, ACTION_MOVE applies no
     * zoom, and it is cleared by a new two-finger touch or when the fingers spread wider than
     * savedDistance.
     */
    boolean breaknow = false;
    String imgString;
    /**
     * The current image transform; savedMatrix is a snapshot taken at gesture start, and each move
     * rebuilds from that snapshot so deltas don't accumulate.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    private int _xDelta;
    private int _yDelta;
    float startScaleX;
    float startScaleY;
    /**
     * Top edge of the frame in image-view coordinates: half the view height minus half the frame
     * height, for example 1000 and 300 give 350.
     */
    float startTransY;
    float savedDistance;
    float scale;

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflator = getLayoutInflater();
        mainView = inflator.inflate(R.layout.activity_own_image_select, null);

        final ConstraintLayout rectViewContainer = mainView.findViewById( R.id.rectViewContainer );
        dragRectView = new DragRectView( this );
        rectViewContainer.addView( dragRectView );

        setContentView( mainView );
        setTitle( R.string.selectOwnImage_title );

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        imageView = findViewById( R.id.imageViewSelectCrop );

        blackCoverTop = findViewById( R.id.imageViewSelectCropTop );
        blackCoverBot = findViewById( R.id.imageViewSelectCropBot );

        progressBar = findViewById(R.id.progressDialogOwnImage);

        int offset = imageView.getTop();
        editor.putInt( "boxOffset",  offset );

        selectOwnImage();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int X = (int) event.getX();
        final int Y = (int) event.getY();

        // Matrix scale type must be active for setImageMatrix to take effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Refreshes width and height, which the limit methods use.
        getBounds();
        // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger.
        int actionEvent = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionEvent) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                // Drag offsets are measured from this touch-down point.
                _xDelta = X;
                _yDelta = Y;
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
                limitZoom( matrix );
                limitDrag( matrix );
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After one finger of a pinch lifts, mode NONE means the remaining finger does not
                // drag until a new touch-down.
                mode = NONE;
                limitZoom( matrix );
                limitDrag( matrix );
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // A spacing of 5 px or less is ignored, which keeps the zoom factor's divisor away
                // from zero.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    breaknow = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(X - _xDelta, Y - _yDelta);
                }
                else if (mode == ZOOM) {
                    if ( !breaknow ) {
                        float newDist = spacing(event);
                        if ( newDist > 5f) {
                            matrix.set( savedMatrix );
                            // Example: fingers move from 200 px apart to 300 px, so scale is 1.5
                            // around the starting midpoint.
                            scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y); // setting the scaling of the matrix...if scale > 1 means zoom in
                            savedDistance = newDist;
                        }
                    } else if ( spacing(event) > savedDistance ) { // turn around from limiting scale
                        breaknow = false;
                    }
                }
                dragRectView.invalidate();
                break;
        }
        imageView.setImageMatrix(matrix);
        // mRootLayout is assigned in onActivityResult before this listener is registered, so it is
        // set whenever this runs.
        mRootLayout.invalidate();
        return true; // indicate event was handled
    }

    /**
     * Stores the drawable's unscaled size; the matrix scale multiplies it to give the on-screen
     * size.
     */
    private void getBounds() {
        Drawable d = imageView.getDrawable();
        Rect dBounds = d.getBounds();
        width = dBounds.right - dBounds.left;
        height= dBounds.bottom - dBounds.top;
    }

    /**
     * Raises the uniform scale until the scaled image is at least as tall and as wide as the
     * frame, keeping the image centre that was measured before the change.
     */
    private void limitZoom( Matrix matrix ) {

        float[] originalValues = new float[9];
        matrix.getValues( originalValues );
        float scaleY = originalValues[Matrix.MSCALE_Y];
        getBounds();

        float midX = originalValues[Matrix.MTRANS_X] + .5f * width * originalValues[Matrix.MSCALE_X];
        float midY = originalValues[Matrix.MTRANS_Y] + .5f * height * originalValues[Matrix.MSCALE_Y];

        // keep the image at least as large as the picker area
        if (scaleY * height < sharedPreferences.getInt("imagePickerHeight", 100)) {
            // Example: image height 800 and frame height 400 at scale 0.4 give 320, which is too
            // small, so the scale becomes 0.5.
            originalValues[Matrix.MSCALE_Y] = (float) sharedPreferences.getInt("imagePickerHeight", 100) / (float) height;
            originalValues[Matrix.MSCALE_X] = (float) sharedPreferences.getInt("imagePickerHeight", 100) / (float) height;
            getBounds();
            // Re-centres horizontally on the earlier midX; for example, midX 500, width 1000 and
            // new scale 0.5 give a translation of 250.
            originalValues[Matrix.MTRANS_X] = (int) midX - Math.round(originalValues[Matrix.MSCALE_X] * width * .5f);
            breaknow = true;
        }
        // The width check uses the scale possibly raised above, and each branch only increases the
        // scale, so after both the image covers the frame in both directions.
        if (originalValues[Matrix.MSCALE_X] * width < sharedPreferences.getInt("imagePickerWidth", 100)) {
            originalValues[Matrix.MSCALE_Y] = (float) sharedPreferences.getInt("imagePickerWidth", 100) / (float) width;
            originalValues[Matrix.MSCALE_X] = (float) sharedPreferences.getInt("imagePickerWidth", 100) / (float) width;
            getBounds();
            originalValues[Matrix.MTRANS_Y] = (int) midY - Math.round(originalValues[Matrix.MSCALE_Y] * height * .5f);
            breaknow = true;
        }
        matrix.setValues( originalValues );
    }

    /**
     * Keeps the frame inside the image. X is clamped to [frameWidth - scaledWidth, 0] and Y to
     * [startTransY + frameHeight - scaledHeight, startTransY]. Example: 1000 px at scale 0.5
     * with a 300 px frame allows X from -200 to 0.
     */
    private void limitDrag( Matrix matrix ) {

        float[] originalValues = new float[9];
        matrix.getValues( originalValues );
        float transX = originalValues[Matrix.MTRANS_X];
        float transY = originalValues[Matrix.MTRANS_Y];
        //scale is the first value
        float scaleX = originalValues[Matrix.MSCALE_X];
        float scaleY = originalValues[Matrix.MSCALE_Y];

        // Because limitZoom runs first, the scaled width is at least the frame width, so this
        // bound is at most 0 and the clamp range is never empty.
        float maxTransX = -scaleX * this.width + sharedPreferences.getInt("imagePickerWidth", 100 );
        float maxTransY = -scaleY * this.height + startTransY + sharedPreferences.getInt("imagePickerHeight", 100);

        float minTransX = 0f;
        float minTransY = startTransY;

        // Clamps into the range: the image's left edge may not move right of the frame's left
        // edge, and its right edge may not move left of the frame's right edge.
        if (transX > minTransX)
            transX = minTransX;
        if (transX < maxTransX)
            transX = maxTransX;

        if (transY > minTransY)
            transY = minTransY;
        if (transY < maxTransY)
            transY = maxTransY;

        originalValues[Matrix.MTRANS_X] = transX;
        originalValues[Matrix.MTRANS_Y] = transY;

        matrix.setValues(originalValues);

    }

    /**
     * Distance between the first two pointers; it is called only on ACTION_POINTER_DOWN and in
     * ZOOM mode, when at least two pointers exist.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Request code 0 is handled in onActivityResult.
     */
    void selectOwnImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.settings_select_image_from_gallery)), 0);
    }

    /**
     * Set when an image loads; onTouch invalidates it after each event.
     */
    private ViewGroup mRootLayout;

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult( requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case 0:
                // A cancelled or empty pick closes the screen.
                if( resultCode==RESULT_OK && imageReturnedIntent != null ) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    try {

                        targetUri = selectedImage;
                        InputStream input = getContentResolver().openInputStream(targetUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first pass reads only the dimensions and allocates no pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream( input , null, options);
                        input.close();
                        options.inSampleSize = calculateInSampleSize( options ); // calculate downsampling factor
                        options.inJustDecodeBounds = false;
                        // The stream is reopened because the bounds pass consumed the first one.
                        input = getContentResolver().openInputStream(targetUri);
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                        input.close();
                        // Content that is no readable picture is handled like an unreadable file.
                        if( bitmap == null ) throw new IOException( "no picture: " + targetUri );

                        imageView.setImageBitmap(bitmap);

                        matrix.set(imageView.getImageMatrix());

                        float[] originalValues = new float[9];
                        matrix.getValues( originalValues );
                        this.startScaleX = originalValues[Matrix.MSCALE_X];
                        this.startScaleY = originalValues[Matrix.MSCALE_Y];
                        // Places the frame at vertical centre; limitDrag and saveImage measure Y
                        // relative to this value.
                        this.startTransY = imageView.getHeight() * .5f - sharedPreferences.getInt("imagePickerHeight", 100) * .5f;
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);

                        // set the changed matrix to the imageview
                        getBounds();
                        // Clamping right after loading makes the picture fill the frame before any
                        // touch.
                        limitZoom(matrix);
                        limitDrag( matrix );
                        imageView.setImageMatrix(matrix);

                        dragRectView.setImageWidthAndHeight( sharedPreferences.getInt("imagePickerWidth", 100), sharedPreferences.getInt("imagePickerHeight", 100),  Math.round(mainView.getHeight() * .5f - sharedPreferences.getInt("imagePickerHeight", 100) * .5f )  );
                        dragRectView.invalidate();

                        ViewGroup.LayoutParams vlp = blackCoverTop.getLayoutParams();
                        // Each cover fills the space above or below the centred frame; for
                        // example, a 1000 px view and a 300 px frame give 350 px each.
                        vlp.height = Math.round(mainView.getHeight() * .5f - sharedPreferences.getInt("imagePickerHeight", 100) * .5f);
                        blackCoverTop.setLayoutParams(vlp);
                        blackCoverTop.invalidate();

                        vlp = blackCoverBot.getLayoutParams();
                        vlp.height = Math.round(mainView.getHeight() * .5f - sharedPreferences.getInt("imagePickerHeight", 100) * .5f);
                        blackCoverBot.setLayoutParams(vlp);
                        blackCoverBot.invalidate();

                        mRootLayout = findViewById(R.id.ownImageLayout);
                        // The touch listener is registered only after a bitmap is shown, so
                        // getBounds in onTouch always finds a drawable.
                        mRootLayout.setOnTouchListener( this );

                        findViewById( R.id.buttonOwnImageOk ).setVisibility( View.VISIBLE );
                        setTitle( R.string.settings_selectDetail );

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Unreadable or missing content shows an error toast and closes the screen
                        // without saving.
                        Toast.makeText( this, R.string.selectOwnImage_error, Toast.LENGTH_LONG ).show();
                        finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText( this, R.string.selectOwnImage_error, Toast.LENGTH_LONG ).show();
                        finish();
                    }
                    break;
                } else {
                    finish();
                }
        }

    }




    /**
     * Returns a power of two. The first loop caps the decoded ARGB_8888 size at 100,000,000 bytes:
     * 8000×6000 needs 192 MB, and sampling by 2 brings it to 48 MB. The second loop keeps halving
     * while the next halving still leaves both sides more than twice the frame. Example: 4000×3000
     * with a 400×300 frame gives 2 (2000>800, 1500>600), then 4 (1000>800, 750>600), then stops
     * because 500>800 fails, so the result is 1000×750.
     */
    int calculateInSampleSize( BitmapFactory.Options opt ) {
        // Raw height and width of image
        final int height = opt.outHeight;
        final int width = opt.outWidth;
        int inSampleSize = 1;

        // used bytes are (width * height * 4) ( because of ARGB_8888 )
        while( height / inSampleSize * (width / inSampleSize) * 4 > 100000000 ) { // 100 MB max
            inSampleSize *= 2;
        }

        while( height / (inSampleSize * 2) > sharedPreferences.getInt("imagePickerHeight", 100) *2 &&
               width  / (inSampleSize * 2) > sharedPreferences.getInt("imagePickerWidth", 100) *2 )
        {
           inSampleSize*=2;
        }


        return inSampleSize;

    }


    public void onClickButtonOK (View v ) {

        // The flag lets only the first press schedule a save.
        if( ! clicked ) {
            clicked = true;

            progressBar.setVisibility( View.VISIBLE );

            final Handler handler2 = new Handler();
            // The 100 ms delay lets the progress bar draw before the crop and encode block the
            // main thread.
            handler2.postDelayed( new Runnable() {
                @Override
                public void run() {
                    saveImage();
                }
            }, 100);

        }
    }

    /**
     * Crops the area under the picker frame out of the bitmap and stores it Base64-encoded.
     */
    void saveImage() {
        float[] originalValues = new float[9];
        matrix.getValues( originalValues );

        float newTransX = originalValues[Matrix.MTRANS_X];
        // Subtracting startTransY makes both offsets relative to the frame's top-left corner.
        float newTransY = originalValues[Matrix.MTRANS_Y] - this.startTransY;
        float newScaleX = originalValues[Matrix.MSCALE_X];
        float newScaleY = originalValues[Matrix.MSCALE_Y];

        // Dividing by the scale turns a screen offset into bitmap pixels; for example, -200 at
        // scale 0.5 gives column 400, and the result is clamped inside the bitmap.
        int transX = Math.max( Math.min( Math.round( -newTransX / newScaleX), bitmap.getWidth()-1 ), 0 );
        int transY = Math.max( Math.min( Math.round( -newTransY / newScaleY), bitmap.getHeight()-1 ), 0 );

        // Frame size divided by the scale gives the source region, which is clamped to stay inside
        // the bitmap and to be at least 1 pixel.
        int width =  Math.max( Math.min( Math.round(  sharedPreferences.getInt("imagePickerWidth", 0) / newScaleX), bitmap.getWidth() - transX ), 1 );
        int height = Math.max( Math.min( Math.round( sharedPreferences.getInt("imagePickerHeight", 0) / newScaleY), bitmap.getHeight() - transY ), 1 );

        Bitmap res = Bitmap.createBitmap( bitmap, transX, transY, width, height );
        // Only a crop wider than the frame is resized, and then to exactly the frame's width and
        // height without filtering.
        if( res.getWidth() > sharedPreferences.getInt("imagePickerWidth", 1) ) {
            res = Bitmap.createScaledBitmap( res, sharedPreferences.getInt("imagePickerWidth", 1), sharedPreferences.getInt("imagePickerHeight", 1), false);
        }

        imgString = BitMapToString(res );
        // MainActivity.onResume reads this key and decodes it.
        editor.putString( "image", imgString );

        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    public static String BitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new  ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not matter; the Base64 text uses
        // DEFAULT flags, and MainActivity decodes it with the same flags.
        bitmap.compress( Bitmap.CompressFormat.PNG,100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

}
