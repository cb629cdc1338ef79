/*
 * Decodes image files into bitmaps no larger than needed for a limit on their longer side, and
 * reads image dimensions without decoding pixels. loadBitmap opens the file, and
 * decodeSampledBitmap reads the bounds and picks a power-of-two sampling factor with
 * calculateInSampleSize. It then decodes, and either rescales to the exact target size or rotates
 * and flips by the EXIF orientation tag. Most failures end in a null result rather than an
 * exception.
 */
package image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class BitmapLoader {

    public static final BitmapLoader INSTANCE = new BitmapLoader();

    private BitmapLoader() {
    }

    /**
     * Builds a rotation or mirror matrix for the EXIF orientation tag and returns a transformed
     * copy; a missing tag, normal orientation, unknown value, read error or failed copy each
     * return the input bitmap unchanged.
     */
    private Bitmap applyExifOrientation(FileDescriptor fileDescriptor, Bitmap bmp) {
        try {
            ExifInterface exif = new ExifInterface(fileDescriptor);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setRotate(180);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(-90);
                        break;
                    default:
                        return bmp;
                }
                // Filtering is on, and any failure here, such as running out of memory, falls back
                // to the unrotated bitmap.
                try {
                    Bitmap oriented = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    return oriented;
                } catch (Throwable ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return bmp;
    }

    /**
     * Doubles the factor while both halved dimensions still exceed the request times the factor.
     * Example: a 4000x3000 image with request 1000x750 has halves 2000x1500; factor 1 passes,
     * factor 2 fails because 2000 is not above 2000, so the result is 2 and the decode is
     * 2000x1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight > reqHeight * inSampleSize) && (halfWidth > reqWidth * inSampleSize)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns null for a nonpositive limit, unreadable bounds, a failed decode or any thrown
     * error. Sampling alone can leave the bitmap up to about twice the target, so only the
     * updateDensityOnly path scales to the exact size; the other path keeps the sampled size and
     * applies EXIF orientation instead.
     */
    private Bitmap decodeSampledBitmap(FileDescriptor fd, int maxTextureSize, boolean updateDensityOnly) {
        if (maxTextureSize <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            // Raw height and width of image
            int width = options.outWidth;
            int height = options.outHeight;
            if (width > 0 && height > 0) {
                // The longer side maps to maxTextureSize; for example a limit of 1000 on 4000x3000
                // gives scale 0.25 and a 1000x750 target.
                float scale = maxTextureSize / (float) Math.max(width, height);
                int reqWidth = Math.round(width * scale);
                int reqHeight = Math.round(height * scale);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                options.inDither = false;
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                if (bitmap != null) {
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        Bitmap newBitmap;
                        if (updateDensityOnly) {
                            newBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
                        } else {
                            newBitmap = applyExifOrientation(fd, bitmap);
                        }
                        // When a new bitmap was produced, the decoded one is recycled to free its
                        // pixels before it is replaced.
                        if (newBitmap != bitmap) {
                            if (bitmap.isRecycled() == false) {
                                bitmap.recycle();
                            }
                            bitmap = newBitmap;
                        }
                    } else {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
            return bitmap;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * If decoding fails, the options keep whatever bounds the decode left, so callers need to
     * check them.
     */
    private BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
        } catch (Throwable ignored) {
        }
        return options;
    }

    /**
     * Returns null for a nonpositive limit or a missing file; the stream is closed even if
     * decoding throws, and other I/O errors are rethrown unchecked.
     */
    public final Bitmap loadBitmap(String path, int maxImageSizeInPixels, boolean updateDensityOnly) {
        if (maxImageSizeInPixels <= 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            FileInputStream stream = new FileInputStream(path);
            try {
                bitmap = decodeSampledBitmap(stream.getFD(), maxImageSizeInPixels, updateDensityOnly);
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            // Propagate other I/O errors without declaring them
            throw sneakyThrow(e);
        }
        return bitmap;
    }

    public final Point getImageSize(String fileName) {
        BitmapFactory.Options options = readBounds(fileName);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Rethrows a checked exception without declaring it, because the cast to T is erased; the
     * return type only lets callers write throw in front of the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
