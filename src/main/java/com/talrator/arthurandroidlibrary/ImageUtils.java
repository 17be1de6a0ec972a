/*
 * Converts image files and raw pixel dumps into PNG files for a Unity host. CreateThumbnail
 * decodes an encoded image, shrinks it to the size GetThumbnailSize picks and writes it out.
 * SaveDrawing passes its arguments as strings to a background task that rebuilds an RGBA bitmap
 * from a raw byte file, flips it vertically, writes it through SaveToFile and then notifies Unity
 * with the caller's callback id. ProcessImage reads a GL texture back through a temporary
 * framebuffer and saves it through the same SaveToFile.
 */
package com.talrator.arthurandroidlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public  class ImageUtils
{

    public void CreateThumbnail(String inputPath, int maxSize,String outputPath)
    {
        File imgFile = new  File(inputPath);
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), o);
        if (bitmap == null) {
            Log.d("Unity", "Arslan999::cannot decode " + inputPath);
            return;
        }
        // The target size comes from the decoded bitmap's own dimensions, so the input path is
        // decoded fully before any scaling.
        Size size= GetThumbnailSize(bitmap.getWidth(), bitmap.getHeight(),maxSize);
        bitmap= Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Holds the width and height pair that GetThumbnailSize returns; as an inner class it needs an
     * ImageUtils instance.
     */
    class Size
    {
        int width;
        int height;
        public Size(int w,int h)
        {
            this.width = w;
            this.height = h;
        }
    }

    /**
     * This keeps the aspect ratio and caps the longer side at maxSize. Images already within the
     * limit are returned unchanged and never upscaled. For example, 4000x3000 with 200 gives ratio
     * 1.333 and 200x150.
     */
    Size GetThumbnailSize(int width,int height,int maxSize) {
        float scaleRatio = (float)width/height;
        if(width<=maxSize &&height<=maxSize)
        {
            return  new Size(width,height);
        }
        // Square images fall to the else branch: 500x500 with maxSize 200 gives ratio 1 and
        // 200x200.
        if (width > height) {
            return new Size(maxSize,(int)(maxSize/scaleRatio));
        }
        else
        {
            return new Size((int)(maxSize*scaleRatio),maxSize);

        }
    }
    /**
     * Runs the file read, conversion and save off the thread that called SaveDrawing.
     */
    private  class SaveDrawingTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            // The argument order must match the execute call in SaveDrawing; the four numbers come
            // back from their decimal strings.
            String inputPath = strings[0];
            String outputPath = strings[1];
            int width = Integer.parseInt(strings[2]);
            int height = Integer.parseInt(strings[3]);
            int callbackId = Integer.parseInt(strings[4]);
            int pixelSize = Integer.parseInt(strings[5]);
            File file = new  File(inputPath);
            // The whole file is read into one array sized from its length, using a single read
            // call.
            int size = (int) file.length();
            Log.d("Unity", "Arslan999::"+ size+ outputPath);
            Log.d("Unity", "Arslan999::"+ width+","+height);
            byte[] bytes = new byte[size];
            try {
                BufferedInputStream buf = new  BufferedInputStream( new  FileInputStream(file));
                buf.read(bytes, 0 , bytes.length);
                buf.close();
            } catch (Exception e) {
                Log.d("Unity", "Arslan999::"+ e.getMessage());
            }

            byte[] dst;
            Log.d("Unity", "Arslan999::correcting1");
            // With four bytes per pixel, each pixel's first byte moves to the end. Any other
            // pixelSize is read as three bytes per pixel plus an added alpha, so a 6-byte file of
            // two pixels becomes 8 bytes.
            if(pixelSize == 4)
            {
                // Reorder ARGB bytes to RGBA
                dst = new byte[size];

                for (int pixel=0; pixel < size/4; pixel++) {
                    dst[pixel * 4 + 0] = bytes[pixel * 4 +1];
                    dst[pixel * 4 + 1] = bytes[pixel * 4 +2];
                    dst[pixel * 4 + 2] = bytes[pixel * 4 +3];
                    dst[pixel * 4 +  3] = bytes[pixel * 4 + 0];
                }
            }
            else {
                // Expand RGB to RGBA with opaque alpha
                dst = new byte[size + size/3];

                for (int pixel=0; pixel < size/3; pixel++) {
                    dst[pixel * 4 + 0] = bytes[pixel * 3 +0];
                    dst[pixel * 4 + 1] = bytes[pixel * 3 +1];
                    dst[pixel * 4 + 2] = bytes[pixel * 3 +2];
                    dst[pixel * 4 +  3] = (byte) 255;
                }
            }

            Log.d("Unity", "Arslan999::correcting2");

            try {
                // copyPixelsFromBuffer takes dst as raw pixel memory at four bytes per pixel, so
                // dst must hold at least width*height*4 bytes or the exception is logged below and
                // nothing is saved.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                ByteBuffer buffer = ByteBuffer.wrap(dst);
                buffer.rewind();
                bitmap.copyPixelsFromBuffer(buffer);
                // Flip vertically
                Matrix flip = new Matrix();
                // Scaling y by -1 and applying it through createBitmap puts the first row of the
                // data at the bottom of the saved image.
                flip.postScale(1, -1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,  bitmap.getWidth(), bitmap.getHeight(), flip, true);
                Log.d("Unity", "Arslan999::savingFile1");
                SaveToFile(bitmap, outputPath);
                Log.d("Unity", "Arslan999::savingFile2");
            } catch (Exception e) {
                Log.d("Unity", "Arslan9992::"+ e.getMessage());
            }
            // The callback is sent even when reading, converting or saving failed, so Unity hears
            // once per task either way, and the task always reports true.
            ImageUtils.SaveDrawingCallback(callbackId);
            return true;
        }

    }
    public void SaveDrawing(String inputPath, String outputPath,int width, int height,int callbackId,int pixelSize)
    {
        SaveDrawingTask runner = new SaveDrawingTask();
        // AsyncTask here takes String parameters, so the numbers are turned into strings and
        // parsed back in doInBackground.
        runner.execute(inputPath,outputPath,width+"",height+"",callbackId+"",pixelSize+"");
    }
    public  void ProcessImage(int textureID, int width, int height, String inputPath,String outputPath)
    {
        try {
            File file = new  File(inputPath);
            int size = (int) file.length();

            byte[] bytes = new byte[size];
            // Try to read the file
            try {
                BufferedInputStream buf = new  BufferedInputStream( new  FileInputStream(file));
                buf.read(bytes, 0 , bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            bitmap.copyPixelsFromBuffer(buffer);
            Log.d("Arslan", "Arslan99911::"+ textureID);

            // width*height*4 bytes fits one RGBA pixel of unsigned bytes per texel read back.
            ByteBuffer textureBuffer = ByteBuffer.allocate(width * height * 4);
            // glReadPixels reads the bound framebuffer, so the texture is attached to one.
            int[] framebuffers = new int[1];
            GLES20.glGenFramebuffers(1, framebuffers, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureID, 0);
            // GLES20 calls act on the current GL context, so this method has to run on the thread
            // that owns the context holding textureID.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, textureBuffer);
            // Rebinding the default framebuffer and deleting the temporary one leaves GL
            // framebuffer state as it was before the call.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            Bitmap textureBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Rewinding makes the copy start at the buffer's first byte.
            textureBuffer.rewind();
            textureBitmap.copyPixelsFromBuffer(textureBuffer);
            SaveToFile(textureBitmap, outputPath);
        }
        catch (Exception e)
        {
            Log.d("Arslan", "Arslan99912::"+ e.getMessage());
        }
    }

    /**
     * Shared by the drawing task and ProcessImage; an existing file at path is overwritten, and
     * failures are only logged.
     */
    private static void SaveToFile(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
            out.flush();
        } catch (Exception e) {
            Log.d("Unity", "Arslan9991::"+ e.getMessage());
        }
    }
    private static void SaveDrawingCallback(int callbackId) {
        // Unity must have a GameObject named MeetingController with a SaveDrawingCallbackFromJava
        // method, which receives the id as a string.
        UnityPlayer.UnitySendMessage("MeetingController", "SaveDrawingCallbackFromJava", callbackId + "");
    }
}
