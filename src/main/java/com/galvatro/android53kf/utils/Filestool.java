package com.galvatro.android53kf.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: toasts, files under the SD root, bitmaps, text checks and device facts.
 */
public class Filestool {

    private static final String TAG = "Filestool";
    private static final SecureRandom random = new SecureRandom();

    /** Shows a short toast; from another thread it is posted to the main thread. */
    public static void ShowToast(final Context context, final String msg) {
        if (context == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // ---------------------------------------------------------------- text checks

    /** Length of a text where a character beyond Latin-1 (e.g. Chinese) counts twice. */
    public static int getWordCount(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            count += s.charAt(i) > 255 ? 2 : 1;
        }
        return count;
    }

    /** True when the text holds a space or other blank, full-width ones included. */
    public static boolean isHasKongge(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c))
                return true;
        }
        return false;
    }

    /** True when the text is made only of ASCII letters and digits. */
    public static boolean isAllWordAndNum(String s) {
        return s.matches("[A-Za-z0-9]+");
    }

    public static boolean isEmail(String s) {
        return s.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    /** A mobile number by the rule of the register screen (Registered). */
    public static boolean isMobileNO(String s) {
        return s.matches("^((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
    }

    /** Drops the characters outside the Basic Multilingual Plane (system emoji). */
    public static String filterEmoji(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isSurrogate(c))
                sb.append(c);
        }
        return sb.toString().trim();
    }

    public static boolean findImageTag(String msg) {
        return msg != null && msg.contains("[IMG]");
    }

    public static boolean findVoiceTag(String msg) {
        return msg != null && msg.contains("[voice]");
    }

    /**
     * Makes a visitor name safe for URLDecoder: a "%" that starts no escape becomes "%25", and
     * with keepPlus a "+" stays a plus instead of turning into a space.
     */
    public static String replaceChar(String s, boolean keepPlus) {
        String r = s.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
        return keepPlus ? r.replace("+", "%2B") : r;
    }

    public static String removeBOM(String s) {
        return s != null && s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    /** Right-pads with spaces to exactly n UTF-8 bytes, for the fixed-width header fields. */
    public static String addStringLength(String s, int n) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        int len = sb.toString().getBytes(Charset.forName("UTF-8")).length;
        for (int i = len; i < n; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * The engine name of a search referrer, as the visitor adapters map it to an icon ("Baidu",
     * "Google", ...; Youdao is NetEase's "163", 神马 continues "Yisou"); "" when the address is no
     * known engine.
     */
    public static String getSearchEngine(String url) {
        if (url == null)
            return "";
        String u = url.toLowerCase();
        String[][] engines = {{"baidu.", "Baidu"}, {"google.", "Google"}, {"sogou.", "Sogou"},
                {"soso.", "Soso"}, {"so.com", "360"}, {"bing.", "Bing"}, {"yahoo.", "Yahoo"},
                {"youdao.", "163"}, {"sm.cn", "Yisou"}};
        for (String[] e : engines) {
            if (u.contains(e[0]))
                return e[1];
        }
        return "";
    }

    public static String randomNumberByLeng(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public static String genRandomString(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** A copy of the array without the item at index. */
    public static String[] removeArrayItem(String[] array, int index) {
        String[] r = new String[array.length - 1];
        System.arraycopy(array, 0, r, 0, index);
        System.arraycopy(array, index + 1, r, index, array.length - index - 1);
        return r;
    }

    /**
     * The dynamic token: six digits from an HMAC-SHA1 of the secret phoneToken over the
     * 120-second step of the server's time (local time plus timeDif ms). "" without a secret.
     */
    public static String getPhoneCard(String phoneToken, long timeDif) {
        if (phoneToken == null || phoneToken.length() == 0)
            return "";
        try {
            long step = (System.currentTimeMillis() + timeDif) / 120000L;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(phoneToken.getBytes("UTF-8"), "HmacSHA1"));
            byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0x0f;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            android.util.Log.e(TAG, "getPhoneCard: " + e.toString());
            return "";
        }
    }

    /** The history-search form kept in the preferences, for mobile_chat_msg.php. */
    public static Map<String, String> getSearchParameters(Context context) {
        ConfigManger config = ConfigManger.getInstance(context);
        Map<String, String> map = new HashMap<String, String>();
        String[] keys = {ConfigManger.search_page, ConfigManger.search_customer_name,
                ConfigManger.search_job_number, ConfigManger.search_customer_number,
                ConfigManger.search_content, ConfigManger.search_department_name,
                ConfigManger.search_form, ConfigManger.search_location, ConfigManger.KEY_WORD,
                ConfigManger.search_start_date, ConfigManger.search_end_date};
        for (String key : keys) {
            map.put(key, config.getString(key));
        }
        map.put("id6d", config.getString(ConfigManger.UserID));
        map.put("companyId", config.getString(ConfigManger.CompanyId));
        return map;
    }

    // ---------------------------------------------------------------- device and system

    public static boolean isConnect(Context context) {
        return getNetWorkType(context) > 0;
    }

    /** The active network's type plus one, 0 when there is no connected network. */
    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() + 1 : 0;
    }

    /** An id made once for this installation and kept in the preferences. */
    public static String getDeviceId(Context context) {
        ConfigManger config = ConfigManger.getInstance(context);
        String id = config.getString(ConfigManger.DEVICE_ID);
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            config.setString(ConfigManger.DEVICE_ID, id);
        }
        return id;
    }

    /** The system's ANDROID_ID, or getDeviceId when the system has none. */
    public static String getDeviceIdS(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.length() == 0 ? getDeviceId(context) : id;
    }

    /** Stops the service of that class if it runs. */
    public static void TryStopService(Context context, String className) {
        context.stopService(new Intent().setClassName(context, className));
    }

    /** True when a live thread has that name. */
    public static boolean findThread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && name.equals(t.getName()))
                return true;
        }
        return false;
    }

    public static int Dip2Px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Sets a ListView inside a ScrollView to the height of all its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static void setFakeBoldText(TextView tv, boolean bold) {
        tv.getPaint().setFakeBoldText(bold);
    }

    // ---------------------------------------------------------------- files

    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    /** The file at a path relative to the SD root, made with its folders if missing. */
    public static File mkfile(String path) throws IOException {
        File file = new File(getSDPath(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** A new temporary file in a folder relative to the SD root. */
    public static File mkTempfile(String prefix, String suffix, String dir) throws IOException {
        File folder = new File(getSDPath(), dir);
        folder.mkdirs();
        return File.createTempFile(prefix, suffix, folder);
    }

    /** Copies src to a path relative to the SD root. */
    public static boolean copyFile(String src, String dest) throws IOException {
        File in = new File(src);
        if (!in.exists())
            return false;
        File out = mkfile(dest);
        InputStream is = new FileInputStream(in);
        try {
            writeStream(is, out);
        } finally {
            is.close();
        }
        return true;
    }

    public static boolean deleteFile(String path) throws IOException {
        return new File(path).delete();
    }

    /** SD/temp.jpg, made if missing. */
    public static File getTempFile(Context context) {
        File file = new File(getSDPath(), "temp.jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            ShowToast(context, "图片生成失败");
        }
        return file;
    }

    /** Writes the stream to a new file of its own in the cache (uploads run side by side) and returns it. */
    public static File inputstreamtofile(Context context, InputStream ins) {
        File file = new File(context.getCacheDir(), "temp" + UUID.randomUUID() + ".jpg");
        try {
            writeStream(ins, file);
            ins.close();
        } catch (IOException e) {
            android.util.Log.e(TAG, "inputstreamtofile: " + e.toString());
        }
        return file;
    }

    /** The file path behind a picked content or file Uri. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            android.util.Log.e(TAG, "getPath: " + e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /** Names of the background pictures under assets/informationbg. */
    public static String[] getData(Context context) {
        try {
            String[] names = context.getAssets().list("informationbg");
            for (int i = 0; i < names.length; i++) {
                names[i] = "informationbg/" + names[i];
            }
            return names;
        } catch (IOException e) {
            return new String[0];
        }
    }

    public static Bitmap getImageFromAssetsFile(Context context, String name) {
        try {
            InputStream is = context.getAssets().open(name);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves the picture as JPEG at a path relative to the SD root. */
    public static boolean savePic(Bitmap bitmap, String path) {
        try {
            OutputStream os = new FileOutputStream(mkfile(path));
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
            return ok;
        } catch (Exception e) {
            android.util.Log.e(TAG, "savePic: " + e.toString());
            return false;
        }
    }

    /** The head picture saved by savePic for this head-image name. */
    public static Bitmap getHeadimgFromDB(String headimg) {
        String name = headimg.replace(Constants.Url_httpImage + "/", "");
        return BitmapFactory.decodeFile(getSDPath() + File.separator + Constants.path_head + name);
    }

    /** Blocking download of a picture. */
    public static Bitmap getBitmapByURL(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } finally {
            conn.disconnect();
        }
    }

    static void writeStream(InputStream is, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            os.close();
        }
    }

    // ---------------------------------------------------------------- bitmaps

    public static Bitmap decodeFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static Bitmap decodeUriAsBitmap(Context context, Uri uri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(File file, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromResource(file.getAbsolutePath(), reqWidth, reqHeight);
    }

    /** Decodes at the largest power-of-two reduction that stays at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static InputStream Bitmap2InputStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The largest centred circle of the picture. */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = Math.min(w, h) / 8f;
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** The picture scaled to w x h and cut to the shape of the chat-bubble frame. */
    public static Bitmap getBoxShapedImage(Bitmap frame, Bitmap src, int w, int h) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(0, 0, w, h), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), paint);
        return output;
    }

    /** Lets go of the view's picture and background so that they can be freed. */
    public static void RecycleImageView(ImageView view) {
        if (view == null)
            return;
        view.setImageDrawable(null);
        view.setBackgroundDrawable(null);
    }
}
