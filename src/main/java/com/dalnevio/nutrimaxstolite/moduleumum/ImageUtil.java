package com.dalnevio.nutrimaxstolite.moduleumum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Utils class to convert Bitmap-to-String and String-to-Bitmap
 */
public class ImageUtil {

    /**
     * Used only by resizeBitmap. Width and height are scaled separately, so the result is always
     * 300x300 whatever the aspect ratio.
     */
    private static final float PREFERRED_WIDTH = 300F;
    private static final float PREFERRED_HEIGHT = 300F;

    /**
     * Everything up to the first comma is dropped, so a data URI prefix is ignored. With no comma,
     * indexOf gives -1, +1 = 0, and the whole string is decoded.
     */
    public static Bitmap convert(String base64Str) throws IllegalArgumentException {
        byte[] decodedBytes = Base64.decode(
                base64Str.substring(base64Str.indexOf(",") + 1),
                Base64.NO_WRAP
        );

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * The input bitmap is recycled inside resizeBitmap and cannot be used by the caller
     * afterwards. PNG ignores the quality value 100.
     */
    public static String convert(Bitmap bitmap) {
        Log.e("UKURAN 1", "convert: " + bitmap.getByteCount(), null);

        bitmap = resizeBitmap(bitmap);
        Log.e("UKURAN 2", "convert: " + bitmap.getByteCount(), null);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        Log.e("UKURAN 3", "convert: " + bitmap.getByteCount(), null);

        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Example: 600x400 gives scales 0.5 and 0.75, so the result is 300x300. The source bitmap is
     * recycled.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        float widthRatio = PREFERRED_WIDTH / originalWidth;
        float heightRatio = PREFERRED_HEIGHT / originalHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(widthRatio, heightRatio);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, false);
        bitmap.recycle();

        return resizedBitmap;
    }

    /**
     * The first decode only reads the image bounds into option and returns null. The image is then
     * fitted within 612x816, EXIF-rotated, and returned as Base64 JPEG at quality 80. A file that
     * cannot be decoded gives an empty string.
     */
    public static String compressImage(String imageUri) {
        //ADA OPTION-OPTION YANG DISEDIAKAN OLEH CLASS BitmapFactory, TARUH INI DULU
        BitmapFactory.Options option = new BitmapFactory.Options();

        //CARI DULU, GIMANA BESARAN HEIGHT AND WIDTH AND SAVE DI option
        option.inJustDecodeBounds = true;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(imageUri, option);//gonceng bitmap, bernilai NULL, namun punya option yang dapat dibaca sama aplikasi


        //DAPETIN HEIGHT AND WIDTH
        int actualHeight = option.outHeight;
        int actualWidth = option.outWidth;
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float imgRatio = (float) actualWidth / actualHeight;

        float maxRatio = 0.75f;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        //ini buat testing ternyata ada isinye apa nggak
        if (actualHeight <= 0) {
            if (scaledBitmap != null) scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        if (actualWidth <= 0) {
            if (scaledBitmap != null) scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }

        //UKURAN DIBATASI MAKSIMAL SESUAI RATIO
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }
        //beres, habis itu tinggal di buat compress image lagi
        option.inSampleSize = calculateInSampleSize(option, actualWidth, actualHeight);
        option.inJustDecodeBounds = false;
        option.inPurgeable = true;
        option.inInputShareable = true;
        option.inTempStorage = new byte[16 * 1024];

        //mencoba untuk ketemu bitmap gambarnya
        try {
            scaledBitmap = BitmapFactory.decodeFile(imageUri, option);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        Bitmap resultBitmap;
        try {
            resultBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            resultBitmap = null;
        }

        //ISI VALUE KE DALAM PROSES COMPRESS
        float ratioX = actualWidth / (float) option.outWidth;
        float ratioY = actualHeight / (float) option.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(scaledBitmap, middleX - scaledBitmap.getWidth() / 2, middleY - scaledBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //CHECK ROTASI JIKA BISA, JIKA TIDAK JALANKAN YANG LAMA
        ExifInterface exif;
        try {
            exif = new ExifInterface(imageUri);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrixRotate = new Matrix();
            // Any other orientation leaves the identity matrix.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrixRotate.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrixRotate.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrixRotate.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrixRotate, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    //hitung inSampleSize supaya jumlah pixel tidak lebih dari 2x ukuran yang diminta
    public static int calculateInSampleSize(BitmapFactory.Options option, int reqWidth, int reqHeight) {
        final int height = option.outHeight;
        final int width = option.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Example: 4000x3000 to 612x459 gives both ratios 7. Then 12,000,000 / 49 ≈ 244,898 is
        // within 612*459*2 = 561,816, so the result stays 7.
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }
}
