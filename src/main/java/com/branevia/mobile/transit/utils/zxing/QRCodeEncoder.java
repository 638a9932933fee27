package com.branevia.mobile.transit.utils.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a text into a square black-on-white barcode bitmap (a QR code for BarcodeFormat
 * QR_CODE) of the given size in pixels, with ZXing core.
 */
public class QRCodeEncoder {

    private final BarcodeFormat format;
    private final int dimension;
    private String data;

    /**
     * @param contentType only plain text ("TEXT_TYPE") is encoded, as given
     * @param format      a BarcodeFormat name, e.g. "QR_CODE"
     * @param dimension   width and height of the bitmap in pixels
     */
    public QRCodeEncoder(String contentType, String format, int dimension) {
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        // The default ISO-8859-1 is kept unless the text needs more, as UTF-8 adds an ECI header.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) > 0xFF) {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        BitMatrix matrix = new MultiFormatWriter().encode(data, format, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
