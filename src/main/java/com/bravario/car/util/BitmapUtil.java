/*
 * Decodes image files into bitmaps scaled down by a sample size, and re-encodes an image as a JPEG
 * until it fits a byte limit. getBitmapFromFile and compressFileToSize both read the image bounds
 * first with inJustDecodeBounds, then decode as RGB_565. On OutOfMemoryError they retry up to
 * three times, doubling inSampleSize each time. compressFileToSize repeats halve, decode and write
 * to a temp file until the file is no larger than maxsize. computeSampleSize and
 * computeInitialSampleSize form a separate sample-size rule that neither decode path calls.
 */
package com.bravario.car.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 对图片进行解码和压缩，考虑性能和内存分配的问题。
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * 从视频文件中获取缩略图
     *
     * @param videoPath 视频文件路径
     * @param flipHoriz 未使用
     * @return 缩略图
     */
    private static Bitmap getBitmapFromVideo(String videoPath, boolean flipHoriz) {
        Bitmap ret = null;
        // MINI_KIND asks for the small thumbnail. flipHoriz is ignored, and the result is null if
        // no frame could be extracted.
        ret = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        return ret;
    }

    /**
     * 根据输入文件dst，inputW，intputH从新生成一张图片
     *
     * @param dst     输入文件
     * @param inputW  期望的新图片宽度
     * @param inputH  期望的新图片高度
     * @param flipHoz 未使用
     * @return 解码后的图片，失败时为null
     */
    public static Bitmap getBitmapFromFile(File dst, boolean flipHoz, int inputW, int inputH) {
        // A null or missing file returns null before any decoding happens.
        if (dst == null || !dst.exists()) {
            return null;
        }

        Bitmap ret = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight without allocating pixels.
        // calculateInSampleSize needs those values.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dst.getPath(), opts);
        opts.inSampleSize = 1;
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
        // memory.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inJustDecodeBounds = false;
        opts.inInputShareable = true;//当系统内存不够时候图片自动被回收
        opts.inPurgeable = true;
        // A non-positive requested width or height skips scaling, so the image decodes at full
        // size.
        if (inputW > 0 && inputH > 0) {
            opts.inSampleSize = calculateInSampleSize(opts, inputW, inputH);
            LogUtil.d(TAG, "BitmapUtil decode file bounds, w:" + opts.outWidth + ", h:" + opts.outHeight + ", inSampleSize:" + opts.inSampleSize + ", inputW:" + inputW + ", intputH:" + inputH);
        }

        // There are at most three attempts, with sample sizes for example 1, 2 and then 4. If all
        // three run out of memory, ret stays null.
        int maxTry = 3;
        while (maxTry-- > 0) {
            try {
                ret = BitmapFactory.decodeFile(dst.getPath(), opts);
                break;
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, "BitmapUtil decode image met an error:" + e);
                e.printStackTrace();
                opts.inSampleSize *= 2;
            }
        }


        return ret;
    }

    /**
     * 获取高质量压缩比例inSampleSize
     *
     * @param options   BitmapFactory.Options
     * @param reqWidth  图片需求宽度
     * @param reqHeight 图片需求高度
     * @return BitmapFactory.Options中inSampleSize的值
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example with a 4000x3000 image and a 1000x750 request: the halves are 1500x2000, and
        // 1500*2000 = 3,000,000 > 750,000, so the sample size doubles to 2. Then 750*1000 =
        // 750,000 is not greater, so it returns 2 and the decode is 2000x1500. An image already
        // within the request returns 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize until the halved image's pixel count no longer
            // exceeds the requested pixel count.
            while ((halfHeight / inSampleSize) * (halfWidth / inSampleSize) > reqHeight * reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 压缩倍数不大于8时取2的幂，否则取8的倍数，这样减少内存占用。
     *
     * @param options        BitmapFactory.Options
     * @param minSideLength  最小边长，-1表示不限制
     * @param maxNumOfPixels 最大像素数，-1表示不限制
     * @return 压缩倍数
     */
    public static int computeSampleSize(BitmapFactory.Options options,
                                        int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        // Sizes up to 8 round up to a power of two: 3 gives 4 and 8 stays 8. Larger sizes round up
        // to a multiple of 8: 9 gives 16 and 17 gives 24.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * 计算初始压缩倍数。
     *
     * @param options        BitmapFactory.Options
     * @param minSideLength  最小边长，-1表示不限制
     * @param maxNumOfPixels 最大像素数，-1表示不限制
     * @return 初始压缩倍数
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options,
                                                int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound is the smallest factor that brings w*h under maxNumOfPixels. For 4000x3000
        // and 1,000,000 that is ceil(sqrt(12)) = 4. upperBound is the largest factor that keeps
        // both sides at least minSideLength; for a minimum side of 500 it is min(8, 6) = 6.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));
        int upperBound = 0;
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            upperBound = (int) Math.min(Math.floor(w / minSideLength),
                    Math.floor(h / minSideLength));
        }
        // If the two bounds do not overlap, the pixel limit wins.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        // With both limits given, the side-length bound (upperBound) is returned.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * 将filepath的文件压缩到maxsize，最后返回压缩图片的路径
     *
     * @param filepath 文件路径
     * @param maxsize  压缩后的期望大小
     * @return 返回最终文件路径
     */
    public static String compressFileToSize(String filepath, long maxsize) {
        String compressedPath = null;
        {
            File orgFile = new File(filepath);
            // A missing file returns null right away.
            if (orgFile == null || !orgFile.exists()) {
                LogUtil.e(TAG, new StringBuilder().append("BitmapUtil compressFile filepath:").append(filepath).append(", file not exists!").toString());
                return compressedPath;
            }
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opts);
        opts.inSampleSize = 1;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inJustDecodeBounds = false;
        opts.inInputShareable = true;//当系统内存不够时候图片自动被回收
        opts.inPurgeable = true;
        LogUtil.d(TAG, new StringBuilder().append("BitmapUtil compressFileToSize file w:").append(opts.outWidth).append(", h:").append(opts.outHeight).toString());
        Bitmap bitmap;
        File imgfile = new File(filepath);
        // The loop compares against the original file's size. If that is already no more than
        // maxsize, the body never runs and compressedPath is still null, so null is returned here
        // as well as on failures.
        long compressedSize = imgfile.length();
        int compressedWidth = opts.outWidth;
        int compressedHeight = opts.outHeight;

        bitmap = null;
        while (compressedSize > maxsize) {
            // Each pass halves the target size, for example from 4000x3000 to 2000x1500.
            compressedWidth /= 2;
            compressedHeight /= 2;
            int sampleSize = calculateInSampleSize(opts, compressedWidth, compressedHeight);

            LogUtil.d(TAG, new StringBuilder().append("BitmapUtil compressFileToSize compressedWidth:").append(compressedWidth).append(", compressedHeight:").append(compressedHeight).append(", inSampleSize:").append(sampleSize).toString());

            // sampleSize is only compared and never assigned, so opts.inSampleSize changes only by
            // doubling. On the first pass of the example, the 2000x1500 target yields 1, which is
            // not above the current 1, so the size doubles to 2.
            if (sampleSize <= opts.inSampleSize) {
                opts.inSampleSize *= 2;
            }

            int maxTry = 3;
            while (maxTry-- > 0) {
                try {
                    bitmap = BitmapFactory.decodeFile(filepath, opts);
                    break;
                } catch (OutOfMemoryError e) {
                    LogUtil.e(TAG, new StringBuilder().append("BitmapUtil compressFileToSize decode image met an error:").append(e).toString());
                    e.printStackTrace();
                    opts.inSampleSize *= 2;
                }
            }

            // Every pass writes to the same path. Later passes delete the previous output first.
            // The first pass builds a timestamp name and adds -1, -2 and so on until the name is
            // unused.
            if (compressedPath != null) {
                File oldimg = new File(compressedPath);
                oldimg.delete();
            } else {
                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String curtime = df.format(date);
                compressedPath = new StringBuilder().append(Utils.getDirAppTemp()).append("/").append(curtime).append(".JPG").toString();
                File tmpimg = new File(compressedPath);
                int dupcount = 0;
                while (tmpimg.exists()) {
                    dupcount++;
                    compressedPath = new StringBuilder().append(Utils.getDirAppTemp()).append("/").append(curtime).append("-").append(dupcount).append(".JPG").toString();
                    tmpimg = new File(compressedPath);
                }
            }

            // This check comes after the path handling, so on a later pass the previous output is
            // already deleted when null is returned.
            if (bitmap == null) {
                LogUtil.e("", "BitmapUtil compressFileToSize could not decode bitmap!");
                return null;
            }

            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(compressedPath);
                // Quality 100 means the size shrinks only through the sampling, not through JPEG
                // quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.close();
            } catch (Exception e) {
                LogUtil.d(TAG, new StringBuilder().append("BitmapUtil compressFileToSize write file met an error:").append(e).toString());
                e.printStackTrace();
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (Exception e2) {
                    }
                }
                bitmap.recycle();
                return null;
            }

            // Frees this pass's pixels before the next pass decodes again.
            bitmap.recycle();
            bitmap = null;

            // The loop ends once the newly written file is no larger than maxsize.
            compressedSize = new File(compressedPath).length();
            LogUtil.d(TAG, new StringBuilder().append("BitmapUtil compressFileToSize while over, compressedSize:").append(compressedSize).toString());
        }

        LogUtil.d(TAG, new StringBuilder().append("BitmapUtil compressFileToSize compressedPath:").append(compressedPath).toString());
        return compressedPath;
    }
}
