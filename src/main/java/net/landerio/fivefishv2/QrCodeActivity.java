/*
 * Shows a QR code for the URL passed in the launching intent's "url" extra. The QR layout is
 * inflated into the base activity's content frame, then QRGen renders the URL into a bitmap that
 * is placed in the layout's image view.
 */
package net.landerio.fivefishv2;

import android.app.Service;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.EncodeHintType;

import net.landerio.fivefish.R;
import net.glxn.qrgen.android.QRCode;

public class QrCodeActivity extends ActivityBase {


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Disable the left drawer
        setLeftDrawerFeatureEnabled(false);

        super.onCreate(savedInstanceState);

        FrameLayout frame = (FrameLayout) findViewById(R.id.activity_main_content_frame);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService( Service.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.activity_qrcode, frame);

        ImageView imageView = (ImageView) findViewById(R.id.qr_code_image_view);

        String url = getIntent().getStringExtra("url");

        // The ZXing MARGIN hint of 2 sets the quiet zone around the symbol to two modules.
        Bitmap qrCode = QRCode.from(url).withHint(EncodeHintType.MARGIN, 2).bitmap();

        imageView.setImageBitmap(qrCode);
    }
}
