/*
 * Shows the logged-in user's QR code with the user's rounded head image in its middle. onCreate
 * binds the views and gets the database and config singletons before initData runs, because
 * initData uses all of them. initData finds the user record and builds a text payload from the
 * role. drawQrcode encodes that payload with ZXing and puts the result in the ImageView. The
 * finished bitmap is kept in a field so that onDestroy can recycle it.
 */
package com.galvatro.android53kf.activity.set;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.Company;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.util.Hashtable;
import java.util.List;

/**
 * 二维码显示界面，显示此用户的二维码
 */
public class ShowQrcodeActivity extends MainFragmentActivity {
    private static final String TAG = "ShowQrcodeActivity";
    private ImageView qrcodeView;
    private ConfigManger configManger;
    private Bitmap btp;
    private SqlDbMethod dbMethod;
    private TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qrcode);
        init();
        dbMethod = SqlDbMethod
                .getInstance(getApplicationContext());
        configManger = ConfigManger.getInstance(getApplicationContext());
        initData();
    }

    /**
     * 初始化控件
     */
    private void init() {
        qrcodeView = (ImageView) findViewById(R.id.show_qrcode_view);
        userName = (TextView) findViewById(R.id.qrcode_username);
    }

    /**
     * 根据登录信息生成二维码和设置头像
     */
    private void initData() {
        // The sub-select keeps only the highest _id for each userid, so this matches the newest
        // stored row for the UserId and Account saved in config. Only a null result shows the
        // toast and closes the screen.
        List<User> listuser = dbMethod.SelectSQL("select * from User u where u.userid =? and u.account =? and u._id in (select max(_id) from User uu group by uu.userid )", new String[]{configManger.getString("UserId"), configManger.getString("Account")}, new User());
        if (listuser != null) {
            User user = listuser.get(0);
            if (user != null) {
                String headImagPath = user.getHeadimg();
                String qrcodeId = "";
                String role = user.getRole();
                userName.setText(user.getNickname());
                // Role "putong" encodes the user id, and "kefu" encodes the company name looked up
                // by company id. Any other role leaves the id as the empty string.
                if ("putong".equalsIgnoreCase(role)) {
                    qrcodeId = user.getUserid();

                } else if ("kefu".equalsIgnoreCase(role)) {
                    List<Company> list = SqlDbMethod.getInstance(
                            getApplicationContext()).SelectSQL(
                            "select * from Company c where c.company_id = ?",
                            new String[]{user.getCompanyid()}, new Company());
                    if (list != null) {
                        Company company = list.get(0);
                        qrcodeId = company.getCompany_name();
                    }
                }
                // For example, role putong with user id 123 gives {type:1,role:putong,id:123}. The
                // keys and values are not quoted.
                String qrcodeStr = "{type:" + "1" + ",role:" + role + ",id:"
                        + qrcodeId + "}";
                drawQrcode(qrcodeStr, headImagPath);
            }
        } else {
            Filestool.ShowToast(this, "暂无用户信息无法生成二维码");
            finish();
        }
    }

    /**
     * 绘制二维码
     *
     * @param qrcodeStr 用于生成二维码内容的字符串
     * @param headStr   头像路径，用于在二维码中间绘制头像
     */
    private void drawQrcode(final String qrcodeStr, final String headStr) {
        int win_width;
        win_width = getWindowManager().getDefaultDisplay().getWidth();
        // The code is a square three fifths of the screen width, for example 648 by 648 on a
        // 1080-pixel-wide screen.
        int width = win_width * 3 / 5;
        int height = win_width * 3 / 5;
        Hashtable htable = new Hashtable();
        // Level H is ZXing's highest error correction, which leaves room for the head image to
        // cover the center.
        htable.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        htable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bitMatrix;

        try {
            bitMatrix = new MultiFormatWriter().encode(qrcodeStr,
                    BarcodeFormat.QR_CODE, width, height, htable);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            // Pixels are stored row by row at index y*w+x: opaque black for set modules and opaque
            // white for the rest.
            int data[] = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {

                    if (bitMatrix.get(x, y))
                        data[y * w + x] = 0xff000000;
                    else
                        data[y * w + x] = 0xffffffff;
                }
            }
            btp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            btp.setPixels(data, 0, w, 0, 0, w, h);
            // Any failure while loading, rounding or overlaying the head image falls back to
            // showing the plain code.
            try {
                qrcodeView
                        .setImageBitmap(createQRCodeBitmapWithPortrait(btp,
                                Filestool.getRoundedCornerBitmap(Filestool
                                        .getHeadimgFromDB(headStr))));
            } catch (Exception e1) {
                qrcodeView.setImageBitmap(btp);
            }
        } catch (WriterException e) {
            // An encoding failure is only logged, and the ImageView stays empty.
            e.printStackTrace();
        }

    }

    /**
     * 加入头像
     *
     * @param qr       二维码
     * @param portrait 头像的Bitmap
     * @return 加上头像的二维码
     */
    private Bitmap createQRCodeBitmapWithPortrait(Bitmap qr, Bitmap portrait)
            throws Exception {
        // 二维码的宽高
        int qr_Width = qr.getWidth();
        // Draws the scaled portrait directly onto qr, so the returned bitmap is the same object
        // that was passed in, now changed.
        int qr_Height = qr.getHeight();

        // 头像的宽高
        int portrait_W = qr.getWidth() / 4;
        // The portrait is a square a quarter of the code's width, for example 162 pixels for a
        // 648-pixel code.
        int portrait_H = qr.getWidth() / 4;

        Bitmap bitmap = Bitmap.createScaledBitmap(portrait, qr.getWidth() / 4,
                qr.getWidth() / 4, true);

        // Centers the portrait: with 648 and 162, left = top = (648-162)/2 = 243 and right =
        // bottom = 405.
        int left = (qr_Width - portrait_W) / 2;
        int top = (qr_Height - portrait_H) / 2;
        int right = left + portrait_W;
        int bottom = top + portrait_H;
        Rect rect1 = new Rect(left, top, right, bottom);
        Canvas canvas = new Canvas(qr);
        Rect rect2 = new Rect(0, 0, portrait_W, portrait_H);
        canvas.drawBitmap(bitmap, rect2, rect1, null);
        return qr;
    }

    @Override
    protected void onDestroy() {

        // Frees the code bitmap's pixel memory when the screen is destroyed.
        if (btp != null) {
            btp.recycle();
        }
        super.onDestroy();
    }
}
